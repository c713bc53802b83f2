package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;

/**
 * A LUSE of an array: LDEVs concatenated into one volume, given by their DNs with the head LDEV
 * first.
 */
public class LUSEInfo extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    private static final Class<LUSEInfo[]> clz = LUSEInfo[].class;

    private final Long[] mComponents;

    private LUSEInfo(String serialNumber, Long[] components)
    {
        super(serialNumber);
        mComponents = components;
    }

    /**
     * Caches the LUSEs of a device, unless already cached.
     *
     * @throws WBEMException if the array cannot be read
     */
    public static void cache(RMIObjectMapping device) throws WBEMException
    {
        CacheSync.cache(device, clz, LUSEInfo::read, null);
    }

    /**
     * Reads the LUSEs of an array, replaces the cached ones and reports the differences. A LUSE is
     * identified by all its LDEVs, so a LUSE whose LDEVs changed is reported as removed (as it
     * was) and added (as it is). If no LUSEs were cached yet, they are cached now and nothing is
     * reported.
     *
     * @param added receives the new LUSEs
     * @param removed receives the LUSEs that are gone
     * @param serialNumber the array
     * @throws WBEMException if the array cannot be read
     */
    public static void modifyCachedLUSE(ArrayList<LUSEInfo> added, ArrayList<LUSEInfo> removed, String serialNumber)
            throws WBEMException
    {
        synchronized (LUSEInfo.class)
        {
            CacheSync.update(serialNumber, clz, read(serialNumber), null, l -> Arrays.asList(l.mComponents),
                    null, added, new ArrayList<LUSEInfo>(), removed);
        }
    }

    private static List<LUSEInfo> read(String serialNumber) throws WBEMException
    {
        return CacheSync.read(serialNumber, "the LUSEs", RMIObjectCache::getLuseInfo, luse -> {
            Robj_interface_RJiLDEVIndex[] ldevs = luse.getRobjLdevs();
            Long[] components = new Long[ldevs.length];
            for (int i = 0; i < ldevs.length; i++)
            {
                components[i] = PairInfo.dn(ldevs[i]);
            }
            return new LUSEInfo(serialNumber, components);
        });
    }

    /** @return the DNs of the LUSE's LDEVs; element 0 is the head LDEV */
    public Long[] getComponents()
    {
        return mComponents.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && Arrays.equals(mComponents, ((LUSEInfo) obj).mComponents);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + Arrays.hashCode(mComponents);
    }

    @Override
    public String toString()
    {
        return "LUSEInfo " + Arrays.toString(mComponents);
    }
}
