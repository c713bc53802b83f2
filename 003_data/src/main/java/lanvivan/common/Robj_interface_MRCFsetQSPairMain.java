package lanvivan.common;

/**
 * Body of a local-copy pair command: its operations and, in the answer, the result.
 */
public interface Robj_interface_MRCFsetQSPairMain extends java.io.Serializable
{
	/** sets the pair operations */
	void setQSPairDetail(Robj_interface_MRCFsetQSPairDetail[] details);

	/** sets the number of pair operations */
	void setIPairNum(int n);

	/** @return the result code; 0 is success */
	int getIResult();
}
