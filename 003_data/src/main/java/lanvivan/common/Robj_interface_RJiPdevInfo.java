package lanvivan.common;

/**
 * A physical drive of the array.
 */
public interface Robj_interface_RJiPdevInfo extends java.io.Serializable
{
	/** @return the drive number */
	int getIPdevNo();

	/** @return the drive's location, e.g. "HDD00-01" */
	String getVLocation();

	/** @return the drive type, e.g. "SAS" or "SSD" */
	String getVDriveType();

	/** @return the rotation speed in rpm; 0 for a drive without one */
	int getIRpm();

	/** @return the capacity in GB */
	int getICapacityGB();

	/** @return the parity group the drive belongs to, e.g. "1-1" */
	String getVParityGroup();
}
