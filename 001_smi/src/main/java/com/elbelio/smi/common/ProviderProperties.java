package com.elbelio.smi.common;

import com.ws.wbem.CloseableAddableIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * This is a singleton class holding the provider settings read from
 * provider.properties, including settings (such as SSL Cipher Suites)
 * that are propagated to the CIM Server on startup.
 */
public class ProviderProperties {
	
	/**
	 * Embedded Mode
	 */
	private static final String OPERATIONMODE_DEFAULT = "embedded";

	/**
	 * Singleton 
	 */
	private static volatile ProviderProperties singleton = null;
	
	/**
	 * Default time to wait for job to be deleted.
	 */
	private final static int DeafultTime2WaitB4JobDelete = 60;

	/**
	 *  Default LOGGER
	 */
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/**
	 * Handle to the properties file
	 */
	private static Properties mProps = null;
	
	/**
	 * Handle to the CIMOM
	 */
	private static ProviderHandle wbemClient = null;
	
	// Provider.properties keys
	private static final String PROPS_HTTPENABLED = "HttpEnabled";
	private static final String PROPS_CACHECREATION = "CacheCreation";
	private static final String PROPS_LICENSECHECKINTERVAL = "LicenseCheckInterval";
	private static final String PROPS_VERSIONCHECKINTERVAL = "VersionCheckInterval";
	private static final String PROPS_MONITORINTERVAL = "MonitorInterval";
	private static final String PROPS_ERRORCHECKINTERVAL = "ErrorCheckInterval";
	private static final String PROPS_NUMMINUTES2WAITB4JOBDELETE = "MinutesBeforeJobDeleted";
	private static final String PROPS_OPERATIONMODE = "OperationMode";
	private static final String PROPS_LOCKRETRIES = "LockRetries";
	private static final String PROPS_LOCKWAITTIME = "LockWaitTime";
	private static final String CMN_METHODNAME = "SetEnabledCipherSuites";
	private static final String USERDEF_CIPHERS = "CipherSuites";
	private static final String PROPS_RMIPORT = "RMIPortNumber";
	
	//ServerSettingData parameters
	private final static String CCN_SETTINGSCLZ = "HITACHI_CIMXMLSettingData";
	private static final String PROPS_CONCURRENT_AUTH = "ConcurrentAuthReq";
	
	/**
	 * Get whether cache creation is enabled
	 * @return
	 */
	public static boolean getCacheCreation() throws WBEMException {
		// Only "true", ignoring case, enables cache creation.
		String val = getProviderProperties().getProperty(PROPS_CACHECREATION, "false");
		return Boolean.parseBoolean(val);
	}

	/**
	 * Get the number of concurrent auth requests allowed
	 * 
	 * @return
	 */
	public static int getConcurrentAuthRequests() {
		String val = null;
		int concurrentAuthAllowed = 4;;
		try {
			// Both a read failure and a non-numeric value fall back to 4. No range check is
			// applied, so 0 or negative values are returned as is.
			val = getProviderProperties().getProperty(PROPS_CONCURRENT_AUTH, "4");
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Error getting ConcurrentAuthReq", e);
			val = "4";
		}
		
		try {
			concurrentAuthAllowed = Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			mLogger.log(Level.SEVERE, "Error getting ConcurrentAuthReq", nfe);
		}
		return concurrentAuthAllowed;
	}
	
	/**
	 * Get the number of seconds between error checking 
	 * @return number of seconds to wait
	 */
	public static int getErrorCheckIntervalSeconds() {
		int ErrorCheckInterval = 30;
		try { 
			// One catch covers both a load failure and a parse error. For example "30s" gives 30.
			String val = getProviderProperties().getProperty(PROPS_ERRORCHECKINTERVAL, "30");
			ErrorCheckInterval = Integer.parseInt(val);
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Error getting ErrorCheckInterval", e);
		}
		return ErrorCheckInterval;
	}

	/**
	 * Get the number of minutes to wait before removing a job
	 * @return
	 */
	public static int getJobWaitB4Delete() {
		int numMinutes2WaitB4JobDelete = ProviderProperties.DeafultTime2WaitB4JobDelete;
		try { 
			String val = getProviderProperties().getProperty(PROPS_NUMMINUTES2WAITB4JOBDELETE, String.valueOf(ProviderProperties.DeafultTime2WaitB4JobDelete));
			numMinutes2WaitB4JobDelete = Integer.parseInt(val);
			// The accepted range is 5 to 300 inclusive. For example 2 or 301 becomes 60, while 300
			// is kept.
			if (numMinutes2WaitB4JobDelete < 5 || numMinutes2WaitB4JobDelete > 300) {
				mLogger.warning("Can not wait less then 5 minutes or  more then 300 minutes for job completion, defaulting to " + ProviderProperties.DeafultTime2WaitB4JobDelete + " minutes");
				numMinutes2WaitB4JobDelete = ProviderProperties.DeafultTime2WaitB4JobDelete;
			} 
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Error getting MinutesBeforeJobDeleted", e);
		}
		return numMinutes2WaitB4JobDelete;
	}

