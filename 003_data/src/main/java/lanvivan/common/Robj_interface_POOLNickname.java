package lanvivan.common;

/**
 * The nickname of a pool.
 */
public interface Robj_interface_POOLNickname extends java.io.Serializable
{
	/** @return the pool id */
	short getSPoolID();

	/** @return the nickname */
	String getVNickname();
}
