package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import javax.wbem.WBEMException;

/**
 * A pool of an array that volumes take their space from. The pools of an array are cached (class
 * ThinPool[]) by pool id, on first use.
 */
public class ThinPool extends AbstractBaseCommonObject {

    /** The kinds of pool. */
    public enum ThinPoolType {
        /** Thin provisioning (the array's "DP" pools). */
        AOU,
        /** Snapshot data (the array's "SNAPSHOT" pools). */
        QS;

        /** @return the kind of the array's pool type name, or null for another name */
        static ThinPoolType of(String poolType) {
            return "DP".equals(poolType) ? AOU : "SNAPSHOT".equals(poolType) ? QS : null;
        }
    }

    private static final long serialVersionUID = 1L;

    private static final Class<ThinPool[]> clz = ThinPool[].class;

    private final short poolID;

    private final ThinPoolType type;

    private final int tierControlInfo;

    ThinPool(String serialNumber, short poolID, ThinPoolType type, int tierControlInfo) {
        super(serialNumber);
        this.poolID = poolID;
        this.type = type;
        this.tierControlInfo = tierControlInfo;
    }

    private static String key(short poolID) {
        return "POOL" + poolID;
    }

    /** Reads the pools of an array. */
    private static List<ThinPool> read(String serialNumber) throws WBEMException {
        return CacheSync.read(serialNumber, "the pools", RMIObjectCache::getPoolInfo,
                p -> new ThinPool(serialNumber, p.getSPoolID(), ThinPoolType.of(p.getVPoolType()), p.getITierControl()));
    }

    /** Caches the pools of an array unless they are cached already. */
    public static void cache(RMIObjectMapping device) throws WBEMException {
        CacheSync.cache(device, clz, ThinPool::read, p -> key(p.poolID));
    }

    /**
     * @return the pool with that id and kind, or null if the array has none
     * @throws WBEMException CIM_ERR_FAILED if the pools can not be read
     */
    public static ThinPool find(RMIObjectCache rmiObj, short poolID, ThinPoolType type) throws WBEMException {
        cache(rmiObj.getSMISMappingContainer());
        ThinPool[] found = rmiObj.smisGetHitachiCacheIF().getCachedObject(key(poolID), clz);
        return null == found || 0 == found.length || found[0].type != type ? null : found[0];
    }

    /** @return the pools whose id is one of the ids, in the order of the pools */
    private static List<ThinPool> select(Collection<ThinPool> pools, Collection<Short> ids) {
        List<ThinPool> ret = new ArrayList<ThinPool>();
        for (ThinPool p : pools) {
            if (ids.contains(p.poolID)) {
                ret.add(p);
            }
        }
        return ret;
    }

    /** @return the cached pools of an array, or null if they were not cached and are cached now */
    private static List<ThinPool> cachedOrCache(String serialNumber) throws WBEMException {
        ThinPool[] cached = CacheSync.getCached(serialNumber, clz);
        if (null == cached) {
            cacheLogger.log(Level.INFO, "ThinPool was not cached for {0}, cached now", serialNumber);
            CacheSync.replace(serialNumber, clz, Collections.<ThinPool>emptyList(), read(serialNumber), p -> key(p.poolID));
            return null;
        }
        return Arrays.asList(cached);
    }

    /**
     * Adds the pools that the array added to the cache, as the array has them now.
     *
     * @param added the ids of the added pools
     * @return the added pools; none if the pools were not cached before (they are cached now)
     * @throws WBEMException CIM_ERR_FAILED if the pools can not be read
     */
    public static ThinPool[] addThinPoolsToCache(LinkedList<Short> added, String serialNumber) throws WBEMException {
        synchronized (ThinPool.class) {
            List<ThinPool> cached = cachedOrCache(serialNumber);
            if (null == cached) {
                return new ThinPool[0];
            }
            List<ThinPool> now = select(read(serialNumber), added);
            CacheSync.replace(serialNumber, clz, select(cached, added), now, p -> key(p.poolID));
            cacheLogger.log(Level.INFO, "ThinPools of {0} added to the cache: {1}", new Object[] { serialNumber, now });
            return now.toArray(new ThinPool[now.size()]);
        }
    }

    /**
     * Removes the pools that the array removed from the cache.
     *
     * @param removed the ids of the removed pools
     * @return the removed pools, as they were cached
     * @throws WBEMException CIM_ERR_FAILED if the pools were not cached and can not be read
     */
    public static ThinPool[] removeThinPoolsFromCache(LinkedList<Short> removed, String serialNumber) throws WBEMException {
        synchronized (ThinPool.class) {
            List<ThinPool> cached = cachedOrCache(serialNumber);
            if (null == cached) {
                return new ThinPool[0];
            }
            List<ThinPool> gone = select(cached, removed);
            CacheSync.replace(serialNumber, clz, gone, Collections.<ThinPool>emptyList(), p -> key(p.poolID));
            cacheLogger.log(Level.INFO, "ThinPools of {0} removed from the cache: {1}", new Object[] { serialNumber, gone });
            return gone.toArray(new ThinPool[gone.size()]);
        }
    }

    /**
     * Replaces the cached pools that the array changed with the pools as the array has them now.
     * A changed pool that is not cached counts as added, one the array no longer has as removed.
     *
     * @param modified the ids of the changed pools
     * @param added receives the pools that were not cached
     * @param removed receives the cached pools the array no longer has
     * @return the changed pools as they were before the change (the new ones are in the cache)
     * @throws WBEMException CIM_ERR_FAILED if the pools can not be read
     */
    public static ThinPool[] modifyThinPoolsInCache(LinkedList<Short> modified, ArrayList<ThinPool> added,
            ArrayList<ThinPool> removed, String serialNumber) throws WBEMException {
        synchronized (ThinPool.class) {
            List<ThinPool> cached = cachedOrCache(serialNumber);
            if (null == cached) {
                return new ThinPool[0];
            }
            List<ThinPool> before = select(cached, modified);
            List<ThinPool> now = select(read(serialNumber), modified);
            List<ThinPool> changed = new ArrayList<ThinPool>();
            for (ThinPool b : before) {
                if (select(now, Collections.singleton(b.poolID)).isEmpty()) {
                    removed.add(b);
                } else {
                    changed.add(b);
                }
            }
            for (ThinPool n : now) {
                if (select(before, Collections.singleton(n.poolID)).isEmpty()) {
                    added.add(n);
                }
            }
            CacheSync.replace(serialNumber, clz, before, now, p -> key(p.poolID));
            cacheLogger.log(Level.INFO, "ThinPools of {0} changed in the cache, now: {1}, before: {2}",
                    new Object[] { serialNumber, now, before });
            return changed.toArray(new ThinPool[changed.size()]);
        }
    }

    /** The tier control bits; 0x80 tells that tier relocation is on. */
    public int getTierControlInfo() {
        return tierControlInfo;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && poolID == ((ThinPool) obj).poolID && type == ((ThinPool) obj).type
                && tierControlInfo == ((ThinPool) obj).tierControlInfo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSerialNumber(), poolID, type, tierControlInfo);
    }

    @Override
    public String toString() {
        return "ThinPool [" + getSerialNumber() + ":" + poolID + " " + type + ", tier control 0x" + Integer.toHexString(tierControlInfo) + "]";
    }
}
