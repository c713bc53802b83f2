package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_SIPairInfo;
import lanvivan.serverux.data.SANRmiException;

/**
 * A local-copy pair of an array, a full copy or a snapshot, with its volumes as DNs. A pair is
 * identified by its secondary volume.
 */
public class PairInfo extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    private static final Class<PairInfo[]> clz = PairInfo[].class;

    private final long mPVol;

    private final long mSVol;

    private final short mSnapshotKind;

    private final int mPairStatus;

    private PairInfo(String serialNumber, Robj_interface_SIPairInfo pair)
    {
        super(serialNumber);
        mPVol = dn(pair.getRobjPVolIndex());
        mSVol = dn(pair.getRobjSVolIndex());
        mSnapshotKind = pair.getSSnapshotKind();
        mPairStatus = pair.getIPairStatus();
    }

    /** The DN of an LDEV index (see {@link BaseDeviceNumber#makeUniqueDN}). */
    static long dn(Robj_interface_RJiLDEVIndex ldev)
    {
        return BaseDeviceNumber.makeUniqueDN(ldev.getSLDKC(), ldev.getSCU(), ldev.getSLDEV());
    }

    /**
     * Caches the pairs of a device, unless already cached.
     *
     * @throws WBEMException if the array cannot be read
     */
    public static void cache(RMIObjectMapping device) throws WBEMException
    {
        CacheSync.cache(device, clz, PairInfo::readAll, null);
    }

    /**
     * Replaces the cached pairs of some LDEVs with the pairs the array has now for them. If no
     * pairs were cached yet, all pairs of the array are cached.
     *
     * @param ldevs the LDEVs whose pairs (as primary or secondary volume) are read again
     * @param serialNumber the array
     * @throws WBEMException if the array cannot be read
     */
    public static void modifyCache(Robj_interface_RJiLDEVIndex[] ldevs, String serialNumber) throws WBEMException
    {
        synchronized (PairInfo.class)
        {
            if (null == CacheSync.getCached(serialNumber, clz))
            {
                cacheLogger.log(Level.INFO, "PairInfo was not cached for {0}, caching all pairs", serialNumber);
                CacheSync.replace(serialNumber, clz, new ArrayList<PairInfo>(), readAll(serialNumber), null);
                return;
            }
            Set<Long> dns = new HashSet<Long>();
            for (Robj_interface_RJiLDEVIndex ldev : ldevs)
            {
                dns.add(dn(ldev));
            }
            List<PairInfo> now = new ArrayList<PairInfo>();
            for (Robj_interface_SIPairInfo pair : readPairs(serialNumber, ldevs))
            {
                now.add(new PairInfo(serialNumber, pair));
            }
            List<PairInfo> added = new ArrayList<PairInfo>();
            List<PairInfo> modified = new ArrayList<PairInfo>();
            List<PairInfo> removed = new ArrayList<PairInfo>();
            CacheSync.update(serialNumber, clz, now, p -> dns.contains(p.mPVol) || dns.contains(p.mSVol),
                    p -> p.mSVol, null, added, modified, removed);
            cacheLogger.log(Level.INFO, "PairInfo of {0} LDEVs on {1}, added: {2}, modified: {3}, removed: {4}",
                    new Object[] { ldevs.length, serialNumber, added.size(), modified.size(), removed.size() });
        }
    }

    private static List<PairInfo> readAll(String serialNumber) throws WBEMException
    {
        List<PairInfo> ret = new ArrayList<PairInfo>();
        for (Robj_interface_SIPairInfo pair : readPairs(serialNumber, null))
        {
            ret.add(new PairInfo(serialNumber, pair));
        }
        return ret;
    }

    /**
     * Reads the pairs of some LDEVs, or of all LDEVs of the array.
     *
     * @param ldevs the LDEVs, or null for all
     * @return the pairs that have one of the LDEVs as primary or secondary volume
     * @throws WBEMException if the array cannot be read
     */
    static Robj_interface_SIPairInfo[] readPairs(String serialNumber, Robj_interface_RJiLDEVIndex[] ldevs)
            throws WBEMException
    {
        try
        {
            RMIObjectCache rmiObj = CacheSync.getRMIObject(serialNumber);
            if (null == ldevs)
            {
                ldevs = rmiObj.getLDEVIndex(rmiObj.getCUIndex(rmiObj.getLDKCIndex()));
            }
            return rmiObj.getPairInfo(ldevs);
        }
        catch (RemoteException | SANRmiException e)
        {
            throw CacheSync.readFailed("the local-copy pairs", serialNumber, e);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
        {
            return false;
        }
        PairInfo other = (PairInfo) obj;
        return mPVol == other.mPVol && mSVol == other.mSVol && mSnapshotKind == other.mSnapshotKind
                && mPairStatus == other.mPairStatus;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), mPVol, mSVol, mSnapshotKind, mPairStatus);
    }

    @Override
    public String toString()
    {
        return "PairInfo [pvol=" + mPVol + ", svol=" + mSVol + ", snapshot=" + (0 != mSnapshotKind) + ", status=0x"
                + Integer.toHexString(mPairStatus) + "]";
    }
}
