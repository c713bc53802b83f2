/*
 * Acts as the service the JServer host starts and stops. initialize stores the server and provider
 * handle in static fields and sets the provider status to Initializing. It then logs the object
 * manager version, backfills the install date, loads the provider properties and builds the RMI
 * object mappings. Next it enables or disables the HTTP endpoint according to the HttpEnabled
 * property, then marks the provider Ready. close raises the static shutting-down flag and logs off
 * every mapped RMI object. reset runs close and then initialize with the stored handles, so
 * initialize must have run at least once before it.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.ProviderStatusUtils.ProviderStatus;
import com.elbelio.smi.common.ProviderStatusUtils.ProviderStatusDetailCode;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.UserDefinedProperties;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.WBEMServer;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import net.sf.ehcache.Cache;

public class HitachiCacheMangerService implements JServerService
{

	/**
	 * Its first handler is also attached to the Ehcache logger by the constructor.
	 */
	private static final Logger mLogger = Logger
			.getLogger("com.elbelio.smis.logger.cache");

	/**
	 * Kept only so that reset can call initialize again with the same server.
	 */
	private static WBEMServer mServer;

	/**
	 * Provider handle from the last initialize, reused by the HTTP start/stop helpers and by
	 * reset.
	 */
	private static ProviderHandle mWBEMClient;

	/**
	 * Read and written only through the class-synchronized accessors below; close sets it true and
	 * initialize sets it false.
	 */
	private static boolean shuttingDown = false;
	
	public synchronized static boolean isShuttingDown()
	{
		return shuttingDown;
	}

	private static synchronized void setShuttingDown(boolean shuttingDown)
	{
		HitachiCacheMangerService.shuttingDown = shuttingDown;
	}
	
	/**
	 * Start CIM-XML adapter.
	 * 
	 * @param cimom
	 */
	private static void startHTTPService(ProviderHandle cimom)
	{
		// Enumerates CIM_TCPProtocolEndpoint instances in the interop namespace and, for the first
		// one whose ProtocolIFType is 4204, invokes RequestStateChange with RequestedState set to
		// UINT16_TWO, then returns. Any later matching endpoints are left untouched, and a
		// WBEMException is logged rather than rethrown.
		Logger logger = Logger
				.getLogger("com.elbelio.smis.logger.provider");
		// enumerate CIM_TCPProtocolEndPoint in the interop namespace
		if (null != cimom)
		{// find the http endpoint and request that it be enabled
			String ns = ProviderLibs.getInteropNamespace();
			CIMObjectPath obj = new CIMObjectPath(null, null, null, ns,
					"CIM_TCPProtocolEndpoint", null);

			try
			{
				CloseableAddableIterator<CIMInstance> tcpEndPts = new CloseableAddableIterator<CIMInstance>();

				ProviderLibs.enumerateCIMOMInstances(obj, tcpEndPts, cimom);

				while (tcpEndPts.hasNext())
				{
					CIMInstance tcpEndPt = tcpEndPts.next();

					UnsignedInteger16 ifType = (UnsignedInteger16) tcpEndPt
							.getPropertyValue("ProtocolIFType");

					// ProtocolIFType may be absent, so a null value simply skips the endpoint.
					if ((null != ifType)
							&& (4204 == ifType
									.intValue()))
					{
						logger
								.fine("Found TCPProtocolEndpoint for HTTP");

						CIMArgument<UnsignedInteger16> enabledState = new CIMArgument(
								"RequestedState", CIMDataType.UINT16_T,
								ProviderConstants.UINT16_TWO);

						// The output argument array is empty and the method's return value is not
						// checked.
						cimom.invokeMethod(tcpEndPt.getObjectPath(),
								"RequestStateChange",
								new CIMArgument[] { enabledState },
								new CIMArgument[] {});

						// there should only be one http port
						return;
					}
				}
			}
			catch (WBEMException e)
			{
				logger.log(Level.SEVERE,
						"Exception trying to start CIM-XML adapter", e);
			}

		}
		else
		{
			logger.log(Level.SEVERE, "No handle to CIMOM!");
		}
	}

	/**
	 * Stop CIM-XML adapter
	 * 
	 * @param cimom
	 *            CIMOM interface to utilize
	 */
	private static void stopHTTPService(ProviderHandle cimom)
	{
		// Unlike startHTTPService, this keeps looping after the first match. Every endpoint with
		// ProtocolIFType 4204 whose EnabledDefault or EnabledState equals UINT16_TWO gets both
		// properties set to UINT16_THREE. Endpoints where neither property holds UINT16_TWO are
		// skipped.
		Logger logger = Logger
				.getLogger("com.elbelio.smis.logger.provider");
		// enumerate CIM_TCPProtocolEndPoint in the interop namespace
		if (null != cimom)
		{// make Http port disable by modifying
			// EnabledState,EnabledDefault to disable.
			String ns = ProviderLibs.getInteropNamespace();
			CIMObjectPath obj = new CIMObjectPath(null, null, null, ns,
					"CIM_TCPProtocolEndpoint", null);
			try
			{
				CloseableAddableIterator<CIMInstance> tcpEndPts = new CloseableAddableIterator<CIMInstance>();

				ProviderLibs.enumerateCIMOMInstances(obj, tcpEndPts, cimom);
				while (tcpEndPts.hasNext())
				{
					CIMInstance tcpEndPt = tcpEndPts.next();

					UnsignedInteger16 ifType = (UnsignedInteger16) tcpEndPt
							.getPropertyValue("ProtocolIFType");

					if ((null != ifType)
							&& (4204 == ifType
									.intValue())
							&& (ProviderConstants.UINT16_TWO.equals(tcpEndPt
									.getPropertyValue("EnabledDefault")) || ProviderConstants.UINT16_TWO
									.equals(tcpEndPt
											.getPropertyValue("EnabledState"))))
					{
						logger
								.log(
										Level.FINE,
										"Found TCPProtocolEndpoint for HTTP on port {0}, disabling it",
										tcpEndPt.getPropertyValue("PortNumber"));

						CIMProperty<?>[] modifiedProps = {
								new CIMProperty("EnabledDefault",
										CIMDataType.UINT16_T,
										ProviderConstants.UINT16_THREE, false),
								new CIMProperty("EnabledState",
										CIMDataType.UINT16_T,
										ProviderConstants.UINT16_THREE, false) };

						// deriveInstance yields an instance carrying the two replacement values,
						// and the property list passed to modifyInstance limits the update to
						// those two names.
						CIMInstance newInstance = tcpEndPt
								.deriveInstance(modifiedProps);

						cimom
								.modifyInstance(newInstance, new String[] {
										"EnabledState", "EnabledDefault" });
					}

				}

			}
			catch (WBEMException e)
			{
				logger
						.log(Level.SEVERE,
								"Exception trying to Stop CIM-XML adapter", e);
			}
		}
		else
		{
			logger.log(Level.SEVERE, "No handle to CIMOM!");
		}
	}
	
	public HitachiCacheMangerService()
	{
		
		// The TraceManager instances are not kept; only their construction is needed here.
		new TraceManager(
				"com.elbelio.smis.logger.cache", "CacheTrace");
		new TraceManager(
				"com.elbelio.smis.logger.provider", "ProviderTrace");
		new TraceManager(
				"com.elbelio.smis.logger.alert", "AlertManager");
		
		Logger ehcacheLogger = Logger.getLogger(Cache.class.getName());
		
		Handler[] handlers = mLogger.getHandlers();
		
		// Routes Ehcache's log output to the cache logger's first handler. If mLogger has no
		// handler at this point, handlers[0] throws ArrayIndexOutOfBoundsException.
		ehcacheLogger.addHandler(handlers[0]);
		

	}

	private void checkInstallDate()
	{

		// Acts only when JServerProperties holds no install date. It then reads the user defined
		// properties and lets setInstallDate either copy that value or default to the current
		// time.
		String installDate = JServerProperties.getInstallDate();

		if (null == installDate || 0 == installDate.length())
		{
			try
			{
				//grab the install date from the user defined properties
				UserDefinedProperties udp = UserDefinedProperties.getUserDefinedProperties();
				
				installDate = udp.getInstallDate();
				
				//store the date, defaulting to now if none was found.
				if ( null == installDate || 0 <= installDate.length())
				{
					setInstallDate(udp,installDate);
				}
			}
			catch (WBEMException we)
			{
				//just log this as it's not a huge deal
				mLogger.log(Level.WARNING,"Exception getting User defined properties.",we);
				
			}
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Following are the JServerService callbacks
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * JServer callback access close.
	 */
	public void close()
	{
		mLogger.info("HitachiCacheMangerService.close() called.");
		// The flag is raised before any disconnect, so callers polling isShuttingDown see it while
		// the logoffs are still in progress.
		setShuttingDown(true);

		try
		{
			Collection<RMIObjectMapping> devs = RMIObjectMapping.getAllRMIObjectMappings();
			Iterator<RMIObjectMapping> iter = devs.iterator();

			while (iter.hasNext())
			{
				RMIObjectMapping dev = iter.next();
				// Each logOff has its own try, so one failing device does not stop the others; the
				// outer catch covers failures in fetching the mappings themselves.
				try
				{
					dev.getRMIObject().logOff();
					mLogger.log(Level.INFO, "Disconnected from {0}", dev);
					
				}
				catch (Throwable e)
				{
					mLogger.log(Level.WARNING, "Unable to disconnect from " + dev, e);
				}
			}
		}
		catch (Throwable e)
		{
			mLogger.log(Level.WARNING, "Unexpected error while disconnecting from managed devices", e);
		}
		finally
		{
			
			mLogger.info("HitachiCacheMangerService.close() complete.");
		}		
	}

	/**
	 * JServer callback access initialize.
	 * 
	 * @param server
	 *            server handle
	 * @param pch
	 *            provider component host handle
	 * @param logger
	 *            logger handle
	 */
	public void initialize(WBEMServer server, ProviderHandle pch,
			Logger logger)
	{
		// Stays Initializing when the mapping below fails.
		ProviderStatusUtils.setProviderStatus(ProviderStatus.Initializing, ProviderStatusDetailCode.NONE);

		// Uses pch directly because mWBEMClient is only assigned below.
		logStartup(pch);
		
		mServer = server;

		mWBEMClient = pch;
		
		setShuttingDown(false);
		
		//if the InstallDate property is not set, 
		//set it now (can happen on upgrades).
		checkInstallDate();
		
		// The boolean result only controls the debug message; initialization continues either way.
		if (ProviderProperties.start(mWBEMClient))
		{
			mLogger.fine("provider.properties file read.");
		}

		// Create the RMIobject maps.
		try
		{
			RMIObjectMapping.initializeRMIMapping(pch);
			
		}
		catch (WBEMException e)
		{

			// The checked exception is rethrown unchecked, which aborts initialize before the HTTP
			// step and the Ready status.
			throw new RuntimeException(e);
		}

		try{
			// A WBEMException here is only logged, and startup still reaches Ready.
			Boolean httpEnabled = ProviderProperties.isHttpEnabled();

			//if we have a value in our provider.properties
			//then use it, otherwise leave the adapter as it is.
			if ( null != httpEnabled)
			{
				if (httpEnabled)
				{
					startHTTPService(mWBEMClient);
				}
				else
				{
					stopHTTPService(mWBEMClient);
				}
			}
		}
		catch (WBEMException we)
		{
			mLogger.log(Level.WARNING,"Caught exception determining if HttpEnabled property is set",we);
		}

		setShuttingDown(false);
		
		ProviderStatusUtils.setProviderStatus(ProviderStatus.Ready, ProviderStatusDetailCode.NONE);
		
		mLogger.fine("HitachiCacheMangerService initialized");
	}

	private void logStartup(ProviderHandle pch)
	{
		String providerVersion = null;
		String buildDate = null;
		
		try
		{
			CloseableAddableIterator<CIMInstance> tmpIter = new CloseableAddableIterator<CIMInstance>();
			// Reads only the first object manager instance returned; any others are ignored.
			ProviderLibs.enumerateCIMOMInstances(new CIMObjectPath(null, null, null, ProviderLibs.getInteropNamespace(), JServerSettings.replaceSchemaClassName("WS_ObjectManager"), null), tmpIter, pch);
			if (tmpIter.hasNext())
			{
				CIMInstance serverInst = tmpIter.next();
				providerVersion = (String) serverInst.getPropertyValue("Version");
				buildDate = (String) serverInst.getPropertyValue("Build");
			}
		}
		catch (WBEMException e1)
		{
			mLogger.log(Level.WARNING, "Error retrieving " + JServerSettings.replaceSchemaClassName("WS_ObjectManager"), e1);
		}
		
		// Version and build stay null when the enumeration fails or returns nothing, and are
		// logged as such.
		mLogger.log(Level.INFO, "HitachiCacheMangerService {0} initializing build {1}", new Object[] { providerVersion, buildDate });

	}

	
	/**
	 * Depends on the static handles set by an earlier initialize; without one, initialize is
	 * called with null server and handle.
	 */
	public void reset() throws WBEMException
	{
		mLogger.log(Level.INFO,
				"{0} resetting.",
				HitachiCacheMangerService.this.getClass()
						.getSimpleName());
		
		close();

		mLogger.log(Level.INFO,
				"{0} has been stopped, restarting.",
				HitachiCacheMangerService.this.getClass()
						.getSimpleName());

		// Restarts with the stored server and provider handle and with this class's logger.
		initialize(mServer, mWBEMClient, mLogger);
	
		mLogger.log(Level.INFO,
				"{0} has been restarted",
				HitachiCacheMangerService.this.getClass()
						.getSimpleName());
	}
	
	private void setInstallDate(UserDefinedProperties udp, String installDate)
	{
		CIMDateTimeAbsolute dt;
		boolean setInstallDate;
		// A missing or empty date defaults to now and is also written to the user defined
		// properties; a supplied date is only copied to JServerProperties.
		if (null == installDate || 0 == installDate.length())
		{
			setInstallDate = true;
			Calendar cal = Calendar.getInstance();
			// The calendar holds the current local time, so the default install date is the moment
			// of this call.
			dt = new CIMDateTimeAbsolute(cal);
			mLogger.log(Level.INFO,"installdate not found, defaulting: " + cal.toString());
		}
		else
		{
			setInstallDate = false;
			//create the date to the property value (it should be a date in string format)
			dt = new CIMDateTimeAbsolute(installDate);
		}
		
		// Runs in both branches, so JServerProperties always ends up with a date string.
		JServerProperties.setInstallDate(dt.toString());
		
		//only add to the local properties if we just created date
		if (setInstallDate)
		{
			udp.setInstallDate(dt);
		}
	}

}
