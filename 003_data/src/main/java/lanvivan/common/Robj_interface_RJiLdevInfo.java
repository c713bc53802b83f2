package lanvivan.common;

/**
 * The attributes of a defined LDEV.
 */
public interface Robj_interface_RJiLdevInfo extends java.io.Serializable
{
	/** @return the LDEV's address */
	Robj_interface_RJiLDEVIndex getRobjLdevIndex();

	/** @return the emulation type, e.g. "OPEN-V" */
	String getVEmulation();

	/** @return the size in 512-byte blocks */
	long getLBlocks();

	/** @return the blocks in use: all of them, or for a pool's LDEV the blocks allocated in the pool */
	long getLUsedBlocks();

	/** @return the parity group the LDEV is carved from, e.g. "1-1"; "" for an LDEV of a pool */
	String getVParityGroup();

	/** @return the id of the pool the LDEV's space comes from; -1 if none */
	short getSPoolID();

	/** @return the type of that pool ("DP" thin provisioning, "SNAPSHOT"); "" if none */
	String getVPoolType();

	/** @return the RAID level of the parity group that holds the data, e.g. "RAID5(3D+1P)"; "" if unknown */
	String getVRaidLevel();

	/** @return true if the LDEV is a pool volume (gives its space to a pool) */
	boolean isPoolVolume();

	/** @return true if the LDEV is a command device */
	boolean isCommandDevice();

	/** @return true if the LDEV's data is compressed */
	boolean isCompressed();

	/** @return the number of the first port with a LUN path to the LDEV; -1 if none */
	short getSFirstLunPort();

	/** @return the SSID of the LDEV's CU */
	int getISsid();

	/** @return the LDEV's status, "NORMAL" or "BLOCKED" */
	String getVStatus();
}
