package lanvivan.common;

/**
 * Guard retention terms of the LDEVs of one CU.
 */
public interface Robj_interface_ODGDgetGuardRetention extends java.io.Serializable
{
	/** @return the retention term per LDEV number (0-255), in minutes; may be null */
	int[] getIRetentionTerm();
}
