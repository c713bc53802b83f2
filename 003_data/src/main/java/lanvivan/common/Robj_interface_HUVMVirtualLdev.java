package lanvivan.common;

/**
 * The virtual identity of an LDEV.
 */
public interface Robj_interface_HUVMVirtualLdev extends java.io.Serializable
{
	/** @return the virtual LDEV index */
	Robj_interface_RJiLDEVIndex getRobjVirtualLdev();

	/** @return the virtual storage box */
	Robj_interface_HUVMvboxIndex getRobjVboxIndex();

	/** @return the real LDKC */
	short getSLDKC();

	/** @return the real CU */
	short getSCU();

	/** @return the real LDEV number */
	short getSLDEV();

	/** @return the virtual attribute */
	short getVAttrHuvm();

	/** @return whether the virtual LDEV is a CVS */
	boolean getVCvs();

	/** @return the virtual emulation type */
	int getVEmulation();

	/** @return the virtual information flags */
	short getVInfflag();

	/** @return the virtual LUSE flag */
	byte getVLuse();

	/** @return the virtual SSID */
	int getVSsid();
}
