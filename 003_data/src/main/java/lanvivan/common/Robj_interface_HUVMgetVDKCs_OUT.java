package lanvivan.common;

/**
 * Answer of the virtual storage box request.
 */
public interface Robj_interface_HUVMgetVDKCs_OUT extends java.io.Serializable
{
	/** @return the virtual storage boxes */
	java.util.List<Robj_interface_HUVMVirtualDkc> getVDkcs();
}
