package lanvivan.common;

/**
 * Request of a local-copy pair command.
 */
public interface Robj_interface_MRCFsetQSPairInfo_IN extends java.io.Serializable
{
	/** sets the command body */
	void setQSPairMain(Robj_interface_MRCFsetQSPairMain main);
}