	/**
	 * Get the license check interval from provider.properties
	 * 
	 * @return the interval in seconds
	 * @throws WBEMException
	 */
	public static int getLicenseCheckIntervalSeconds() throws WBEMException {
		// Unlike the other interval getters, a load failure propagates to the caller here. Only a
		// non-numeric value falls back to 1800.
		final String val = getProviderProperties().getProperty(PROPS_LICENSECHECKINTERVAL, "1800");
		int LicenseCheckInterval = 1800;
		try {
			LicenseCheckInterval = Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			mLogger.log(Level.SEVERE, "Error getting LicenseCheckInterval", nfe);
		}
		return LicenseCheckInterval;
	}


	/**
	 * Get the number of lock retries
	 * @return number of retries
	 */
	public static int getLockRetries() {
		int lockRetries = 3;
		try { 
			String val = getProviderProperties().getProperty(PROPS_LOCKRETRIES, "3");
			lockRetries = Integer.parseInt(val);
		} catch (Throwable e) {
			mLogger.log(Level.SEVERE, "Error getting LockRetries", e);
		}
		return lockRetries;
	}
	
	/**
	 * Get the time to wait for a lock
	 * @return time to wait
	 */
	public static int getLockWaitTime() {
		int lockWaitTime = 60;
		try { 
			String val = getProviderProperties().getProperty(PROPS_LOCKWAITTIME, "60");
			lockWaitTime = Integer.parseInt(val);
		} catch (Throwable e) {
			mLogger.log(Level.SEVERE, "Error getting LockWaitTime", e);
		}
		return lockWaitTime;
	}

	/**
	 * Get the number of seconds before monitoring again for the completion of jobs
	 * 
	 * @return number of seconds
	 */
	public static int getMonitorIntervalSeconds() {
		int MonitorInterval = 300;
		try { 
			String val = getProviderProperties().getProperty(PROPS_MONITORINTERVAL, "300");
			MonitorInterval = Integer.parseInt(val);
		} catch (Throwable e ) {
			mLogger.log(Level.SEVERE, "Error getting MonitorInterval", e);
		}
		return MonitorInterval;
	}

	/**
	 * Get the handle to the ProviderProperties instance
	 * This will allow only one thread at a time
	 * 
	 * @return ProviderProperties instance 
	 * @throws WBEMException
	 */
	public final static ProviderProperties getProviderProperties() throws WBEMException	{
		// Double-checked locking on the volatile field. After stop() clears it, the next call
		// rereads provider.properties.
		if (null == ProviderProperties.singleton) synchronized (ProviderProperties.class) {
			if (null == ProviderProperties.singleton) ProviderProperties.singleton = new ProviderProperties();
		}
		return ProviderProperties.singleton;
	}
	
	public static int getRMIPortNumber() {
		int ret = 1099;
		try { 
			String val = getProviderProperties().getProperty(PROPS_RMIPORT, "1099");
			ret = Integer.parseInt(val);
		} catch (Throwable e) {
			mLogger.log(Level.SEVERE, "Error getting RMIPortNumber", e);
		}
		return ret;
	}

	/**
	 * Get the number of seconds between version checking 
	 * @return number of seconds to wait
	 */
	public static int getVersionCheckIntervalSeconds() {
		int VersionCheckInterval = 30;
		try { 
			String val = getProviderProperties().getProperty(PROPS_VERSIONCHECKINTERVAL, "30");
			VersionCheckInterval = Integer.parseInt(val);
		} catch (Throwable e) {
			mLogger.log(Level.SEVERE, "Error getting VersionCheckInterval", e);
		}
		return VersionCheckInterval;
	}
	
	/**
	 * Get the mode that the provider is running (Embedded / Unmanaged Node)
	 * @return true if embedded
	 */
	public static boolean isEmbedded() {
		String val = ProviderProperties.OPERATIONMODE_DEFAULT;
		try {
			val = getProviderProperties().getProperty(PROPS_OPERATIONMODE, ProviderProperties.OPERATIONMODE_DEFAULT);
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Error getting OperationMode", e);
		}
		// Any value other than "embedded", ignoring case, means not embedded.
		return ProviderProperties.OPERATIONMODE_DEFAULT.equalsIgnoreCase(val);
	}
	
	/**
	 * If the HttpEnable key is present, return the values and if not return null
	 * @return true/false or null
	 */
	public static Boolean isHttpEnabled() throws WBEMException {
		Boolean ret = null;
		// The empty default makes a missing key return null. Any value other than true or false
		// also gives null.
		final String val = getProviderProperties().getProperty(PROPS_HTTPENABLED, "");
		if (val.equalsIgnoreCase("true")) ret = Boolean.TRUE;
		else
		if (val.equalsIgnoreCase("false")) ret = Boolean.FALSE;
		return ret;
	}

