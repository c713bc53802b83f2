/*
 * Holds the guard retention term of one LDEV, and loads, caches and refreshes these records for a
 * storage device. Records are read from the device by getUnCached, which walks every CU (or one
 * requested CU) and sends one record per LDEV into an IteratorCallback. cache and update run that
 * reader on a daemon thread and drain its iterator on the calling thread. The cache stores the
 * records as a GuardRetentionInfo array keyed by that array class, indexed both by CU and by CU
 * plus LDEV. Lookups read the cached array when there is one and fall back to the device
 * otherwise, and processModifiedCU re-reads one CU and patches the cached records in place before
 * notifying CacheUpdater.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.GuardRetentionInfoComparator;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_ODGDgetGuardRetention;
import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDKCIndex;

/**
 *
 * Object to contain the guard retention term of one LDEV, identified by
 * its CU and LDEV number.
 *
 */
public class GuardRetentionInfo extends AbstractBaseCommonObject implements Comparable<GuardRetentionInfo>
{
    private static final long serialVersionUID = 1L;
    private short mCU;
    private short mLdev;
    private int mRetentionTerm;
    /**
     * Array class used as the cache key for this type's records; isCached and getCachedObject are
     * both queried with it.
     */
    private static final Class<GuardRetentionInfo[]> clz = GuardRetentionInfo[].class;
    /**
     * Loads every guard retention record of the device into its cache unless it is already cached.
     * The isCached check is repeated inside the lock so that two callers racing past the first
     * check load only once; the lock is on the class, so caching for different devices is
     * serialized too. The device read runs on a daemon thread as producer while this thread
     * consumes the iterator, and addDataToCache runs only after hasNext returns false.
     */
    public static void cache(RMIObjectMapping device) throws WBEMException
    {
        final RMIObjectCache rmiObj = device.getRMIObject();
        HitachiCacheInterface cache =  rmiObj.smisGetHitachiCacheIF();
        if(!cache.isCached(clz))
        {
            // Use one class level lock
            synchronized (GuardRetentionInfo.class)
            {
                if(!cache.isCached(clz))
                {
                    ClosableAddableIteratorCB<GuardRetentionInfo> callback =
                            new ClosableAddableIteratorCB<>();
                    // spin off processing
                    Runnable r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                cacheLogger.info("GuardRetentionInfo processor starting");
                                // Passing -1 for both CU and LDEV asks getUnCached for every CU
                                // and all 256 LDEVs of each.
                                getUnCached(rmiObj, callback, (short)-1, (short)-1);
                            }
                            catch (WBEMException e)
                            {
                                // Hands the failure to the callback so the consuming side can see
                                // it; getUnCached has already called done in its finally block.
                                callback.exceptionOccurred(e);
                            }
                            catch (Throwable e)
                            {
                                // Errors that are not WBEM errors are wrapped as CIM_ERR_FAILED,
                                // so this runnable passes only WBEMException to the callback.
                                WBEMException we = new WBEMException(
                                        WBEMException.CIM_ERR_FAILED, e.toString(), null, e);
                                callback.exceptionOccurred(we);
                            }
                            cacheLogger.info("GuardRetentionInfo processor exiting");
                        }
                    };
                    Thread t = new Thread(r);
                    // Daemon, so a reader blocked on the device does not keep the JVM alive.
                    t.setDaemon(true);
                    t.setName("GuardRetentionInfo Processor");
                    t.start();
                    // pick out the items as they become available
                    CloseableAddableIterator<GuardRetentionInfo> grInfoIter =
                            callback.getWrappedCloseableAddableIter();
                    HashMap<String, List<GuardRetentionInfo>> mapGRInfo =
                            new HashMap<>();
                    List<GuardRetentionInfo> listGRInfo = new ArrayList<>();
                    while (grInfoIter.hasNext())
                    {
                        GuardRetentionInfo grInfo = grInfoIter.next();
                        listGRInfo.add(grInfo);
                        // Each record is stored under two keys; see addPathToMap.
                        addPathToMap(mapGRInfo, grInfo);
                    }
                    // now everything is in the list and the map
                    CacheLib.addDataToCache(mapGRInfo, listGRInfo, clz, device.getSerialNumber());
                }
                else
                {
                    // Another thread cached the data while this one waited for the lock.
                    cacheLogger.log(Level.WARNING, "GuardRetentionInfos were cached on {0}", device.getSerialNumber());
                }
            }
        }
        else
        {
            cacheLogger.log(Level.WARNING, "GuardRetentionInfo is already in the cache {0}", device.getSerialNumber());
        }
    }
    /**
     *
     * Method to get guard retention info for an LDEV.
     *
     * @param rmiObj
     * @param cu
     * @param ldev
     * @return
     * @throws WBEMException
     */
    public static GuardRetentionInfo find(RMIObjectCache rmiObj, short cu, short ldev) throws WBEMException
    {
        // The cached path selects the matching item with a comparator built from cu and ldev, and
        // the uncached path has getUnCached send the records for that CU and LDEV. Both fill the
        // handler on the calling thread, so getReturnValue can be read right after the call
        // returns.
        FindMethodCallbackHandler<GuardRetentionInfo> callback =
                new FindMethodCallbackHandler<>();
        getGuardRetentionInfo(rmiObj, callback, cu, ldev);
        return callback.getReturnValue();
    }
    /**
     * Method to get guard retention info for an LDEV from all devices
     *
     * @param callback Depending on the caching of the info and whether a cu parameter is sent,
     * the callback may contain only one item.
     * @param cu
     * @param ldev
     * @throws WBEMException
     */
    private static void getGuardRetentionInfo(IteratorCallback<GuardRetentionInfo> callback, short cu,
            short ldev, boolean uncached) throws WBEMException
    {
        // Queries each known device in turn with the same callback, so the results of all devices
        // collect in it; a null mapping is logged and skipped.
        Collection<RMIObjectMapping> mappings = RMIObjectMapping.getAllRMIObjectMappings();
        // fill in the callback
        for (RMIObjectMapping mapObj : mappings)
        {
            if (null != mapObj)
            {
                getGuardRetentionInfo(mapObj.getRMIObject(), callback, cu, ldev, uncached);
            }
            else
            {
                providerLogger.severe("One of the objects returned from getAllMappings is null");
            }
        }
    }
    /**
     * Reads from the cache when possible, because uncached is passed as false.
     */
    public static void getGuardRetentionInfo(RMIObjectCache rmiObj, IteratorCallback<GuardRetentionInfo> callback,
            short cu, short ldev) throws WBEMException
    {
        getGuardRetentionInfo(rmiObj, callback, cu,ldev, false);
    }
    /*
     * @param rmiObj If rmiObj is null, the gathering occurs from all
     * devices.
     */
    public static void getGuardRetentionInfo(RMIObjectCache rmiObj, IteratorCallback<GuardRetentionInfo> callback,
            short cu, short ldev, boolean uncached) throws WBEMException
    {
        // A null rmiObj fans out to every device through the private overload.
        if(null == rmiObj)
        {
            getGuardRetentionInfo(callback, cu, ldev, uncached);
            return;
        }
        HitachiCacheInterface cache =  rmiObj.smisGetHitachiCacheIF();
        // uncached forces a device read even when a cached array exists.
        if(!uncached && cache.isCached(clz))
        {
            GuardRetentionInfo[] grInfos = cache.getCachedObject(clz);
            if(null != grInfos)
            {
                GuardRetentionInfoComparator<GuardRetentionInfo> comparator =
                    new GuardRetentionInfoComparator<GuardRetentionInfo>(cu, ldev);
                callback.returnItems(grInfos, comparator);
            }
            else
            {
                // The cache reports the type as cached but has no array, so done is signalled and
                // the consumer ends with no items.
                callback.done();
            }
        }
        else
        {
            LogRecord record;
            if(uncached)
            {
                record = new LogRecord(Level.WARNING, "GuardRetentionInfo on {0} called to get uncached info");
                record.setParameters(new Object[]{ rmiObj.getSMISMappingContainer().getSerialNumber() });
            }
            else
            {
                record = new LogRecord(Level.WARNING, "GuardRetentionInfo not cached on {0}, performance issue");
                record.setParameters(new Object[]{ rmiObj.getSMISMappingContainer().getSerialNumber() });
                // The attached exception puts the caller's stack trace in the log, showing which
                // path asked before the cache was loaded.
                record.setThrown(new Exception(record.getMessage()));
            }
            cacheLogger.log(record);
            getUnCached(rmiObj, callback, cu, ldev);
        }
    }
    /**
     * Reads guard retention terms from the device and sends one GuardRetentionInfo per LDEV into
     * callback. A pCU of -1 selects every CU, otherwise only that CU; a pLdev of -1 selects all
     * 256 LDEVs of each chosen CU. callback.done() is called in finally, so a consumer draining
     * the iterator stops on success and failure alike. Errors surface as WBEMException, and other
     * throwables are wrapped around their deepest cause.
     */
    private static void getUnCached(RMIObjectCache rmiObj, IteratorCallback<GuardRetentionInfo> callback,
            short pCU, short pLdev) throws WBEMException
    {
        String serialNumber = rmiObj.getSMISMappingContainer().getSerialNumber();
        try
        {
            Robj_interface_RJiLDKCIndex dkcs[] = rmiObj.getLDKCIndex();
            Robj_interface_RJiCUIndex cus[] = rmiObj.getCUIndex(dkcs);
            for (Robj_interface_RJiCUIndex rjiCU : cus)
            {
                short cu = rjiCU.getSCU();
                if((-1 == pCU) || (pCU == cu))
                {
                    short ldkc = rjiCU.getSLDKC();
                    // One bit per CU in eight 32-bit words, 256 CUs in all, most significant bit
                    // first. For cu 37, arrayIndex is 1 and bitIndex is 5, so word 1 becomes 1 <<
                    // 26 and every other word stays zero.
                    int[] cuUndexArray = new int[8];
                    int arrayIndex = (cu/32);
                    int bitIndex = cu-(32*arrayIndex);
                    cuUndexArray[arrayIndex] = 1 << (31-bitIndex);                  
                    // The LDKC is narrowed to a byte for the device call.
                    Robj_interface_ODGDgetGuardRetention guardRetentions[] =
                            rmiObj.getGuardRetention((byte)ldkc, cuUndexArray);
                    if(guardRetentions.length > 0)
                    {
                        // Only the first result is used, since the mask names a single CU.
                        Robj_interface_ODGDgetGuardRetention guardRetention = guardRetentions[0];
                        int retentionTerms[] = guardRetention.getIRetentionTerm();
                        if(null != retentionTerms)
                        {
                            // A single LDEV is returned only when it is requested and is a valid
                            // index into the term array. A pLdev at or past the array length falls
                            // through to the full 256-entry loop.
                            if((-1 != pLdev) && (pLdev < retentionTerms.length))
                            {
                                int retentionTerm = retentionTerms[pLdev];
                                GuardRetentionInfo grInfo =
                                        new GuardRetentionInfo(serialNumber, cu, pLdev, retentionTerm);
                                callback.returnItem(grInfo);
                            }
                            else
                            {
                                // Sends LDEVs 0 through 255 of this CU, one record each, reading
                                // each term at the LDEV's own index.
                                for(short i = 0; i < 256; i++)
                                {
                                    int retentionTerm = retentionTerms[i];
                                    GuardRetentionInfo grInfo =
                                            new GuardRetentionInfo(serialNumber, cu, i, retentionTerm);
                                    callback.returnItem(grInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(WBEMException we)
        {
            // Rethrown unchanged so that a WBEMException is not wrapped a second time by the
            // general handler below.
            throw we;
        }
        catch(Throwable t)
        {
            // The deepest cause becomes the wrapped cause, while the message keeps the outer
            // throwable's text.
            Throwable rootCause = t;
            while(null != rootCause.getCause())
            {
                rootCause = rootCause.getCause();
            }
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, t.toString()
                    +" getting GuardRetention info", null, rootCause);
        }
        finally
        {
            // Runs on every exit path, so a consumer waiting on the callback's iterator is always
            // released.
            if(null != callback)
            {
                callback.done();
            }
            providerLogger.log(Level.INFO, "leaving getUncached GuardRetention info for {0}",
                    serialNumber);
        }
    }
    public short getCU()
    {
        return mCU;
    }
    public short getLdev()
    {
        return mLdev;
    }
    public int getRetentionTerm()
    {
        return mRetentionTerm;
    }
    /**
     * Refreshes the cached records of one CU after a change on the device with the given serial
     * number. If the type is not cached yet, it caches the whole device instead and sends no
     * callback. The CU's records are fetched with the CU key written by addPathToMap, patched in
     * place by update, and the same array is then passed to CacheUpdater as a RETENTION modify.
     * Every failure is logged, not thrown.
     */
    public static void processModifiedCU(short cu, String serialNum)
    {
        try
        {
            RMIObjectMapping device =
                    RMIObjectMapping.getRMIObjectMapping(serialNum);
            RMIObjectCache rmiObj = device.getRMIObject();
            HitachiCacheInterface cache =  rmiObj.smisGetHitachiCacheIF();
            GuardRetentionInfo grInfoArray[];
            if(cache.isCached(clz))
            {
                String key = CacheLib.getCUString(cu);
                grInfoArray = cache.getCachedObject(key, clz);
            }
            else
            {
                cacheLogger.log(Level.SEVERE, "GuardRetentionInfo is not cached for {0}, will cache now", serialNum);
                cache(device);
                return;
            }
            update(rmiObj, cu, grInfoArray);
            CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY,
                    CacheUpdater.CallBackType.RETENTION, grInfoArray);
        }
        catch(Throwable e)
        {
            cacheLogger.log(Level.SEVERE, "Exception occurred trying modify GuardRetention info in cache.", e);
        }
    }
    /**
     * Re-reads one CU from the device on a daemon thread. For each fresh record that matches a
     * cached one by CU and LDEV, it copies the new values into the cached object. The list holds
     * the same object references as updatedInfo, so copy changes the objects in the cache itself.
     * Fresh records without a cached counterpart are dropped.
     */
    private static void update(RMIObjectCache rmiObj, short cu,
            GuardRetentionInfo[] updatedInfo) throws WBEMException
    {
        List<GuardRetentionInfo> cached;
        if(null != updatedInfo)
        {
            cached = new ArrayList<>(Arrays.asList(updatedInfo));
            updatedInfo = null;
        }
        else
        {
            // A null array counts as no cached records, so every fresh record is ignored.
            cached = Collections.emptyList();
        }
        cacheLogger.log(Level.FINE, "Cache has {0} GuardRetentionInfo", cached.size());
        ClosableAddableIteratorCB<GuardRetentionInfo> callback =
                new ClosableAddableIteratorCB<>();
        // spin off processing
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // An LDEV of -1 asks for all 256 LDEVs of the CU.
                    getUnCached(rmiObj, callback, cu, (short)-1);
                }
                catch (WBEMException we)
                {
                    callback.exceptionOccurred(we);
                }
                catch (Throwable e)
                {
                    // Unwraps to the deepest cause before wrapping, in the same way getUnCached
                    // does.
                    Throwable t = e;
                    while (null != t.getCause())
                    {
                        t = t.getCause();
                    }
                    callback.exceptionOccurred(new WBEMException(
                            WBEMException.CIM_ERR_FAILED, "Exception getting uncached "
                            + "elements during update", null, t));
                }
            }
        };
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.setName("GuardRetentionInfo updater");
        t.start();
        Collections.sort(cached);
        // pick out the items as they become available
        CloseableAddableIterator<GuardRetentionInfo> iter = callback.getWrappedCloseableAddableIter();
        while(iter.hasNext())
        {
            GuardRetentionInfo nonCachedGRInfo = iter.next();
            int index = findInList(cached, nonCachedGRInfo);
            if ((index >= 0))
            {
                // Removing the match keeps later searches shorter and stops the same cached record
                // from being matched twice.
                GuardRetentionInfo cachedGRInfo = cached.remove(index);
                // Only the retention term is compared, because findInList has already matched CU
                // and LDEV.
                if (nonCachedGRInfo.getRetentionTerm() != cachedGRInfo.getRetentionTerm())
                {
                    StringBuilder msg = new StringBuilder("GuardRetentionInfo: CU ");
                    msg.append(cachedGRInfo);
                    msg.append(" has changed");
                    if(cacheLogger.isLoggable(Level.FINER))
                    {
                        msg.append(System.lineSeparator());
                        msg.append("Cached:");
                        msg.append(System.lineSeparator());
                        msg.append(cachedGRInfo);
                        msg.append("Modified:");
                        msg.append(System.lineSeparator());
                        msg.append(nonCachedGRInfo);
                        cacheLogger.log(Level.FINER, msg.toString());
                    }
                    else
                    {
                        cacheLogger.log(Level.FINE, msg.toString());
                    }
                    /*
                     * have a different object (different hash code) so the
                     * cache is invalid. Update the cached object with the non
                     * cached data so the 2 obj hash codes are the same.
                     */
                    cachedGRInfo.copy(nonCachedGRInfo);
                }
            }
        }
    }
    /**
     * Put the info in the appropriate maps.
     *
     * @param pathMap
     * @param grInfo
     * @throws WBEMException
     */
    private static void addPathToMap(HashMap<String, List<GuardRetentionInfo>> pathMap,
            GuardRetentionInfo grInfo) throws WBEMException
    {
        // by CU
        String cuKey = CacheLib.getCUString(grInfo.getCU());
        // The CU key collects every LDEV of a CU into one list, which processModifiedCU later
        // reads back.
        CacheLib.addToMap(pathMap, cuKey, grInfo);
        // by CU and LDEV
        String cuLdevKey = CacheLib.getDCRInfoString(grInfo.getCU(),
                grInfo.getLdev());
        // The CU-plus-LDEV key gives each LDEV its own list, holding just that LDEV's records.
        CacheLib.addToMap(pathMap, cuLdevKey, grInfo);
    }
    /**
     * The copy constructor takes the serial number through the base class and the CU, LDEV and
     * term through copy.
     */
    public GuardRetentionInfo(GuardRetentionInfo toBeCopied)
    {
        super(toBeCopied.getSerialNumber());
        copy(toBeCopied);
    }
    private GuardRetentionInfo(String serialNumber, short cu, short lDev, int retentionTerm) throws WBEMException
    {
        super(serialNumber);
        mCU = cu;
        mLdev = lDev;
        mRetentionTerm = retentionTerm;
    }
    /**
     * Overwrites only the CU, LDEV and term; the serial number held by the base class is left as
     * it is.
     */
    private void copy(GuardRetentionInfo toBeCopied)
    {
        mCU = toBeCopied.getCU();
        mLdev = toBeCopied.getLdev();
        mRetentionTerm = toBeCopied.getRetentionTerm();
    }

    /**
     * Identity is the base class's equality plus CU and LDEV. The retention term is not compared,
     * so a refreshed record equals its stale version.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        GuardRetentionInfo other = (GuardRetentionInfo) obj;
        if (mCU != other.getCU())
        {
            return false;
        }
        if (mLdev != other.getLdev())
        {
            return false;
        }
        return true;
    }

    /**
     * Mixes in the retention term as well as CU and LDEV, so changing the term through copy
     * changes the hash code.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mCU;
        result = prime * result + mLdev;
        result = prime * result + mRetentionTerm;
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("GuardRetentionInfo [");
        builder.append(", cu=");
        builder.append(mCU);
        builder.append(", lDev=");
        builder.append(mLdev);
        builder.append(", RetentionTerm=");
        builder.append(mRetentionTerm);
        builder.append("]");
        return builder.toString();
    }
    /**
     * Orders by CU, then by LDEV, without consulting the base class fields. (3,10) against (3,4)
     * gives 1, against (3,10) gives 0, and (2,200) against (3,0) gives -1, because the CU decides
     * first.
     */
    @Override
    public int compareTo(GuardRetentionInfo o)
    {
        // -1 - less than, 0 - equals, 1 - greater than
        int ret = -1;
        if(mCU >= o.getCU() )
        {
            if(mCU > o.getCU() || o.getLdev() < mLdev)
            {
                ret = 1;
            }
            else if(o.getLdev() == mLdev)
            {
                ret = 0;
            }
        }
        return ret;
    }
    /**
     * Linear search for the first entry with the same CU and LDEV, ignoring retention term and
     * serial number. Returns -1 when there is no match or when either argument is null.
     */
    private static int findInList(List<GuardRetentionInfo> grInfoList, GuardRetentionInfo grInfo)
    {
        int ret = -1;
        if ((null != grInfoList) && (null != grInfo))
        {
            for (int i = 0; i < grInfoList.size(); ++i)
            {
                GuardRetentionInfo listItem = grInfoList.get(i);
                if ((listItem.getCU() == grInfo.getCU()) 
                        && (listItem.getLdev() == grInfo.getLdev()))
                {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }
}
