package lanvivan.common;

/**
 * Location of an MP blade.
 */
public interface Robj_interface_RJiMpbladeInfo extends java.io.Serializable
{
	/** @return the chassis (module) number holding the blade */
	short getSChassis();
}