	/**
	 * Startup Routine
	 * @param hCimom - The handle to the CIMOM
	 * @return true if startup
	 */
	public static boolean start(ProviderHandle hCimom)  {
		boolean ret = false;
		try {
			// The handle must be stored before processSecurityData(), which uses it to enumerate
			// instances and invoke the method.
			ProviderProperties.wbemClient = hCimom;
			
			// Try and validate the security settings
			final TLSSecuritySettingValidation val = new TLSSecuritySettingValidation(); 
			// Only WBEMException is caught. If validation or loading throws one, start returns
			// false.
			val.validateSecuritySettings();
			
			//Setup up the provider properties
			final ProviderProperties pp = ProviderProperties.getProviderProperties();
			pp.processSecurityData();
			ret = true;
		} catch (WBEMException we) {
			mLogger.log(Level.SEVERE,"Unable to get provider.properties data", we);
		}
		return ret;
	}
	
	/**
	 * Shutdown routine, make sure the provider is removed
	 * @return true
	 */
	public static boolean stop()  {
		synchronized (ProviderProperties.class) {
			// Only the instance is dropped; the static mProps keeps its entries until a new
			// instance is constructed.
			ProviderProperties.singleton = null;
		}
		return true;
	}
	
	/**
	 * Instantiate and load the content of the configuration file into a Properties
	 * @throws WBEMException
	 */
	private ProviderProperties() throws WBEMException {
		// mProps is static and replaced on every construction, so all getters read the most
		// recently loaded file.
		ProviderProperties.mProps =  new Properties();
		// No separator is added here, so the config directory value must already end with one.
		final StringBuilder propFile = new StringBuilder(ProviderConstants.getConfigDirectory()).append("provider.properties");
		final File f = new File(propFile.toString());
		if (f.exists()) {
			try(FileInputStream in = new FileInputStream(f)) {  
				mLogger.log(Level.INFO,"{0} loading data", propFile);
				ProviderProperties.mProps.load(in); 
			}
			catch (FileNotFoundException fnf) {
				mLogger.log(Level.WARNING,"provider.properties could not be found",fnf);
			}
			catch (IOException ioe) {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from provider.properties", null, ioe);
			}
		} else mLogger.log(Level.INFO,"{0} could not be found", propFile);

	}

	/**
	 * Split the CipherSuites setting into an array of ciphers
	 * @return the array of ciphers or null if not present
	 */
	private String[] getCiphers() {
		String[] ret = null;
		final String val = this.getProperty(USERDEF_CIPHERS, null);
		// Splits on commas only, keeping surrounding spaces. For example "A, B" gives "A" and "
		// B", and an empty value gives one empty element.
		if (null != val) ret = val.split(",");
		return ret;
	}


	/**
	 * Get a configuration setting using the key
	 * @param propName
	 * @return the value
	 */
	public String getProperty(final String propName) throws WBEMException {
		return this.getProperty(propName, null);
	}
	
	/**
	 * Get a configuration setting using the key and provide a default
	 * @param propName
	 * @param defaultValue
	 * @return the value
	 */
	public String getProperty(final String propName, final String defaultValue) {
		return ProviderProperties.mProps.getProperty(propName, defaultValue);
	}
	
	/**
	 * Using the property file provider.properties, if the CipherSuites key is not
	 * null this function will modify the active ciphers.
	 * 
	 */
	private void processSecurityData() {
		try {
			// From the Interop get the HITACHI_CIMXMLSettingData
			final CIMObjectPath settingDataOP = new CIMObjectPath(null, null, null, ProviderLibs.getInteropNamespace(), CCN_SETTINGSCLZ, null);
			CIMObjectPath theSettingData = null;
			final CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
			ProviderLibs.enumerateCIMOMInstances(settingDataOP, iter, ProviderProperties.wbemClient);
				
			// Set that we found it and should only be one
			if (iter.hasNext()) { 
				final CIMInstance inst = iter.next();
				theSettingData = inst.getObjectPath();
			}
			
			// Check the provider.properties for Ciphers and if present set them
			final String[] ciphers = this.getCiphers();
			if (null != ciphers) {
				mLogger.log(Level.INFO,"Modifying ciphers to: {0}", Arrays.toString(ciphers));
				final CIMArgument<?>[] inArgs = new CIMArgument[1];
				// The argument name is the same text as the provider.properties key
				// "CipherSuites".
				inArgs[0] = new CIMArgument<>(ProviderProperties.USERDEF_CIPHERS, CIMDataType.STRING_ARRAY_T, ciphers);
				final Object methRet = ProviderProperties.wbemClient.invokeMethod(theSettingData, ProviderProperties.CMN_METHODNAME, inArgs, null);
				// The method result is expected to be an UnsignedInteger32, where 0 means success.
				final UnsignedInteger32 intMet = (UnsignedInteger32) (methRet);
				if (0 == intMet.intValue()) {
					mLogger.info("InvokeMethod to modify ciphers succeeded");
				} else mLogger.log(Level.SEVERE,"Modifying ciphers failed with code {0}", methRet);
			} else mLogger.log(Level.INFO,"Found {0}, no changes to ciphers ","provider.properties");
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "An exception occurred while processing security data", t);
		}

	}

}
