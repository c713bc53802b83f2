package lanvivan.common;

/**
 * One pair operation of a local-copy pair command.
 */
public interface Robj_interface_MRCFsetQSPairDetail extends java.io.Serializable
{
}
