package lanvivan.common;

/**
 * Version node of all physical drives / parity groups (BASIC branch).
 */
public interface Robj_interface_BASICVerAllPG extends Robj_interface_VerLeaf
{
}
