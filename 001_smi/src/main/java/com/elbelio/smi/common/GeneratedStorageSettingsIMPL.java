package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLInfo;
import lanvivan.serverux.data.SANRmiException;

/**
 * The generated storage setting of a thin pool: the values that volumes made in the pool get (CU
 * image, SSID, emulation, initial reserve, delta reservation) and the layout of the pool's data
 * (stripe length, parity layout, stripe depth). A device has one setting per thin (DP) pool, built
 * from the array the first time the device's settings are asked for and kept in memory; clients
 * may change the values within the rules of {@link #checkGeneratedSettings()} or delete settings.
 * The generated values come from the pool's first volume (CU image, SSID, emulation) and from the
 * RAID level of the parity group holding the pool's data (stripe length = drives of the group,
 * rotated parity for RAID5 and RAID6).
 * <p>
 * A setting is addressed like an array group, as "chassis-group" of its storage system: the
 * chassis is the controller chassis (0) that holds the pools, the group is the pool id, so the
 * InstanceID of pool 1 of HITACHI.410001 is "HITACHI.410001.0-1".
 */
public class GeneratedStorageSettingsIMPL implements Cloneable {

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    /** The controller chassis that the pools belong to. */
    private static final int DKC_CHASSIS = 0;

    /** Bytes striped onto one drive before the next (the array's stripe depth). */
    private static final long STRIPE_DEPTH = 512 * 1024;

    private static final long BLOCK_SIZE = 512;

    /** Drive counts of a RAID level text, "RAID5(3D+1P)": data drives, parity or mirror drives. */
    private static final Pattern RAID_DRIVES = Pattern.compile("(\\d+)D\\+(\\d+)[DP]");

