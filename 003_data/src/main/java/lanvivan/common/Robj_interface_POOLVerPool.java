package lanvivan.common;

/**
 * Version node of one pool.
 */
public interface Robj_interface_POOLVerPool extends Robj_interface_VerLeaf
{
}
