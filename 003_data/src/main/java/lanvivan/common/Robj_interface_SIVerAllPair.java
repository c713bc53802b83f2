package lanvivan.common;

/**
 * Version node of all local-copy pairs (LOCAL_COPY branch); its children are one SIVerPairPerCU per CU.
 */
public interface Robj_interface_SIVerAllPair extends Robj_interface_VerLeaf
{
}
