package lanvivan.common;

/**
 * One pair operation of a local-copy pair command, with pair and snapshot kinds.
 */
public interface Robj_interface_MRCFsetQSPairDetail2 extends Robj_interface_MRCFsetQSPairDetail
{
	/** sets the primary volume */
	void setRobjPVolIndex(Robj_interface_RJiLDEVIndex idx);

	/** sets the secondary volume */
	void setRobjSVolIndex(Robj_interface_RJiLDEVIndex idx);

	/** sets the command kind */
	void setSCmdKind(short v);

	/** sets the command option */
	void setSCmdOpt(short v);

	/** sets the pair kind */
	void setSPairKind(short v);

	/** sets the snapshot kind */
	void setSSnapshotKind(short v);
}
