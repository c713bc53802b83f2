package lanvivan.common;

/**
 * Version node of all LUSEs (BASIC branch).
 */
public interface Robj_interface_BASICVerAllLUSE extends Robj_interface_VerLeaf
{
}
