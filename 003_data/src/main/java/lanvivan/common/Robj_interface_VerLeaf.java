package lanvivan.common;

/**
 * A node of the array's configuration version tree. Each node's version changes when the records under it change.
 */
public interface Robj_interface_VerLeaf extends java.io.Serializable
{
	/** @return the version of this node's own records */
	int getNVer();

	/** @return the summary version of the records under this node */
	int getNSummaryVer();

	/** @return the child nodes, indexed by position (entries may be null); the array's run-time type is the children's interface */
	Robj_interface_VerLeaf[] getObjChildren();
}