    /** The settable properties (CIM names) and the Java type of their values. */
    private static final Map<String, Class<?>> TYPES = new TreeMap<String, Class<?>>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (String name : new String[] { "CUImage", "SubsystemID", "EmulatedDevice" }) {
            TYPES.put(name, String.class);
        }
        for (String name : new String[] { "ThinProvisionedInitialReserve", "UserDataStripeDepth" }) {
            TYPES.put(name, UnsignedInteger64.class);
        }
        for (String name : new String[] { "DeltaReservationMin", "DeltaReservationGoal", "DeltaReservationMax" }) {
            TYPES.put(name, UnsignedInteger8.class);
        }
        for (String name : new String[] { "ExtentStripeLengthMin", "ExtentStripeLength", "ExtentStripeLengthMax", "ParityLayout" }) {
            TYPES.put(name, UnsignedInteger16.class);
        }
    }

    /** The settings of each device (serial number), by InstanceID. */
    private static final Map<String, Map<String, GeneratedStorageSettingsIMPL>> settings = new HashMap<String, Map<String, GeneratedStorageSettingsIMPL>>();

    private final String serialNumber;

    private final String instanceID;

    private final int arrayGroup;

    private final int seqNumber;

    /** The values by CIM property name (names match case-insensitively). */
    private TreeMap<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Makes the setting of a thin pool from the pool's first volume.
     *
     * @param seqNumber the position of the setting among the device's settings, from 1
     * @param dn the pool's first volume, or null if the pool has none
     */
    GeneratedStorageSettingsIMPL(String serialNumber, String systemName, short poolID, int seqNumber, DeviceNumber dn) {
        this.serialNumber = serialNumber;
        this.arrayGroup = poolID;
        this.seqNumber = seqNumber;
        this.instanceID = systemName + "." + DKC_CHASSIS + "-" + arrayGroup;
        String raidLevel = null == dn ? "" : dn.getRaidLevel();
        Matcher m = RAID_DRIVES.matcher(raidLevel);
        UnsignedInteger16 stripeLength = new UnsignedInteger16(m.find() ? Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) : 1);
        ProviderConstants.RAID_Level level = ProviderLibs.getRaidLevelFromString(raidLevel);
        values.put("CUImage", null == dn ? "00" : ProviderLibs.getCUImage(dn));
        values.put("SubsystemID", null == dn ? "0000" : ProviderLibs.getSubSystemIDString(dn));
        values.put("EmulatedDevice", null == dn ? "OPEN-V" : ProviderLibs.getEmulatedDevice(dn));
        values.put("ThinProvisionedInitialReserve", new UnsignedInteger64(0));
        values.put("DeltaReservationMin", new UnsignedInteger8((short) 0));
        values.put("DeltaReservationGoal", new UnsignedInteger8((short) 0));
        values.put("DeltaReservationMax", new UnsignedInteger8((short) 100));
        values.put("ExtentStripeLengthMin", stripeLength);
        values.put("ExtentStripeLength", stripeLength);
        values.put("ExtentStripeLengthMax", stripeLength);
        // rotated parity for the parity RAID levels, no parity otherwise
        values.put("ParityLayout", ProviderConstants.RAID_Level.RAID5 == level || ProviderConstants.RAID_Level.RAID6 == level
                ? ProviderConstants.UINT16_TWO : null);
        values.put("UserDataStripeDepth", new UnsignedInteger64(STRIPE_DEPTH));
    }

    /**
     * The settings of a device, built from the array's thin pools on first use.
     *
     * @throws WBEMException CIM_ERR_NOT_FOUND if the device is not managed, CIM_ERR_FAILED if the
     *             array can not be read
     */
    private static Map<String, GeneratedStorageSettingsIMPL> settingsOf(String serialNumber) throws WBEMException {
        synchronized (settings) {
            Map<String, GeneratedStorageSettingsIMPL> ret = settings.get(serialNumber);
            if (null == ret) {
                RMIObjectMapping device = RMIObjectMapping.getManagedDevice(serialNumber);
                RMIObjectCache rmiObj = device.getRMIObject();
                Robj_interface_POOLInfo[] pools;
                try {
                    pools = rmiObj.getPoolInfo();
                } catch (RemoteException | SANRmiException e) {
                    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not read the pools of " + rmiObj + ": " + e, null, e);
                }
                ret = new LinkedHashMap<String, GeneratedStorageSettingsIMPL>();
                for (Robj_interface_POOLInfo pool : pools) {
                    if (ThinPool.ThinPoolType.AOU == ThinPool.ThinPoolType.of(pool.getVPoolType())) {
                        CommonClassAsList<DeviceNumber> vols = new CommonClassAsList<DeviceNumber>();
                        DeviceNumber.getDNs(rmiObj, vols, pool.getSPoolID(), true, VolumeTypeEnum.AOUVOL_OR_QSVVOL);
                        GeneratedStorageSettingsIMPL s = new GeneratedStorageSettingsIMPL(serialNumber, device.getStorageSystemName(),
                                pool.getSPoolID(), ret.size() + 1, vols.getReturnValue().peekFirst());
                        ret.put(s.instanceID, s);
                    }
                }
                mLogger.log(Level.INFO, "Generated {0} thin pool settings for {1}", new Object[] { ret.size(), serialNumber });
                settings.put(serialNumber, ret);
            }
            return ret;
        }
    }

    /**
     * @return the device's thin pool settings, as they are now
     * @throws WBEMException if the settings can not be built (see settingsOf)
     */
    public static Iterable<GeneratedStorageSettingsIMPL> getGeneratedThinStorageSettings(String serialNumber) throws WBEMException {
        synchronized (settings) {
            return new ArrayList<GeneratedStorageSettingsIMPL>(settingsOf(serialNumber).values());
        }
    }

    /**
     * Removes a setting.
     *
     * @return the removed setting, or null if no device has a setting with that InstanceID
     */
    public static Object removeGenSettings(String instanceID) {
        synchronized (settings) {
            for (Map<String, GeneratedStorageSettingsIMPL> device : settings.values()) {
                GeneratedStorageSettingsIMPL removed = device.remove(instanceID);
                if (null != removed) {
                    mLogger.log(Level.INFO, "Generated setting {0} removed", instanceID);
                    return removed;
                }
            }
            return null;
        }
    }

    /**
     * Stores this setting as the device's setting of its InstanceID, replacing the one there or
     * adding it when there is none.
     */
    public void modifyOrCreateSetting() throws WBEMException {
        synchronized (settings) {
            settingsOf(serialNumber).put(instanceID, this);
        }
        mLogger.log(Level.INFO, "Generated setting {0} set to {1}", new Object[] { instanceID, values });
    }

    /**
     * Takes the value of a settable property; the other properties of the class are fixed and are
     * ignored. A value of the wrong type is kept, and fails {@link #checkGeneratedSettings()}.
     *
     * @param prop the property, or null (ignored)
     */
    public void setValue(CIMProperty<?> prop) {
        if (null != prop && TYPES.containsKey(prop.getName())) {
            values.put(prop.getName(), prop.getValue());
        }
    }

    private long num(String name) {
        return ((Number) values.get(name)).longValue();
    }

    /**
     * Checks the value rules: every value is there and of its type (ParityLayout may be null);
     * CUImage is 2 and SubsystemID 4 hex digits; EmulatedDevice is an open-systems emulation
     * ("OPEN-..."); DeltaReservationMin &lt;= Goal &lt;= Max &lt;= 100 (percent);
     * 1 &lt;= ExtentStripeLengthMin &lt;= ExtentStripeLength &lt;= ExtentStripeLengthMax; ParityLayout
     * 1 (non-rotated) or 2 (rotated); ThinProvisionedInitialReserve whole blocks; UserDataStripeDepth
     * whole blocks, more than none.
     *
     * @return true if the setting keeps all the rules
     */
    public boolean checkGeneratedSettings() {
        for (Map.Entry<String, Class<?>> e : TYPES.entrySet()) {
            Object v = values.get(e.getKey());
            if (null == v ? !"ParityLayout".equals(e.getKey()) : !e.getValue().isInstance(v)) {
                mLogger.log(Level.INFO, "Generated setting {0}: {1} may not be {2}", new Object[] { instanceID, e.getKey(), v });
                return false;
            }
        }
        Object parity = values.get("ParityLayout");
        boolean ok = ((String) values.get("CUImage")).matches("[0-9A-Fa-f]{2}") && ((String) values.get("SubsystemID")).matches("[0-9A-Fa-f]{4}")
                && ((String) values.get("EmulatedDevice")).matches("OPEN-\\S+")
                && num("DeltaReservationMin") <= num("DeltaReservationGoal") && num("DeltaReservationGoal") <= num("DeltaReservationMax")
                && num("DeltaReservationMax") <= 100
                && 1 <= num("ExtentStripeLengthMin") && num("ExtentStripeLengthMin") <= num("ExtentStripeLength")
                && num("ExtentStripeLength") <= num("ExtentStripeLengthMax")
                && (null == parity || 1 == num("ParityLayout") || 2 == num("ParityLayout"))
                && 0 == num("ThinProvisionedInitialReserve") % BLOCK_SIZE
                && 0 < num("UserDataStripeDepth") && 0 == num("UserDataStripeDepth") % BLOCK_SIZE;
        if (!ok) {
            mLogger.log(Level.INFO, "Generated setting {0} breaks the value rules: {1}", new Object[] { instanceID, values });
        }
        return ok;
    }

    /**
     * @return a copy whose values can be changed without changing this setting
     */
    @Override
    @SuppressWarnings("unchecked")
    public GeneratedStorageSettingsIMPL clone() {
        try {
            GeneratedStorageSettingsIMPL ret = (GeneratedStorageSettingsIMPL) super.clone();
            ret.values = (TreeMap<String, Object>) values.clone();
            return ret;
        } catch (CloneNotSupportedException e) {
            mLogger.log(Level.SEVERE, "Unable to copy " + instanceID, e);
            return null;
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public int getChassis() {
        return DKC_CHASSIS;
    }

    /** The pool id. */
    public int getArrayGroup() {
        return arrayGroup;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public Object getGenCUImage() {
        return values.get("CUImage");
    }

    public Object getGenSubsystemID() {
        return values.get("SubsystemID");
    }

    public Object getGenEmulatedDevice() {
        return values.get("EmulatedDevice");
    }

    public Object getGenThinProvisionedInitialReserved() {
        return values.get("ThinProvisionedInitialReserve");
    }

    public Object getGenDeltaReservation() {
        return values.get("DeltaReservationGoal");
    }

    public Object getGenDeltaReservationMax() {
        return values.get("DeltaReservationMax");
    }

    public Object getGenDeltaReservationMin() {
        return values.get("DeltaReservationMin");
    }

    public Object getExtentStripLength() {
        return values.get("ExtentStripeLength");
    }

    public Object getExtentStripLengthMax() {
        return values.get("ExtentStripeLengthMax");
    }

    public Object getExtentStripLengthMin() {
        return values.get("ExtentStripeLengthMin");
    }

    public Object getParityLayout() {
        return values.get("ParityLayout");
    }

    public Object getUserDataStrip() {
        return values.get("UserDataStripeDepth");
    }
}
