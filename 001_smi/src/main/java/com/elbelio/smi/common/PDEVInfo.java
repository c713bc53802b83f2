package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.wbem.WBEMException;

/**
 * The physical drive information of one array as a whole: one {@link PDEVInfoEntry} per drive.
 * The cache holds one per array; it changes when any drive is added, removed or changed.
 */
public class PDEVInfo extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    private static final Class<PDEVInfo[]> clz = PDEVInfo[].class;

    private final PDEVInfoEntry[] mEntries;

    private PDEVInfo(String serialNumber, PDEVInfoEntry[] entries)
    {
        super(serialNumber);
        mEntries = entries;
    }

    /**
     * Caches the physical drive information of a device and its entries, unless already cached.
     *
     * @param device the device
     * @throws WBEMException if the array cannot be read
     */
    public static void cache(RMIObjectMapping device) throws WBEMException
    {
        String serialNumber = device.getSerialNumber();
        synchronized (PDEVInfo.class)
        {
            if (null != CacheSync.getCached(serialNumber, clz))
            {
                cacheLogger.log(Level.WARNING, "PDEVInfo is already in the cache {0}", serialNumber);
                return;
            }
            PDEVInfo info = getCachedPDEVInfo(serialNumber);
            PDEVInfoEntry.cache(serialNumber, info.mEntries);
        }
    }

    /**
     * Reads the physical drives of an array and replaces the cached information if it differs.
     * If nothing was cached yet, it is cached now and null is returned.
     *
     * @param serialNumber the array
     * @return the new information, or null if it did not change
     * @throws WBEMException if the array cannot be read
     */
    public static PDEVInfo modifyCachedPDEVInfoClass(String serialNumber) throws WBEMException
    {
        synchronized (PDEVInfo.class)
        {
            PDEVInfo now = read(serialNumber);
            List<PDEVInfo> modified = new ArrayList<PDEVInfo>();
            CacheSync.update(serialNumber, clz, Collections.singletonList(now), null,
                    PDEVInfo::getSerialNumber, null, new ArrayList<PDEVInfo>(), modified, new ArrayList<PDEVInfo>());
            return modified.isEmpty() ? null : now;
        }
    }

    /** @return the cached information of an array, read and cached first if there is none */
    static PDEVInfo getCachedPDEVInfo(String serialNumber) throws WBEMException
    {
        PDEVInfo[] cached = CacheSync.getCached(serialNumber, clz);
        if (null != cached && 0 < cached.length)
        {
            return cached[0];
        }
        PDEVInfo now = read(serialNumber);
        CacheSync.replace(serialNumber, clz, Collections.<PDEVInfo>emptyList(), Collections.singletonList(now), null);
        return now;
    }

    private static PDEVInfo read(String serialNumber) throws WBEMException
    {
        List<PDEVInfoEntry> entries = CacheSync.read(serialNumber, "the physical drives", RMIObjectCache::getPdevInfo,
                pdev -> new PDEVInfoEntry(serialNumber, pdev));
        return new PDEVInfo(serialNumber, entries.toArray(new PDEVInfoEntry[entries.size()]));
    }

    /** @return the entries, one per drive, in drive order */
    public PDEVInfoEntry[] getEntries()
    {
        return mEntries.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && Arrays.equals(mEntries, ((PDEVInfo) obj).mEntries);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + Arrays.hashCode(mEntries);
    }

    @Override
    public String toString()
    {
        return "PDEVInfo [" + getSerialNumber() + ", drives=" + mEntries.length + "]";
    }
}
