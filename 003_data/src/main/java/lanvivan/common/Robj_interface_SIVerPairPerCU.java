package lanvivan.common;

/**
 * Version node of the local-copy pairs of one CU.
 */
public interface Robj_interface_SIVerPairPerCU extends Robj_interface_VerLeaf
{
}
