package lanvivan.common;

/**
 * Answer of the virtual LDEV request.
 */
public interface Robj_interface_HUVMgetVirtualLDEVs_OUT extends java.io.Serializable
{
	/** @return the virtual LDEVs */
	java.util.List<Robj_interface_HUVMVirtualLdev> getVLdevs();
}
