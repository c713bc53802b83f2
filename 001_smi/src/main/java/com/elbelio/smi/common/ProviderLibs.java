package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.serverux.data.SANRmiException;

/**
 * Helpers shared by the provider's classes.
 */
public class ProviderLibs
{
	private static final Logger providerLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/** NameFormat / NameNamespace values (CIM_StorageVolume): Other, T10 vendor id, VPD page 83 type 1. */
	private static final UnsignedInteger16 NAME_OTHER = new UnsignedInteger16(1);

	private static final UnsignedInteger16 NAME_FORMAT_T10VID = new UnsignedInteger16(11);

	private static final UnsignedInteger16 NAME_NAMESPACE_VPD83TYPE1 = new UnsignedInteger16(4);

	private static final Pattern RAID_PREFIX = Pattern.compile("RAID\\d+");

	/**
	 * @return the server's interop namespace
	 */
	public static String getInteropNamespace()
	{
		return JServerProperties.getInteropNamespace();
	}

	/**
	 * Enumerates the instances of op's class through the CIMOM and adds them to iter, which is
	 * marked done afterwards (also when the enumeration fails).
	 *
	 * @param op the class (and namespace) to enumerate
	 * @param iter receives the instances
	 * @param handle the CIMOM
	 * @throws WBEMException if there is no CIMOM handle or the enumeration fails
	 */
	public static void enumerateCIMOMInstances(CIMObjectPath op, CloseableAddableIterator<CIMInstance> iter,
			ProviderHandle handle) throws WBEMException
	{
		try
		{
			if (null == handle)
			{
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No handle to the CIMOM");
			}
			CloseableIterator<CIMInstance> instances = handle.enumerateInstances(op, null);
			try
			{
				while (instances.hasNext())
				{
					iter.add(instances.next());
				}
			}
			finally
			{
				instances.close();
			}
		}
		finally
		{
			iter.done();
		}
	}

	/**
	 * @return the server's implementation namespace, where the provider's classes live
	 */
	public static String getImplementationNamespace()
	{
		return JServerProperties.getImplementationNamespace();
	}

	/**
	 * Keeps at most the last len characters of s; for example ("000012345", 5) gives "12345".
	 */
	public static String trimFromLeft(String s, int len)
	{
		return s.length() > len ? s.substring(s.length() - len) : s;
	}

	/**
	 * @return CU and LDEV as one number, CU * 256 + LDEV
	 */
	public static int encodeCULDEVNumber(short cu, short ldev)
	{
		return ((cu & 0xFF) << 8) | (ldev & 0xFF);
	}

	/**
	 * Adds the key properties of a path to a property list.
	 */
	public static void addKeysToProperties(CIMProperty<?>[] keys, ArrayList<CIMProperty<?>> props)
	{
		Collections.addAll(props, keys);
	}

