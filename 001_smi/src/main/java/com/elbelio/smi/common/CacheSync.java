package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;

import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * Helpers for the data classes that the version checkers keep in step with the array: finding the
 * array of a serial number, reading lists from it, comparing the cached objects with the ones read
 * now and replacing them in the cache.
 */
final class CacheSync
{
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

    /**
     * @return the array handle of the managed device with the serial number
     * @throws WBEMException CIM_ERR_NOT_FOUND if no such device is managed
     */
    static RMIObjectCache getRMIObject(String serialNumber) throws WBEMException
    {
        return RMIObjectMapping.getManagedDevice(serialNumber).getRMIObject();
    }

    /**
     * @return a CIM_ERR_FAILED exception for a failed read of the array
     */
    static WBEMException readFailed(String what, String serialNumber, Exception cause)
    {
        return new WBEMException(WBEMException.CIM_ERR_FAILED, "Could not read " + what
                + " of array " + serialNumber + ": " + cause, null, cause);
    }

    /** One of the array's list reads, such as {@link RMIObjectCache#getPoolInfo()}. */
    interface ArrayRead<R>
    {
        R[] read(RMIObjectCache rmiObj) throws RemoteException, SANRmiException;
    }

    /**
     * Reads a list from the array and makes one object of each item.
     *
     * @param what what is read, for the message
     * @throws WBEMException CIM_ERR_NOT_FOUND if the array is not managed, CIM_ERR_FAILED if it
     *             cannot be read
     */
    static <R, T> List<T> read(String serialNumber, String what, ArrayRead<R> read, Function<R, T> make)
            throws WBEMException
    {
        try
        {
            List<T> ret = new ArrayList<T>();
            for (R item : read.read(getRMIObject(serialNumber)))
            {
                ret.add(make.apply(item));
            }
            return ret;
        }
        catch (RemoteException | SANRmiException e)
        {
            throw readFailed(what, serialNumber, e);
        }
    }

    /**
     * @return the cached objects of the class, or null if the class is not cached yet
     */
    static <T> T[] getCached(String serialNumber, Class<T[]> clz) throws WBEMException
    {
        HitachiCacheInterface cache = getRMIObject(serialNumber).smisGetHitachiCacheIF();
        return cache.isCached(clz) ? cache.getCachedObject(clz) : null;
    }

    /** A part of the cache of a device. */
    private interface Part
    {
        void cache(RMIObjectMapping device) throws WBEMException;
    }

    /**
     * Caches the data the version checkers keep in step: physical drives, LUSEs, LDEV and pool
     * nicknames, pairs, snapshots, pools, resource groups and iSCSI ports. A part that fails is logged
     * and left uncached; it is cached at its first change then.
     */
    static void cacheCheckedData(RMIObjectMapping device)
    {
        Part[] parts = { PDEVInfo::cache, LUSEInfo::cache, LDevNickname::cache, PoolNickname::cache, PairInfo::cache,
                SnapshotInfo2::cache, ThinPool::cache, ResourceGroupInfo::cache, ISCSITargetPort::cache };
        for (Part part : parts)
        {
            try
            {
                part.cache(device);
            }
            catch (WBEMException | RuntimeException e)
            {
                mLogger.log(Level.SEVERE, "Unable to cache part of " + device, e);
            }
        }
    }

    /** Reads the objects of one class from an array. */
    interface Reader<T>
    {
        Collection<T> read(String serialNumber) throws WBEMException;
    }

    /**
     * Caches the objects of a class for a device, unless the class is cached already. Holds the
     * lock of the class, as the update methods of the class do.
     *
     * @param cacheKey the cache key of an object, or null to store the objects without keys
     * @throws WBEMException if the array cannot be read
     */
    static <T> void cache(RMIObjectMapping device, Class<T[]> clz, Reader<T> reader, Function<T, String> cacheKey)
            throws WBEMException
    {
        String serialNumber = device.getSerialNumber();
        synchronized (clz.getComponentType())
        {
            if (null != getCached(serialNumber, clz))
            {
                mLogger.log(Level.FINE, "{0} is already in the cache {1}",
                        new Object[] { clz.getComponentType().getSimpleName(), serialNumber });
                return;
            }
            replace(serialNumber, clz, Collections.<T>emptyList(), reader.read(serialNumber), cacheKey);
        }
    }

