package lanvivan.common;

/**
 * The nickname of an LDEV.
 */
public interface Robj_interface_LDEVNickname extends java.io.Serializable
{
	/** @return the LDEV */
	Robj_interface_RJiLDEVIndex getRobjLdevIndex();

	/** @return the nickname */
	String getVNickname();
}
