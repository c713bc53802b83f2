package lanvivan.common;

/**
 * Version node of all pools (POOL branch); its children are one POOLVerPool per pool index.
 */
public interface Robj_interface_POOLVerAllPool extends Robj_interface_VerLeaf
{
}
