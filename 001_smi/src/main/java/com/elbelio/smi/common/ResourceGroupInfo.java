package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RSGInfo;

/**
 * A resource group of an array and the resources (elements) assigned to it, by kind.
 */
public class ResourceGroupInfo extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    private static final Class<ResourceGroupInfo[]> clz = ResourceGroupInfo[].class;

    /**
     * The kinds of elements of a resource group and the text form of each element.
     */
    public enum SearchType
    {
        /** LDEVs, as DeviceIDs (the decimal DN) */
        LDEV,
        /** ports, by name, e.g. "CL3-A" */
        PORT,
        /** host groups of ports, as PORT.NUMBER, e.g. "CL3-A.0" */
        PHGI
    }

    private final int mRsgId;

    private final String mName;

    private final Map<SearchType, TreeSet<String>> mElements = new EnumMap<SearchType, TreeSet<String>>(
            SearchType.class);

    private ResourceGroupInfo(String serialNumber, Robj_interface_RSGInfo rsg)
    {
        super(serialNumber);
        mRsgId = rsg.getRsgId();
        mName = rsg.getVRsgName();
        TreeSet<String> ldevs = new TreeSet<String>();
        for (Robj_interface_RJiLDEVIndex ldev : rsg.getRobjLdevs())
        {
            ldevs.add(Long.toString(PairInfo.dn(ldev)));
        }
        mElements.put(SearchType.LDEV, ldevs);
        mElements.put(SearchType.PORT, new TreeSet<String>(Arrays.asList(rsg.getVPorts())));
        mElements.put(SearchType.PHGI, new TreeSet<String>(Arrays.asList(rsg.getVHostGroups())));
    }

    /**
     * Caches the resource groups of a device, unless already cached.
     *
     * @throws WBEMException if the array cannot be read
     */
    public static void cache(RMIObjectMapping device) throws WBEMException
    {
        CacheSync.cache(device, clz, ResourceGroupInfo::read, null);
    }

    /**
     * @return the cached resource groups of an array, read and cached first if there are none
     * @throws WBEMException if the array cannot be read
     */
    public static ResourceGroupInfo[] getResourceGroups(String serialNumber) throws WBEMException
    {
        synchronized (ResourceGroupInfo.class)
        {
            ResourceGroupInfo[] cached = CacheSync.getCached(serialNumber, clz);
            if (null == cached)
            {
                List<ResourceGroupInfo> now = read(serialNumber);
                CacheSync.replace(serialNumber, clz, Collections.<ResourceGroupInfo>emptyList(), now, null);
                cached = now.toArray(new ResourceGroupInfo[now.size()]);
            }
            return cached;
        }
    }

    /**
     * Reads the resource groups of an array, replaces the cached ones and reports the differences.
     * A group is identified by its id; a changed group is reported as it was before the change. If
     * no groups were cached yet, they are cached now and nothing is reported.
     *
     * @param added receives the new groups
     * @param modified receives the changed groups, before the change
     * @param removed receives the groups that are gone
     * @param serialNumber the array
     * @throws WBEMException if the array cannot be read
     */
    public static void modifyCache(List<ResourceGroupInfo> added, List<ResourceGroupInfo> modified,
            List<ResourceGroupInfo> removed, String serialNumber) throws WBEMException
    {
        synchronized (ResourceGroupInfo.class)
        {
            CacheSync.update(serialNumber, clz, read(serialNumber), null, ResourceGroupInfo::getRsgId, null,
                    added, modified, removed);
        }
    }

    private static List<ResourceGroupInfo> read(String serialNumber) throws WBEMException
    {
        return CacheSync.read(serialNumber, "the resource groups", RMIObjectCache::getResourceGroups,
                rsg -> new ResourceGroupInfo(serialNumber, rsg));
    }

    public int getRsgId()
    {
        return mRsgId;
    }

    /** @return the elements of a kind, sorted */
    public SortedSet<String> getElements(SearchType type)
    {
        return Collections.unmodifiableSortedSet(mElements.get(type));
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && mRsgId == ((ResourceGroupInfo) obj).mRsgId
                && Objects.equals(mName, ((ResourceGroupInfo) obj).mName)
                && mElements.equals(((ResourceGroupInfo) obj).mElements);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), mRsgId, mName, mElements);
    }

    @Override
    public String toString()
    {
        return "ResourceGroupInfo [id=" + mRsgId + ", name=" + mName + ", " + mElements + "]";
    }
}
