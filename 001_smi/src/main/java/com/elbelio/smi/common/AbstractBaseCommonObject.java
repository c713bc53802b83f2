package com.elbelio.smi.common;

import java.io.Serializable;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Base of the data classes that the provider reads from one array and keeps in the array's
 * cache. Two objects are only equal when they belong to the same array (serial number).
 */
public abstract class AbstractBaseCommonObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected static final Logger cacheLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	protected static final Logger providerLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final String serialNumber;

	protected AbstractBaseCommonObject(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the serial number of the array the object belongs to
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (null == obj || getClass() != obj.getClass())
		{
			return false;
		}
		return Objects.equals(serialNumber, ((AbstractBaseCommonObject) obj).serialNumber);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(serialNumber);
	}
}
