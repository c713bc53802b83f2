package lanvivan.common;

/**
 * Index of a virtual storage box.
 */
public interface Robj_interface_HUVMvboxIndex extends java.io.Serializable
{
	/** @return the virtual storage box id */
	int getVboxId();
}