	/**
	 * Checks the objects handed to a provider's generateInstance / generateObjectPath: there must
	 * be at least one per expected class, each of that class.
	 *
	 * @param className the CIM class being generated, for the message
	 * @throws WBEMException CIM_ERR_INVALID_PARAMETER if an object is missing or of another class
	 */
	public static void validateVARArgs(Class<?>[] classes, Object[] args, String className) throws WBEMException
	{
		if (null == args || args.length < classes.length)
		{
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, className + " needs " + classes.length + " object(s), got "
					+ (null == args ? 0 : args.length));
		}
		for (int i = 0; i < classes.length; i++)
		{
			if (!classes[i].isInstance(args[i]))
			{
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, className + " needs a " + classes[i].getSimpleName()
						+ " as object " + i + ", got " + (null == args[i] ? null : args[i].getClass().getName()));
			}
		}
	}

	/**
	 * Tells whether a key value names the device: its storage system name, or (an InstanceID) the
	 * system name followed by "." and an id within the system. Case is ignored.
	 */
	private static boolean names(RMIObjectMapping device, Object value) throws WBEMException
	{
		String systemName = device.getStorageSystemName();
		return value instanceof String && (systemName.equalsIgnoreCase((String) value)
				|| ((String) value).toLowerCase().startsWith(systemName.toLowerCase() + "."));
	}

	/**
	 * The managed devices a request is about: those named by the path's keyName key or by the
	 * keyName value of an association call's expected values; all devices when neither names any.
	 */
	public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op, String keyName, Hashtable<String, Object> expectedValues)
	{
		return getManagedDevices(op, keyName, expectedValues, new String[] { keyName });
	}

	/**
	 * The managed devices a request is about: those named by the path's keyName key, or by any of
	 * the keyNames values of an association call's expected values; all devices when neither
	 * names any.
	 *
	 * @param keyName the key of op that names the device (SystemName, InstanceID)
	 * @param expectedValues the expected values of an association call, or null
	 * @param keyNames the expected values that name the device
	 */
	public static List<RMIObjectMapping> getManagedDevices(CIMObjectPath op, String keyName, Hashtable<String, Object> expectedValues,
			String[] keyNames)
	{
		List<Object> values = new ArrayList<Object>();
		Object opValue = null == op ? null : op.getKeyValue(keyName);
		if (null != opValue)
		{
			values.add(opValue);
		}
		if (null != expectedValues)
		{
			for (String name : keyNames)
			{
				if (null != expectedValues.get(name))
				{
					values.add(expectedValues.get(name));
				}
			}
		}
		List<RMIObjectMapping> ret = new ArrayList<RMIObjectMapping>();
		for (RMIObjectMapping device : RMIObjectMapping.getAllRMIObjectMappings())
		{
			try
			{
				boolean wanted = values.isEmpty();
				for (Object value : values)
				{
					wanted |= names(device, value);
				}
				if (wanted)
				{
					ret.add(device);
				}
			}
			catch (WBEMException e)
			{
				providerLogger.log(Level.SEVERE, "Unable to get the system name of " + device, e);
			}
		}
		return ret;
	}

	/**
	 * @return a new index of the LDEV dn, to name it in a request to the array
	 */
	public static Robj_interface_RJiLDEVIndex getRJiLDEVIndex(RMIObjectCache rmiObj, DeviceNumber dn) throws RemoteException, SANRmiException
	{
		Robj_interface_RJiLDEVIndex ret = (Robj_interface_RJiLDEVIndex) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
		ret.setSLDKC(dn.getLdkc());
		ret.setSCU(dn.getCu());
		ret.setSLDEV(dn.getLdev());
		return ret;
	}

	/**
	 * The managed device a path is about: the one its keyName key names.
	 *
	 * @throws WBEMException CIM_ERR_NOT_FOUND if no managed device is named
	 */
	public static RMIObjectMapping getManagedDeviceFromObjectPath(CIMObjectPath op, String keyName) throws WBEMException
	{
		Object value = op.getKeyValue(keyName);
		for (RMIObjectMapping device : RMIObjectMapping.getAllRMIObjectMappings())
		{
			if (names(device, value))
			{
				return device;
			}
		}
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No managed device for " + op);
	}

	/**
	 * Splits the InstanceID of an array group's storage pool, "&lt;system name&gt;.&lt;chassis&gt;-&lt;group&gt;",
	 * into {chassis, array group}.
	 *
	 * @throws NumberFormatException if the id does not end in two numbers joined by '-'
	 */
	public static Integer[] getStoragePoolChassisAndArrayGroup(String instanceID)
	{
		String group = instanceID.substring(instanceID.lastIndexOf('.') + 1);
		int dash = group.indexOf('-');
		if (dash < 0)
		{
			throw new NumberFormatException("No array group in " + instanceID);
		}
		return new Integer[] { Integer.valueOf(group.substring(0, dash)), Integer.valueOf(group.substring(dash + 1)) };
	}

	/**
	 * Splits the InstanceID of a generated storage setting, "&lt;system name&gt;.&lt;chassis&gt;-&lt;group&gt;"
	 * (the form of an array group's), into {chassis, array group}.
	 *
	 * @throws NumberFormatException if the id does not end in two numbers joined by '-'
	 */
	public static Integer[] getInstanceIDInts(String instanceID)
	{
		return getStoragePoolChassisAndArrayGroup(instanceID);
	}

	/**
	 * @return the RAID level at the start of a RAID level text such as "RAID5(3D+1P)"; UNKNOWN for
	 *         null or any other text
	 */
	public static ProviderConstants.RAID_Level getRaidLevelFromString(String raidLevel)
	{
		Matcher m = RAID_PREFIX.matcher(null == raidLevel ? "" : raidLevel.trim().toUpperCase());
		if (m.lookingAt())
		{
			for (ProviderConstants.RAID_Level level : ProviderConstants.RAID_Level.values())
			{
				if (level.name().equals(m.group()))
				{
					return level;
				}
			}
		}
		return ProviderConstants.RAID_Level.UNKNOWN;
	}

	/**
	 * DataRedundancy: the number of complete copies of the data; 2 for mirroring (RAID1), else 1.
	 */
	public static int getDataRedudancy(String raidLevel)
	{
		return ProviderConstants.RAID_Level.RAID1 == getRaidLevelFromString(raidLevel) ? 2 : 1;
	}

	/**
	 * PackageRedundancy: the number of drives that can fail without loss of data; 0 for RAID0 and
	 * unknown levels, 1 for RAID1 and RAID5, 2 for RAID6.
	 */
	public static int getPackageRedudancy(String raidLevel)
	{
		switch (getRaidLevelFromString(raidLevel))
		{
		case RAID1:
		case RAID5:
			return 1;
		case RAID6:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * NameFormat of a volume's Name: Other for a mainframe LDEV (volume flag 1, named by CU and
	 * DeviceID), else T10VID (the vendor id form).
	 */
	public static UnsignedInteger16 getNameFormat(int volumeFlag)
	{
		return 1 == volumeFlag ? NAME_OTHER : NAME_FORMAT_T10VID;
	}

	/**
	 * NameNamespace of a volume's Name: Other for a mainframe LDEV, else VPD83Type1. The same for
	 * every device.
	 */
	public static UnsignedInteger16 getNameNameSpace(RMIObjectMapping device, int volumeFlag)
	{
		return 1 == volumeFlag ? NAME_OTHER : NAME_NAMESPACE_VPD83TYPE1;
	}

	/**
	 * @return the Name format when NameFormat is Other (mainframe LDEVs), else null
	 */
	public static String getOtherNameFormat(DeviceNumber dn)
	{
		return 1 == dn.getVolumeFlag() ? "CU+DeviceID" : null;
	}

	/** The CU number, two hex digits. */
	public static String getCUImage(DeviceNumber dn)
	{
		return String.format("%02X", dn.getCu());
	}

	/** The SSID of the LDEV's CU, four hex digits. */
	public static String getSubSystemIDString(DeviceNumber dn)
	{
		return String.format("%04X", dn.getSsid());
	}

	/** The emulation type, e.g. "OPEN-V". */
	public static String getEmulatedDevice(DeviceNumber dn)
	{
		return dn.getEmulationName();
	}

	/** ExtentType: 2 for an open-systems LDEV, 3 for a mainframe LDEV. */
	public static UnsignedInteger16 getExtentType(DeviceNumber dn)
	{
		return new UnsignedInteger16(dn.isOpenVolume() ? 2 : 3);
	}

	/** What each entry of {@link #getOtherIdentifyingInfo} is. */
	public static String[] getIdentifyingDescriptions(DeviceNumber dn)
	{
		return new String[] { "Physical Name", "LDEV ID" };
	}

	/**
	 * @param vdn the volume's virtual LDEV, or null
	 * @param volName the volume's name in the physical form
	 * @return the physical name and the LDEV ID (the virtual one, with its serial number, when
	 *         the volume has a virtual LDEV)
	 */
	public static String[] getOtherIdentifyingInfo(DeviceNumber dn, VirtualLDEV vdn, String volName)
	{
		String ldevID = dn.getLDEVIDString();
		if (null != vdn)
		{
			BaseDeviceNumber v = vdn.getVirtLDEVInfo();
			ldevID = String.format("%d:%02X:%02X:%02X", vdn.getvSerialNum(), v.getLdkc(), v.getCu(), v.getLdev());
		}
		return new String[] { volName, ldevID };
	}

	/**
	 * Changes a volume's ElementName, which is the LDEV's nickname on the array. The change is
	 * made at once; no job is made, so the job association classes are not used. Nothing
	 * happens when the name is unchanged; "" removes the nickname.
	 *
	 * @param currentInst the volume as it is now
	 * @param modifiedInst the volume with the new ElementName
	 * @param principal the user asking, for the log
	 * @param host the host asked, for the log
	 * @param affectedJobElementClass association of a job to the volume it changes
	 * @param owningJobElementClass association of a job to the service that owns it
	 * @throws WBEMException CIM_ERR_INVALID_PARAMETER for a missing ElementName, CIM_ERR_FAILED if
	 *             the array refuses the name
	 */
	public static void modifyElementName(CIMInstance currentInst, CIMInstance modifiedInst, DeviceNumber dn, Object principal, String host,
			String affectedJobElementClass, String owningJobElementClass) throws WBEMException
	{
		Object name = modifiedInst.getPropertyValue("ElementName");
		if (!(name instanceof String))
		{
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "No ElementName in " + modifiedInst.getObjectPath());
		}
		if (name.equals(currentInst.getPropertyValue("ElementName")))
		{
			return;
		}
		providerLogger.log(Level.INFO, "{0} on {1}: ElementName of volume {2} set to \"{3}\"", new Object[] { principal, host, dn, name });
		LDevNickname.setNickname(dn, (String) name);
	}
}
