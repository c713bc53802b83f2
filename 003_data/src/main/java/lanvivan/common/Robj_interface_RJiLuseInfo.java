package lanvivan.common;

/**
 * A LUSE: LDEVs concatenated into one volume.
 */
public interface Robj_interface_RJiLuseInfo extends java.io.Serializable
{
	/** @return the LDEVs of the LUSE; element 0 is the head LDEV */
	Robj_interface_RJiLDEVIndex[] getRobjLdevs();
}
