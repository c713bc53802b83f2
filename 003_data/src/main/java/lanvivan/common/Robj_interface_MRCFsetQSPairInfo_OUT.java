package lanvivan.common;

/**
 * Answer of a local-copy pair command.
 */
public interface Robj_interface_MRCFsetQSPairInfo_OUT extends java.io.Serializable
{
	/** @return the command body with its result */
	Robj_interface_MRCFsetQSPairMain getQSPairMain();
}
