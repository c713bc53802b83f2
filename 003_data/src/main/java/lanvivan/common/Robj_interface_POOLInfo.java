package lanvivan.common;

/**
 * A pool of the array.
 */
public interface Robj_interface_POOLInfo extends java.io.Serializable
{
	/** @return the pool id */
	short getSPoolID();

	/** @return the pool type: "DP" (thin provisioning) or "SNAPSHOT" */
	String getVPoolType();

	/** @return the tier control bits; 0x80 = tier relocation on */
	int getITierControl();
}
