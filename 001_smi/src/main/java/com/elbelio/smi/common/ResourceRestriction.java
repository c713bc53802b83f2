package com.elbelio.smi.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Which of the array's resources the provider may change. The provider data
 * (providerdata.properties) may reserve one pool for snapshots (PoolIDForSnapshot); the volumes
 * of that pool are left alone.
 */
public class ResourceRestriction
{
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * @param dn a volume
	 * @return false when the volume belongs to the pool that the provider data restricts
	 * @throws WBEMException if the provider data cannot be read
	 */
	public static boolean isVolumeUsageUsable(DeviceNumber dn) throws WBEMException
	{
		String pool = ProviderDataProperties.getProviderData().getRestrictedPoolIDForSnapshot();
		if (null == pool || dn.getThinPoolID() < 0)
		{
			return true;
		}
		try
		{
			return Short.parseShort(pool.trim()) != dn.getThinPoolID();
		}
		catch (NumberFormatException e)
		{
			mLogger.log(Level.WARNING, "PoolIDForSnapshot \"{0}\" is not a pool ID; no pool is restricted", pool);
			return true;
		}
	}
}
