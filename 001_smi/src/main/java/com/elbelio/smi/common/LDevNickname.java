package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * The nickname of an LDEV. The nicknames of an array are cached (class LDevNickname[]) by the
 * LDEV's DeviceID, on first use.
 */
public class LDevNickname extends AbstractBaseCommonObject {

    private static final long serialVersionUID = 1L;

    private static final Class<LDevNickname[]> clz = LDevNickname[].class;

    private final String deviceNumber;

    private final String nickname;

    LDevNickname(String serialNumber, String deviceNumber, String nickname) {
        super(serialNumber);
        this.deviceNumber = deviceNumber;
        this.nickname = nickname;
    }

    private static String key(String deviceNumber) {
        return "DN" + deviceNumber;
    }

    /** Reads the nicknames of an array. */
    private static List<LDevNickname> read(String serialNumber) throws WBEMException {
        return CacheSync.read(serialNumber, "the LDEV nicknames", RMIObjectCache::getLdevNicknames,
                n -> new LDevNickname(serialNumber, Long.toString(PairInfo.dn(n.getRobjLdevIndex())), n.getVNickname()));
    }

    /** Caches the nicknames of an array unless they are cached already. */
    public static void cache(RMIObjectMapping device) throws WBEMException {
        CacheSync.cache(device, clz, LDevNickname::read, n -> key(n.deviceNumber));
    }

    /**
     * @return the nickname of the LDEV, or null if it has none
     * @throws WBEMException CIM_ERR_NOT_FOUND if the LDEV's array is not managed, CIM_ERR_FAILED
     *             if the nicknames can not be read
     */
    public static LDevNickname find(DeviceNumber dn) throws WBEMException {
        RMIObjectMapping device = RMIObjectMapping.getManagedDevice(dn.getSerialNumber());
        cache(device);
        LDevNickname[] found = device.getRMIObject().smisGetHitachiCacheIF().getCachedObject(key(dn.getDNAsString()), clz);
        return null == found || 0 == found.length ? null : found[0];
    }

    /**
     * Sets the LDEV's nickname on the array and in the cache, and tells the LDEVNICKNAME listeners:
     * a changed nickname as modified (handing over the nickname before the change), a first one as
     * added, a removed one as deleted.
     *
     * @param nickname the new nickname; "" removes it
     * @throws WBEMException CIM_ERR_FAILED if the array refuses the nickname or can not be reached
     */
    public static void setNickname(DeviceNumber dn, String nickname) throws WBEMException {
        String serialNumber = dn.getSerialNumber();
        RMIObjectCache rmiObj = CacheSync.getRMIObject(serialNumber);
        synchronized (LDevNickname.class) {
            LDevNickname old = find(dn);
            try {
                rmiObj.setLdevNickname(ProviderLibs.getRJiLDEVIndex(rmiObj, dn), nickname);
            } catch (RemoteException | SANRmiException e) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not set the nickname of LDEV " + dn.getLDEVIDString() + " to '"
                        + nickname + "': " + e, null, e);
            }
            LDevNickname now = nickname.isEmpty() ? null : new LDevNickname(serialNumber, dn.getDNAsString(), nickname);
            List<LDevNickname> remove = null == old ? Collections.<LDevNickname>emptyList() : Collections.singletonList(old);
            List<LDevNickname> add = null == now ? Collections.<LDevNickname>emptyList() : Collections.singletonList(now);
            CacheSync.replace(serialNumber, clz, remove, add, n -> key(n.deviceNumber));
            if (null != old && null != now) {
                CacheUpdater.doCallback(serialNumber, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEVNICKNAME, new LDevNickname[] { old });
            } else if (null != now) {
                CacheUpdater.doCallback(serialNumber, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEVNICKNAME, new LDevNickname[] { now });
            } else if (null != old) {
                CacheUpdater.doCallback(serialNumber, CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEVNICKNAME, new LDevNickname[] { old });
            }
        }
    }

    /**
     * Reads the nicknames of an array, replaces the cached ones and reports the differences. A
     * nickname is identified by its LDEV; a changed one is reported as it was before the change
     * (the listeners take the previous Label from it), the new one is in the cache. If no
     * nicknames were cached yet, they are cached now and nothing is reported.
     *
     * @param added receives the nicknames of LDEVs that had none
     * @param removed receives the nicknames that are gone
     * @param modified receives the changed nicknames, before the change
     * @throws WBEMException if the array cannot be read
     */
    public static void modifyCachedNickename(LinkedList<LDevNickname> added, LinkedList<LDevNickname> removed,
            LinkedList<LDevNickname> modified, String serialNumber) throws WBEMException {
        synchronized (LDevNickname.class) {
            CacheSync.update(serialNumber, clz, read(serialNumber), null, LDevNickname::getDeviceNumber,
                    n -> key(n.deviceNumber), added, modified, removed);
        }
    }

    /** The DeviceID of the LDEV. */
    public String getDeviceNumber() {
        return deviceNumber;
    }

    public String getNickname() {
        return nickname;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && deviceNumber.equals(((LDevNickname) obj).deviceNumber) && nickname.equals(((LDevNickname) obj).nickname);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSerialNumber(), deviceNumber, nickname);
    }

    @Override
    public String toString() {
        return "LDevNickname [" + getSerialNumber() + ":" + deviceNumber + "=" + nickname + "]";
    }
}
