package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.wbem.WBEMException;

/**
 * The nickname of a pool of an array.
 */
public class PoolNickname extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    private static final Class<PoolNickname[]> clz = PoolNickname[].class;

    private final short mPoolID;

    private final String mNickname;

    private PoolNickname(String serialNumber, short poolID, String nickname)
    {
        super(serialNumber);
        mPoolID = poolID;
        mNickname = nickname;
    }

    /**
     * Caches the pool nicknames of a device, unless already cached.
     *
     * @throws WBEMException if the array cannot be read
     */
    public static void cache(RMIObjectMapping device) throws WBEMException
    {
        CacheSync.cache(device, clz, PoolNickname::read, null);
    }

    /**
     * Reads the pool nicknames of an array, replaces the cached ones and reports the differences.
     * A nickname is identified by its pool; a changed nickname is reported as it was before the
     * change, the new one is in the cache. If no nicknames were cached yet, they are cached now and
     * nothing is reported.
     *
     * @param added receives the nicknames of pools that had none
     * @param removed receives the nicknames that are gone
     * @param modified receives the changed nicknames, before the change
     * @param serialNumber the array
     * @throws WBEMException if the array cannot be read
     */
    public static void modifyCachedNickename(LinkedList<PoolNickname> added, LinkedList<PoolNickname> removed,
            LinkedList<PoolNickname> modified, String serialNumber) throws WBEMException
    {
        synchronized (PoolNickname.class)
        {
            CacheSync.update(serialNumber, clz, read(serialNumber), null, PoolNickname::getPoolID, null, added,
                    modified, removed);
        }
    }

    private static List<PoolNickname> read(String serialNumber) throws WBEMException
    {
        return CacheSync.read(serialNumber, "the pool nicknames", RMIObjectCache::getPoolNicknames,
                nick -> new PoolNickname(serialNumber, nick.getSPoolID(), nick.getVNickname()));
    }

    public short getPoolID()
    {
        return mPoolID;
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && mPoolID == ((PoolNickname) obj).mPoolID
                && Objects.equals(mNickname, ((PoolNickname) obj).mNickname);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), mPoolID, mNickname);
    }

    @Override
    public String toString()
    {
        return "PoolNickname [pool=" + mPoolID + ", nickname=" + mNickname + "]";
    }
}
