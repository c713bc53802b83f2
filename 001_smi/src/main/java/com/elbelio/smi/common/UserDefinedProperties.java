package com.elbelio.smi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTimeAbsolute;
import javax.wbem.WBEMException;

/**
 * Settings kept for the user in userdefined.properties in the data directory: the provider's
 * install date (written at the first start) and the resource group the provider is restricted
 * to (set by the user).
 */
public class UserDefinedProperties
{
	private static final String USERDEFINED_PROPERTIES = "userdefined.properties";

	private static final String INSTALL_DATE = "InstallDate";

	private static final String RESOURCE_GROUP = "ResourceGroup";

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final Properties mProps = new Properties();

	/**
	 * @return the settings as the file holds them now (the user may edit it at any time)
	 * @throws WBEMException if the file exists but cannot be read
	 */
	public static UserDefinedProperties getUserDefinedProperties() throws WBEMException
	{
		return new UserDefinedProperties();
	}

	/**
	 * @return the resource group the user restricted the provider to, or null
	 * @throws WBEMException if the settings cannot be read
	 */
	public static String getResourceRestriction() throws WBEMException
	{
		return getUserDefinedProperties().getProperty(RESOURCE_GROUP);
	}

	private UserDefinedProperties() throws WBEMException
	{
		File f = getFile();
		if (f.exists())
		{
			try (FileInputStream in = new FileInputStream(f))
			{
				mProps.load(in);
				mLogger.log(Level.FINE, "Loaded {0}", f);
			}
			catch (IOException ioe)
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error reading " + f, null, ioe);
			}
		}
		else
		{
			mLogger.log(Level.FINE, "{0} could not be found", f);
		}
	}

	/**
	 * @return the stored install date (DMTF datetime text), or null if none was stored yet
	 */
	public String getInstallDate()
	{
		return getProperty(INSTALL_DATE);
	}

	/**
	 * Stores the install date and writes the file; a write failure is only logged.
	 */
	public void setInstallDate(CIMDateTimeAbsolute date)
	{
		File f = getFile();
		mProps.setProperty(INSTALL_DATE, date.toString());
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			mProps.store(out, null);
			mLogger.log(Level.INFO, "Install date {0} stored in {1}", new Object[] { date, f });
		}
		catch (IOException ioe)
		{
			mLogger.log(Level.WARNING, "Unable to write " + f, ioe);
		}
	}

	private String getProperty(String key)
	{
		return mProps.getProperty(key);
	}

	private static File getFile()
	{
		return new File(ProviderConstants.getDatDirectory() + USERDEFINED_PROPERTIES);
	}
}
