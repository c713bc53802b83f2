package lanvivan.common;

/**
 * A virtual storage box (virtual DKC).
 */
public interface Robj_interface_HUVMVirtualDkc extends java.io.Serializable
{
	/** @return the box index */
	Robj_interface_HUVMvboxIndex getRobjVboxIndex();

	/** @return the virtual model code */
	byte[] getVModel();

	/** @return the virtual product name */
	String getVProductName();

	/** @return the virtual serial number */
	long getVSerialNo();

	/** @return the resource groups of the box; may be null */
	Robj_interface_RSGIndex[] getRobjRsgList();
}
