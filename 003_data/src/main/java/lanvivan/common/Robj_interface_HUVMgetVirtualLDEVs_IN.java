package lanvivan.common;

/**
 * Request for the virtual LDEVs (getCmnData).
 */
public interface Robj_interface_HUVMgetVirtualLDEVs_IN extends java.io.Serializable
{
}
