package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.serverux.data.RmiClassLibVersionSx;
import lanvivan.serverux.data.SANRmiException;
import lanvivan.sn2.base.property.SJbaseSystemPropertiesManager;
import lanvivan.sn2.com.utility.SJcEnvUty;

/**
 * One managed array: its RMI connection ({@link RMIObjectCache}) and, statically, the table of
 * all managed arrays by serial number. In embedded mode the provider manages the one array that
 * serves RMI on this host at provider.properties' RMIPortNumber.
 */
public class RMIObjectMapping
{
	/** Storage models whose hardware layout differs from the default. */
	public enum VendorAndType
	{
		HITACHI_HM850, HITACHI_HM900
	}

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/** The managed arrays by serial number. */
	private static final Map<String, RMIObjectMapping> mappings = new LinkedHashMap<String, RMIObjectMapping>();

	/** Serial numbers of virtual storage machines, mapped to the serial of the array holding them. */
	private static final Map<String, String> virtual2Real = new LinkedHashMap<String, String>();

	private final RMIObjectCache rmiObject;

	private RMIObjectMapping(int port, String user, String password) throws RemoteException, NotBoundException,
			SANRmiException
	{
		rmiObject = new RMIObjectCache(this, port, user, password);
	}

	/**
	 * Connects to the managed arrays and prepares each one: logs on with the management user,
	 * builds its cache if CacheCreation is set and starts keeping the cache in step. Arrays
	 * connected by an earlier call are forgotten.
	 *
	 * @param handle the CIMOM handle
	 * @throws WBEMException CIM_ERR_NOT_SUPPORTED if the provider is not in embedded mode,
	 *             CIM_ERR_ACCESS_DENIED if the array refuses the log-on, CIM_ERR_FAILED if the
	 *             array cannot be reached
	 */
	public static void initializeRMIMapping(ProviderHandle handle) throws WBEMException
	{
		if (!ProviderProperties.isEmbedded())
		{
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED,
					"Only the embedded OperationMode is supported: no array to manage");
		}
		synchronized (RMIObjectMapping.class)
		{
			mappings.clear();
			virtual2Real.clear();
		}
		int port = ProviderProperties.getRMIPortNumber();
		// the management tools environment holds the management user
		new SJbaseSystemPropertiesManager().initialize(0);
		RMIObjectMapping device;
		try
		{
			device = new RMIObjectMapping(port, SJcEnvUty.getManageUserName(), SJcEnvUty.getManagePassword());
		}
		catch (SANRmiException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, "The array on localhost:" + port
					+ " refused the log-on: " + e.getErrMsgEn(), null, e);
		}
		catch (RemoteException | NotBoundException e)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to connect to the array on localhost:" + port,
					null, e);
		}
		RMIObjectCache rmi = device.rmiObject;
		RmiClassLibVersionSx version = rmi.getRmiClassLibVersion();
		mLogger.log(Level.INFO, "Connected to array {0} ({1}) on localhost:{2}, RMI class library IF {3}, class {4}, build {5}",
				new Object[] { rmi.getSerialNumber(), rmi.smisGetStorageType(), Integer.toString(port),
						version.strRmiIFVersion, version.strRmiClassVersion, version.strIRev });
		synchronized (RMIObjectMapping.class)
		{
			mappings.put(rmi.getSerialNumber(), device);
		}
		if (ProviderProperties.getCacheCreation())
		{
			device.buildCache();
		}
		CacheUpdater.start(device);
	}

	/**
	 * Fills the array's cache with what the provider reads often. A part that fails is logged
	 * and left uncached; its readers then ask the array.
	 */
	private void buildCache()
	{
		mLogger.log(Level.INFO, "Building the cache of {0}", this);
		ChassisInfo.populateDKCChassis(this);
		try
		{
			GuardRetentionInfo.cache(this);
		}
		catch (Exception e)
		{
			mLogger.log(Level.SEVERE, "Unable to cache the guard retention terms of " + this, e);
		}
		CacheSync.cacheCheckedData(this);
		mLogger.log(Level.INFO, "Cache of {0} built", this);
	}

	/**
	 * @return the managed arrays
	 */
	public static synchronized Collection<RMIObjectMapping> getAllRMIObjectMappings()
	{
		return new ArrayList<RMIObjectMapping>(mappings.values());
	}

	/**
	 * @param serialNumber the serial number of an array or of a virtual storage machine on it
	 * @return the managed array, or null if there is none with that serial number
	 */
	public static synchronized RMIObjectMapping getRMIObjectMapping(String serialNumber)
	{
		RMIObjectMapping ret = mappings.get(serialNumber);
		if (null == ret && virtual2Real.containsKey(serialNumber))
		{
			ret = mappings.get(virtual2Real.get(serialNumber));
		}
		return ret;
	}

	/**
	 * @param serialNumber the serial number of an array or of a virtual storage machine on it
	 * @return the managed array
	 * @throws WBEMException CIM_ERR_NOT_FOUND if there is none with that serial number
	 */
	public static RMIObjectMapping getManagedDevice(String serialNumber) throws WBEMException
	{
		RMIObjectMapping ret = getRMIObjectMapping(serialNumber);
		if (null == ret)
		{
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No managed device with serial # " + serialNumber);
		}
		return ret;
	}

	/**
	 * Records that a virtual storage machine lives on an array.
	 *
	 * @return false if the virtual serial number is already mapped to another array
	 */
	public static synchronized boolean setVirtual2RealMapping(String virtualSerial, String realSerial)
	{
		String known = virtual2Real.putIfAbsent(virtualSerial, realSerial);
		return null == known || known.equals(realSerial);
	}

	/**
	 * @return the array's RMI connection
	 */
	public RMIObjectCache getRMIObject()
	{
		return rmiObject;
	}

	/**
	 * @return the array's serial number
	 * @throws WBEMException CIM_ERR_FAILED if the array did not report one
	 */
	public String getSerialNumber() throws WBEMException
	{
		String serial = rmiObject.getSerialNumber();
		if (null == serial)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No serial number from " + rmiObject);
		}
		return serial;
	}

	/**
	 * @return the name of the storage system in paths (SystemName): "HITACHI." or, for an array
	 *         sold under another label, "OEM.", followed by the serial number
	 * @throws WBEMException CIM_ERR_FAILED if the array did not report a serial number
	 */
	public String getStorageSystemName() throws WBEMException
	{
		return (isHitachiSystem() ? "HITACHI." : "OEM.") + getSerialNumber();
	}

	/**
	 * @return false for an array sold under another vendor's (OEM) label
	 */
	public boolean isHitachiSystem()
	{
		return !rmiObject.isVendor();
	}

	@Override
	public String toString()
	{
		return rmiObject.toString();
	}
}
