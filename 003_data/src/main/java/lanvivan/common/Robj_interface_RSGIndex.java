package lanvivan.common;

/**
 * Index of a resource group.
 */
public interface Robj_interface_RSGIndex extends java.io.Serializable
{
	/** @return the resource group id */
	int getRsgId();
}
