package com.elbelio.smi.common;

import com.ws.wbem.jserver.JServerProperties;

import java.io.File;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;

/**
 * Constants of the provider and the places of its files. The provider's configuration
 * (provider.properties) and its data (providerdata.properties, userdefined.properties) live in
 * the "config" and "data" folders of the server's properties directory.
 */
public class ProviderConstants
{
	public static final UnsignedInteger16 UINT16_TWO = new UnsignedInteger16(2);

	public static final UnsignedInteger16 UINT16_THREE = new UnsignedInteger16(3);

	public static final UnsignedInteger16 UINT16_ONE = new UnsignedInteger16(1);

	public static final UnsignedInteger16 UINT16_FIVE = new UnsignedInteger16(5);

	public static final UnsignedInteger16 UINT16_SIX = new UnsignedInteger16(6);

	public static final UnsignedInteger16 UINT16_TWELVE = new UnsignedInteger16(12);

	public static final UnsignedInteger16 UINT16_ZED = new UnsignedInteger16(0);

	public static final UnsignedInteger16 UINT16_NINE = new UnsignedInteger16(9);

	public static final UnsignedInteger16 UINT16_32768 = new UnsignedInteger16(32768);

	public static final UnsignedInteger16 UINT16_32769 = new UnsignedInteger16(32769);

	public static final UnsignedInteger8 UINT8_100 = new UnsignedInteger8((short) 100);

	/** The OperationalStatus values the provider reports, with their descriptions. */
	public enum OP_STATUS_INDEX
	{
		OK("OK");

		private final String description;

		OP_STATUS_INDEX(String description)
		{
			this.description = description;
		}
	}

	/** RAID levels of parity groups. */
	public enum RAID_Level
	{
		RAID0, RAID1, RAID5, RAID6, UNKNOWN
	}

	/**
	 * @return the directory of provider.properties, ending with a separator
	 */
	public static String getConfigDirectory()
	{
		return getServerSubDirectory("config");
	}

	/**
	 * @return the directory of the provider's data files, ending with a separator
	 */
	public static String getDatDirectory()
	{
		return getServerSubDirectory("data");
	}

	/**
	 * @return the text of StatusDescriptions for an OperationalStatus value
	 */
	public static String getOpStatusDescription(OP_STATUS_INDEX idx)
	{
		return idx.description;
	}

	private static String getServerSubDirectory(String name)
	{
		String base = JServerProperties.getPropertiesDirectory();
		return new File(null == base ? "." : base, name).getPath() + File.separator;
	}
}
