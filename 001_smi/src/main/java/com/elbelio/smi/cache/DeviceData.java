package com.elbelio.smi.cache;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Prepares the process for the array maker's management tools environment of one device.
 */
public final class DeviceData
{
	/**
	 * System property that names the directory whose settings the management tools environment
	 * reads (its management user and password among them).
	 */
	private static final String SN2_HOME = "sn2.home";

	/**
	 * Points the management tools environment at the device's directory, so that a following
	 * SJbaseSystemPropertiesManager.initialize reads that device's settings.
	 *
	 * @param dir the device's server directory
	 */
	public static void setSystemProperties(String dir)
	{
		Logger.getLogger("com.elbelio.smis.logger.provider").log(Level.FINE, "Device directory: {0}", dir);
		System.setProperty(SN2_HOME, dir);
	}
}
