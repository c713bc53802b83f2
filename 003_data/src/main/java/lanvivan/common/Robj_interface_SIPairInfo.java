package lanvivan.common;

/**
 * A local-copy pair: a full copy or a snapshot of a primary volume.
 */
public interface Robj_interface_SIPairInfo extends java.io.Serializable
{
	/** @return the primary volume */
	Robj_interface_RJiLDEVIndex getRobjPVolIndex();

	/** @return the secondary volume */
	Robj_interface_RJiLDEVIndex getRobjSVolIndex();

	/** @return 0 for a full copy, 1 for a snapshot */
	short getSSnapshotKind();

	/** @return the pair status: 0x000 not paired, 0x201 copying, 0x220 paired, 0x230 split, 0x2FF error */
	int getIPairStatus();
}
