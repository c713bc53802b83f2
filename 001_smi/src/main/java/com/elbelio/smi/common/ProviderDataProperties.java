package com.elbelio.smi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * This Singleton data class holds the values stored in providerdata.properties
 * @see UserDefinedProperties
 */
public class ProviderDataProperties {
	
	/**
	 * Provider Data property file
	 */
	public static final String PROVIDERDATA_PROPERTIES = "providerdata.properties";

	/**
	 * Singleton instance
	 */
	private static volatile ProviderDataProperties singleton = null;
	
	/**
	 * Log handler
	 */
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	
	/**
	 * Containing the values
	 */
	private final Properties mProps = new Properties();
	

	/**
	 * Get the ProviderDataProperties instance
	 * This will allow only one thread at a time
	 * 
	 * @return ProviderDataProperties instance 
	 * @throws WBEMException
	 */
	public static ProviderDataProperties getProviderData() throws WBEMException	{
		// Double-checked locking: the volatile field makes other threads see only a fully built
		// instance. If the constructor throws, the field stays null and the next call tries to
		// load again.
		if (null == ProviderDataProperties.singleton) synchronized (ProviderDataProperties.class) {
			if (null == ProviderDataProperties.singleton) ProviderDataProperties.singleton = new ProviderDataProperties();
		}
		return ProviderDataProperties.singleton;
	}
	
	/**
	 * Instantiate and if providerdata.properties exists then
	 * load the contents into a property
	 * 
	 * @throws WBEMException
	 */
	private ProviderDataProperties() throws WBEMException {
		File udFile = null;
		// No separator is added here, so the dat directory value must already end with one.
		final StringBuilder propFile = new StringBuilder(ProviderConstants.getDatDirectory()).append(ProviderDataProperties.PROVIDERDATA_PROPERTIES);
		udFile = new File(propFile.toString());
		// A missing file is not an error. The instance starts with no entries and every getter
		// returns its default.
		if (udFile.exists()) {
			try (FileInputStream in = new FileInputStream(udFile)){
				mLogger.log(Level.INFO, "Loading provider data from {0}", propFile);
				this.mProps.load(in); 
				mLogger.log(Level.INFO, "Loaded data, values:{0}{1}",new Object[] {System.getProperty("line.separator"), this.mProps});
			}
			catch (FileNotFoundException fnf) {
				// This is reached only if the file disappears between exists() and opening it. The
				// instance is kept with no entries.
				mLogger.log(Level.WARNING, "providerdata.properties could not be found", fnf);
			}
			catch (IOException ioe) {
				// Any other read failure aborts construction, so no singleton is stored and the
				// next getProviderData() retries the load.
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from providerdata.properties", null, ioe);
			}
		} else {
			mLogger.log(Level.INFO, "{0} could not be found", propFile);
		}
	}

	/**
	 * Add or update a property
	 * 
	 * @param key
	 * @param value
	 */
	protected void addOrUpdateProperty(final String key, final String value) {
		// This changes memory only; saveProperties() must be called to persist it. Properties,
		// being a Hashtable, throws NullPointerException for a null key or value.
		this.mProps.put(key, value);
	}
	
	/**
	 * Get a property
	 * 
	 * @param propName
	 * @return the value or null
	 * 
	 * @see Properties
	 */
	public String getProperty(final String propName) {
		return this.getProperty(propName, null);
	}
	
	/**
	 * Get a property
	 * 
	 * @param propName
	 * @param defaultValue
	 * @return the value or the defaultValue
	 * 
	 * @see Properties
	 */
	public String getProperty(final String propName, final String defaultValue) {
		return this.mProps.getProperty(propName, defaultValue);
	}
	
	/**
	 * Get the resource group, storing the user defined setting first if one is present
	 * 
	 * @return the current resource group setting
	 */
	public String getResourceGroupRestriction() throws WBEMException {
		// A user-defined restriction overrides and is written to disk on every call. When none is
		// set, the last saved value is returned, so a stored value survives removal of the user
		// setting.
		final String udpRSG = com.elbelio.smi.common.UserDefinedProperties.getResourceRestriction();
		if (null != udpRSG) {
			this.addOrUpdateProperty("ResourceGroup",udpRSG);
			this.saveProperties();
		}
		return this.mProps.getProperty("ResourceGroup", null);
	}

	public String getRestrictedPoolIDForSnapshot(){
		
		// Returns null when the key is absent.
		return mProps.getProperty("PoolIDForSnapshot", null);
	}
	
	public String getRestrictedVVolForSnapshot(){
		
		// Returns null when the key is absent.
		return mProps.getProperty("VVolForSnapshot", null);
	}
	
	/**
	 * Write the properties out to providerdata.properties
	 */
	protected void saveProperties() throws WBEMException {
		File udFile = null;
		final StringBuilder propFile = new StringBuilder(ProviderConstants.getDatDirectory()).append(ProviderDataProperties.PROVIDERDATA_PROPERTIES);
		udFile = new File(propFile.toString());
		// Opening the stream truncates the file, and store() rewrites every entry currently held,
		// including those loaded at startup.
		try (FileOutputStream out = new FileOutputStream(udFile)){
			mLogger.info("providerdata.properties writing data");
			this.mProps.store(out,null); 
		}
		catch (FileNotFoundException fnf) {
			// The directory is missing or not writable. Only a warning is logged, and the
			// in-memory value still holds for this run.
			mLogger.log(Level.WARNING, "providerdata.properties could not opened for writing", fnf);
		}
		catch (IOException ioe) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error writing data to providerdata.properties", null, ioe);
		}
	}

	/**
	 * Determines whether the legacy way of naming volumes is
	 * going to be used.
	 * @return whether to use legacy volume naming.
	 */
	public boolean useLegacyVolumeName() {
		// Only "true", ignoring case, gives true. A missing key or any other text gives false.
		final String val = mProps.getProperty("ReportLegacyVolumeName","false");
		return Boolean.parseBoolean(val); 
	}

}
