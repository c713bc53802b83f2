package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLdevInfo;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * An LDEV of an array with the attributes the volume provider reports, as the array gave them.
 * The LDEVs of each array are cached (class DeviceNumber[]) under the keys of their address, their
 * CU, their pool and their parity group; {@link #cache} fills the cache from the array, and the
 * LDEV branch checker keeps it in step. The lookups cache an array's LDEVs on first use when they
 * are not cached yet.
 */
public class DeviceNumber extends BaseDeviceNumber {

    private static final long serialVersionUID = 1L;

    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

    /** The cache type; also the lock around changes of the cached LDEVs. */
    private static final Class<DeviceNumber[]> clz = DeviceNumber[].class;

    /** The array's emulation type code of OPEN-V, the open-systems emulation. */
    static final int EMULATION_OPEN_V = 625;

    private static final long BLOCK_SIZE = 512;

    private static final UnsignedInteger16 USAGE_UNRESTRICTED = new UnsignedInteger16(2);

    private static final UnsignedInteger16 USAGE_RESERVED_FOR_SYSTEM = new UnsignedInteger16(3);

    private static final UnsignedInteger16 USAGE_POOL_CONTRIBUTOR = new UnsignedInteger16(14);

    private final String emulationName;

    private final long numOfBlocks;

    private final long usedBlocks;

    private final String parityGroup;

    private final short thinPoolID;

    private final String poolType;

    private final String raidLevel;

    private final boolean poolVolume;

    private final boolean commandDevice;

    private final boolean compressed;

    private final short firstLUNPort;

    private final int ssid;

    private final String status;

    /**
     * @param serialNumber the array's serial number
     * @param info the LDEV's attributes as the array reports them
     */
    public DeviceNumber(String serialNumber, Robj_interface_RJiLdevInfo info) throws RemoteException, GetRmiException {
        super(serialNumber, info.getRobjLdevIndex().getSLDKC(), info.getRobjLdevIndex().getSLDEV(), info.getRobjLdevIndex().getSCU(),
                "OPEN-V".equals(info.getVEmulation()) ? EMULATION_OPEN_V : 0);
        emulationName = info.getVEmulation();
        numOfBlocks = info.getLBlocks();
        usedBlocks = info.getLUsedBlocks();
        parityGroup = info.getVParityGroup();
        thinPoolID = info.getSPoolID();
        poolType = info.getVPoolType();
        raidLevel = info.getVRaidLevel();
        poolVolume = info.isPoolVolume();
        commandDevice = info.isCommandDevice();
        compressed = info.isCompressed();
        firstLUNPort = info.getSFirstLunPort();
        ssid = info.getISsid();
        status = info.getVStatus();
    }

    private static String ldevKey(short ldkc, short cu, short ldev) {
        return CacheLib.getDKCString(ldkc) + CacheLib.getCUString(cu) + CacheLib.getLDEVIndexLDEVString(ldev);
    }

    private static String cuKey(short ldkc, short cu) {
        return CacheLib.getDKCString(ldkc) + CacheLib.getCUString(cu);
    }

    private static String poolKey(short poolID) {
        return "POOL" + poolID;
    }

    private static String parityGroupKey(String parityGroup) {
        return "PG" + parityGroup;
    }

    private static Map<String, List<DeviceNumber>> keyed(Collection<DeviceNumber> dns) {
        Map<String, List<DeviceNumber>> map = new HashMap<String, List<DeviceNumber>>();
        for (DeviceNumber dn : dns) {
            CacheLib.addToMap(map, ldevKey(dn.getLdkc(), dn.getCu(), dn.getLdev()), dn);
            CacheLib.addToMap(map, cuKey(dn.getLdkc(), dn.getCu()), dn);
            if (dn.thinPoolID >= 0) {
                CacheLib.addToMap(map, poolKey(dn.thinPoolID), dn);
            }
            if (!dn.parityGroup.isEmpty()) {
                CacheLib.addToMap(map, parityGroupKey(dn.parityGroup), dn);
            }
        }
        return map;
    }

    /**
     * Reads the LDEVs of the given CUs from the array.
     *
     * @param ldkc the logical DKC of the CUs
     * @param cus the CUs, or null for all CUs of the array
     * @throws WBEMException CIM_ERR_FAILED if the array can not be read
     */
    public static List<DeviceNumber> read(RMIObjectCache rmiObj, short ldkc, Collection<Short> cus) throws WBEMException {
        String serialNumber = rmiObj.getSerialNumber();
        try {
            Robj_interface_RJiCUIndex[] idx;
            if (null == cus) {
                idx = rmiObj.getCUIndex(rmiObj.getLDKCIndex());
            } else {
                idx = new Robj_interface_RJiCUIndex[cus.size()];
                int i = 0;
                for (short cu : cus) {
                    idx[i] = (Robj_interface_RJiCUIndex) rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
                    idx[i].setSLDKC(ldkc);
                    idx[i++].setSCU(cu);
                }
            }
            Robj_interface_RJiLdevInfo[] infos = rmiObj.getLdevInfo(idx);
            List<DeviceNumber> ret = new ArrayList<DeviceNumber>(infos.length);
            for (Robj_interface_RJiLdevInfo info : infos) {
                ret.add(new DeviceNumber(serialNumber, info));
            }
            return ret;
        } catch (RemoteException | SANRmiException | GetRmiException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not read the LDEVs of array " + serialNumber + ": " + e, null, e);
        }
    }

    /**
     * Caches the array's LDEVs and their virtual identities (VirtualLDEV), which the volumes'
     * instances combine, unless they are cached already.
     *
     * @throws WBEMException if the array can not be read
     */
    public static void cache(RMIObjectMapping device) throws WBEMException {
        RMIObjectCache rmiObj = device.getRMIObject();
        synchronized (clz) {
            if (!rmiObj.smisGetHitachiCacheIF().isCached(clz)) {
                List<DeviceNumber> dns = read(rmiObj, (short) 0, null);
                CacheLib.addDataToCache(keyed(dns), dns, clz, device.getSerialNumber());
                mLogger.log(Level.INFO, "Cached {0} LDEVs of {1}", new Object[] { dns.size(), device });
            }
        }
        try {
            VirtualLDEV.cache(device);
        } catch (RemoteException | GetRmiException | SANRmiException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not cache the virtual LDEVs of " + device, null, e);
        }
    }

    /**
     * Replaces cached LDEVs of an array: takes out remove (the cached objects themselves) and puts
     * in add.
     */
    public static void replaceInCache(String serialNumber, Collection<DeviceNumber> remove, Collection<DeviceNumber> add)
            throws WBEMException {
        synchronized (clz) {
            if (!remove.isEmpty()) {
                CacheLib.removeDataFromCache(keyed(remove), remove.toArray(new DeviceNumber[remove.size()]), clz, serialNumber);
            }
            CacheLib.addDataToCache(keyed(add), new ArrayList<DeviceNumber>(add), clz, serialNumber);
        }
    }

    /** True once the array's LDEVs are cached. */
    public static boolean isCached(RMIObjectCache rmiObj) {
        return rmiObj.smisGetHitachiCacheIF().isCached(clz);
    }

    /**
     * The cached LDEVs under a key, in DN order; the array's LDEVs are cached first if they are
     * not yet.
     *
     * @param key a cache key, or null for all LDEVs
     */
    private static DeviceNumber[] getCached(RMIObjectCache rmiObj, String key) throws WBEMException {
        HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
        if (!cache.isCached(clz)) {
            mLogger.log(Level.WARNING, "LDEVs of {0} are not cached, caching them now", rmiObj);
            cache(rmiObj.getSMISMappingContainer());
        }
        DeviceNumber[] ret;
        synchronized (clz) {
            ret = cache.getCachedObject(key, clz);
        }
        if (null == ret) {
            return new DeviceNumber[0];
        }
        Arrays.sort(ret, Comparator.comparingLong(DeviceNumber::getDn));
        return ret;
    }

    /** The cached LDEVs of one CU, in DN order. */
    public static DeviceNumber[] getCachedCU(RMIObjectCache rmiObj, short ldkc, short cu) throws WBEMException {
        return getCached(rmiObj, cuKey(ldkc, cu));
    }

    public static DeviceNumber find(String dn, RMIObjectCache rmiObj) throws WBEMException {
        return find(dn, false, rmiObj);
    }

    /**
     * Finds an LDEV by its DeviceID.
     *
     * @param dn the DeviceID (decimal DN, as getDNAsString gives it)
     * @param readThrough when the cache does not have the LDEV, read it from the array (an LDEV
     *            made since the last poll); the cache itself is left to the LDEV branch checker
     * @return the LDEV, or null if there is none with that DeviceID
     */
    public static DeviceNumber find(String dn, boolean readThrough, RMIObjectCache rmiObj) throws WBEMException {
        short[] vals;
        try {
            vals = getDevIdStringValues(dn);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        if (!dn.equals(Long.toString(makeUniqueDN(vals[0], vals[1], vals[2])))) {
            return null; // not the DeviceID form of any address
        }
        DeviceNumber[] found = getCached(rmiObj, ldevKey(vals[0], vals[1], vals[2]));
        if (found.length > 0) {
            return found[0];
        }
        if (readThrough) {
            for (DeviceNumber read : read(rmiObj, vals[0], List.of(vals[1]))) {
                if (read.getLdev() == vals[2]) {
                    return read;
                }
            }
        }
        return null;
    }

    /**
     * Hands the LDEVs of a pool that are of the given kind to the callback, then ends it.
     *
     * @param details whether the callback needs the LDEVs' attributes; the cached LDEVs always
     *            carry them
     */
    public static void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, short thinPoolID, boolean details,
            VolumeTypeEnum type) throws WBEMException {
        List<DeviceNumber> ret = new ArrayList<DeviceNumber>();
        for (DeviceNumber dn : getCached(rmiObj, poolKey(thinPoolID))) {
            if (type.matches(dn)) {
                ret.add(dn);
            }
        }
        callback.returnItems(ret.toArray(new DeviceNumber[ret.size()]));
    }

    /**
     * Hands the array's LDEVs to the callback, then ends it.
     *
     * @param isObjectPath whether only paths are built from them
     * @param details whether the callback needs the LDEVs' attributes; the cached LDEVs always
     *            carry them
     * @param refInstID the DeviceID of the one LDEV wanted, or null for all
     * @param readThrough look for refInstID's LDEV on the array when the cache lacks it
     */
    public static void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean details,
            String refInstID, boolean readThrough) throws WBEMException {
        if (null == refInstID) {
            callback.returnItems(getCached(rmiObj, null));
        } else {
            DeviceNumber dn = find(refInstID, readThrough, rmiObj);
            callback.returnItems(null == dn ? new DeviceNumber[0] : new DeviceNumber[] { dn });
        }
    }

    /**
     * Hands the LDEVs of a parity group to the callback, then ends it.
     *
     * @param refInstID the DeviceID of the one LDEV wanted, or null for all
     * @param fb4 the first number of the parity group ("fb4-pg")
     * @param pg the second number, -1 for every group whose first number is fb4
     * @param cu only LDEVs of this CU, -1 for all
     */
    public static void getDNs(RMIObjectCache rmiObj, IteratorCallback<DeviceNumber> callback, boolean isObjectPath, boolean details,
            String refInstID, int fb4, int pg, int cu) throws WBEMException {
        DeviceNumber[] candidates = -1 == pg ? getCached(rmiObj, null) : getCached(rmiObj, parityGroupKey(fb4 + "-" + pg));
        List<DeviceNumber> ret = new ArrayList<DeviceNumber>();
        for (DeviceNumber dn : candidates) {
            if (dn.parityGroup.startsWith(fb4 + "-") && (-1 == cu || cu == dn.getCu())
                    && (null == refInstID || refInstID.equals(dn.getDNAsString()))) {
                ret.add(dn);
            }
        }
        callback.returnItems(ret.toArray(new DeviceNumber[ret.size()]));
    }

    /** The LDEV ID as shown to users, LDKC:CU:LDEV in hex, e.g. "00:01:2F". */
    public String getLDEVIDString() {
        return String.format("%02X:%02X:%02X", getLdkc(), getCu(), getLdev());
    }

    public String getEmulationName() {
        return emulationName;
    }

    /** True for an open-systems (OPEN-*) LDEV. */
    public boolean isOpenVolume() {
        return emulationName.startsWith("OPEN");
    }

    /** 0 for an open-systems LDEV, 1 for a mainframe LDEV (named by CU and DeviceID). */
    public int getVolumeFlag() {
        return isOpenVolume() ? 0 : 1;
    }

    public UnsignedInteger64 getBlockSize() {
        return new UnsignedInteger64(BLOCK_SIZE);
    }

    public UnsignedInteger64 getNumOfBlocks() {
        return new UnsignedInteger64(numOfBlocks);
    }

    /** Bytes in use: the whole LDEV, or for a pool's LDEV the space allocated in the pool. */
    public long getSpaceConsumed() {
        return usedBlocks * BLOCK_SIZE;
    }

    /** The parity group ("1-1"), "" for an LDEV of a pool. */
    public String getParityGroup() {
        return parityGroup;
    }

    /** The pool the LDEV's space comes from, -1 if none. */
    public short getThinPoolID() {
        return thinPoolID;
    }

    /** True for a thin provisioned LDEV (its space comes from a DP pool). */
    public boolean isAOUVol() {
        return thinPoolID >= 0 && "DP".equals(poolType);
    }

    /** True for a snapshot LDEV (its space comes from a snapshot pool). */
    public boolean isQSVVol() {
        return thinPoolID >= 0 && "SNAPSHOT".equals(poolType);
    }

    /** The RAID level of the parity group holding the data, e.g. "RAID5(3D+1P)"; "" if unknown. */
    public String getRaidLevel() {
        return raidLevel;
    }

    public boolean isBLUPathCmdDev() {
        return commandDevice;
    }

    /** The number of the first port with a LUN path to the LDEV, -1 if none. */
    public short getFirstLUNPort() {
        return firstLUNPort;
    }

    public int getSsid() {
        return ssid;
    }

    /** @param rmiObj the array; compression is read with the LDEV's other attributes */
    public Boolean isCompressed(RMIObjectCache rmiObj) {
        return Boolean.valueOf(compressed);
    }

    /** Usage: 14 for a pool volume, 3 for a command device, else 2 (unrestricted). */
    public UnsignedInteger16 getUsageValue() {
        return poolVolume ? USAGE_POOL_CONTRIBUTOR : commandDevice ? USAGE_RESERVED_FOR_SYSTEM : USAGE_UNRESTRICTED;
    }

    /**
     * What the LDEV's extent is made of: 1 carved from a parity group, 2 space from a pool.
     *
     * @param unused ignored
     */
    public UnsignedInteger16 getConsistsOf(Object unused) {
        return new UnsignedInteger16(thinPoolID >= 0 ? 2 : 1);
    }

    /** DataOrganization: 2 (fixed block) for an open-systems LDEV, 4 (count key data) otherwise. */
    public UnsignedInteger16 getDataOrganization() {
        return new UnsignedInteger16(isOpenVolume() ? 2 : 4);
    }

    /** HealthState: 5 (OK) for a normal LDEV, 20 (major failure) for a blocked one. */
    public UnsignedInteger16 getHealthState() {
        return new UnsignedInteger16("NORMAL".equals(status) ? 5 : 20);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        DeviceNumber o = (DeviceNumber) obj;
        return numOfBlocks == o.numOfBlocks && usedBlocks == o.usedBlocks && thinPoolID == o.thinPoolID && poolVolume == o.poolVolume
                && commandDevice == o.commandDevice && compressed == o.compressed && firstLUNPort == o.firstLUNPort && ssid == o.ssid
                && Objects.equals(emulationName, o.emulationName) && Objects.equals(parityGroup, o.parityGroup)
                && Objects.equals(poolType, o.poolType) && Objects.equals(raidLevel, o.raidLevel) && Objects.equals(status, o.status);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(emulationName, numOfBlocks, usedBlocks, parityGroup, thinPoolID, status);
    }
}