    /**
     * Brings the cached objects of a class in scope in step with the objects read now and reports
     * the differences (see {@link #compare}). If the class is not cached yet, the objects read now
     * are cached and nothing is reported.
     *
     * @param now the objects read from the array, all in scope
     * @param scope which cached objects the objects read now replace, or null for all
     * @param id the identity of an object
     * @param cacheKey the cache key of an object, or null to store the objects without keys
     */
    static <K, T> void update(String serialNumber, Class<T[]> clz, Collection<T> now, Predicate<T> scope,
            Function<T, K> id, Function<T, String> cacheKey, List<? super T> added, List<? super T> modified,
            List<? super T> removed) throws WBEMException
    {
        T[] cached = getCached(serialNumber, clz);
        if (null == cached)
        {
            mLogger.log(Level.INFO, "{0} was not cached for {1}, cached now",
                    new Object[] { clz.getComponentType().getSimpleName(), serialNumber });
            replace(serialNumber, clz, Collections.<T>emptyList(), now, cacheKey);
            return;
        }
        List<T> before = new ArrayList<T>();
        for (T item : cached)
        {
            if (null == scope || scope.test(item))
            {
                before.add(item);
            }
        }
        List<T> changes = new ArrayList<T>();
        List<T> changed = new ArrayList<T>();
        List<T> gone = new ArrayList<T>();
        compare(before, now, id, changes, changed, gone);
        if (!changes.isEmpty() || !changed.isEmpty() || !gone.isEmpty())
        {
            replace(serialNumber, clz, before, now, cacheKey);
            List<T> fresh = new ArrayList<T>(now);
            fresh.removeAll(before);
            List<T> old = new ArrayList<T>(before);
            old.removeAll(now);
            mLogger.log(Level.INFO, "{0} of {1} changed in the cache, now: {2}, before: {3}",
                    new Object[] { clz.getComponentType().getSimpleName(), serialNumber, fresh, old });
            added.addAll(changes);
            modified.addAll(changed);
            removed.addAll(gone);
        }
    }

    /**
     * Compares objects by key. An object whose key is on one side only counts as added or
     * removed; an object whose key is on both sides counts as modified when the two differ, and
     * the object before the change is what modified receives.
     *
     * @param before the objects before, in the order they are reported
     * @param after the objects now, in the order they are reported
     * @param key the identity of an object
     */
    static <K, T> void compare(Collection<T> before, Collection<T> after, Function<T, K> key,
            List<? super T> added, List<? super T> modified, List<? super T> removed)
    {
        Map<K, T> old = byKey(before, key);
        for (T now : after)
        {
            T prior = old.remove(key.apply(now));
            if (null == prior)
            {
                added.add(now);
            }
            else if (!prior.equals(now))
            {
                modified.add(prior);
            }
        }
        removed.addAll(old.values());
    }

    private static <K, T> Map<K, T> byKey(Collection<T> items, Function<T, K> key)
    {
        Map<K, T> map = new LinkedHashMap<K, T>();
        for (T item : items)
        {
            map.put(key.apply(item), item);
        }
        return map;
    }

    /**
     * Replaces objects in the cache and marks the class cached.
     *
     * @param remove the cached objects to take out
     * @param add the objects to put in
     * @param key the cache key of an object, or null to store the objects without keys
     */
    static <T> void replace(String serialNumber, Class<T[]> clz, Collection<T> remove, Collection<T> add,
            Function<T, String> key) throws WBEMException
    {
        if (!remove.isEmpty())
        {
            @SuppressWarnings("unchecked")
            T[] items = remove.toArray((T[]) Array.newInstance(clz.getComponentType(), remove.size()));
            CacheLib.removeDataFromCache(keyed(remove, key), items, clz, serialNumber);
        }
        CacheLib.addDataToCache(keyed(add, key), new ArrayList<T>(add), clz, serialNumber);
    }

    private static <T> Map<String, List<T>> keyed(Collection<T> items, Function<T, String> key)
    {
        Map<String, List<T>> map = new HashMap<String, List<T>>();
        if (null != key)
        {
            for (T item : items)
            {
                CacheLib.addToMap(map, Objects.requireNonNull(key.apply(item)), item);
            }
        }
        return map;
    }
}
