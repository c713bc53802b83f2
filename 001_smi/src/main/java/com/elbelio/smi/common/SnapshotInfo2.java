package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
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
 * A snapshot pair of an array: the primary volume, the snapshot (secondary) volume and the pair
 * status. A snapshot is identified by its secondary volume, whose DeviceID is also its cache key.
 */
public class SnapshotInfo2 extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    private static final Class<SnapshotInfo2[]> clz = SnapshotInfo2[].class;

    private final long mPVol;

    private final long mSVol;

    private final int mPairStatus;

    private SnapshotInfo2(String serialNumber, Robj_interface_SIPairInfo pair)
    {
        super(serialNumber);
        mPVol = PairInfo.dn(pair.getRobjPVolIndex());
        mSVol = PairInfo.dn(pair.getRobjSVolIndex());
        mPairStatus = pair.getIPairStatus();
    }

    /**
     * Caches the snapshots of a device, unless already cached.
     *
     * @throws WBEMException if the array cannot be read
     */
    public static void cache(RMIObjectMapping device) throws WBEMException
    {
        CacheSync.cache(device, clz, s -> read(s, null), SnapshotInfo2::getSVolDNString);
    }

    /**
     * Replaces the cached snapshots of some CUs with the ones the array has now and reports the
     * differences. A cached snapshot belongs to the CUs when its primary or secondary volume is on
     * LDKC 0 in one of them. A changed snapshot is reported as it was before the change. If no
     * snapshots were cached yet, all snapshots of the array are cached and nothing is reported.
     *
     * @param ldevs the LDEVs of the changed CUs
     * @param changedCUs the changed CUs of LDKC 0
     * @param added receives the new snapshots
     * @param modified receives the changed snapshots, before the change
     * @param removed receives the snapshots that are gone
     * @param serialNumber the array
     * @throws WBEMException if the array cannot be read
     */
    public static void modifyCache(Robj_interface_RJiLDEVIndex[] ldevs, Set<Short> changedCUs,
            List<SnapshotInfo2> added, List<SnapshotInfo2> modified, List<SnapshotInfo2> removed,
            String serialNumber) throws WBEMException
    {
        synchronized (SnapshotInfo2.class)
        {
            if (null == CacheSync.getCached(serialNumber, clz))
            {
                cacheLogger.log(Level.INFO, "SnapshotInfo2 was not cached for {0}, caching all", serialNumber);
                CacheSync.replace(serialNumber, clz, new ArrayList<SnapshotInfo2>(), read(serialNumber, null),
                        SnapshotInfo2::getSVolDNString);
                return;
            }
            CacheSync.update(serialNumber, clz, read(serialNumber, ldevs),
                    s -> inCUs(s.mPVol, changedCUs) || inCUs(s.mSVol, changedCUs), SnapshotInfo2::getSVolDNString,
                    SnapshotInfo2::getSVolDNString, added, modified, removed);
            cacheLogger.log(Level.INFO, "SnapshotInfo2 of CUs {0} on {1}, added: {2}, modified: {3}, removed: {4}",
                    new Object[] { changedCUs, serialNumber, added.size(), modified.size(), removed.size() });
        }
    }

    private static boolean inCUs(long dn, Set<Short> cus)
    {
        return 0 == (dn >> 16) && cus.contains((short) ((dn >> 8) & 0xFF));
    }

    private static List<SnapshotInfo2> read(String serialNumber, Robj_interface_RJiLDEVIndex[] ldevs)
            throws WBEMException
    {
        List<SnapshotInfo2> ret = new ArrayList<SnapshotInfo2>();
        for (Robj_interface_SIPairInfo pair : PairInfo.readPairs(serialNumber, ldevs))
        {
            if (0 != pair.getSSnapshotKind())
            {
                ret.add(new SnapshotInfo2(serialNumber, pair));
            }
        }
        return ret;
    }

    /** @return the DeviceID of the primary volume */
    public String getPVolDNString()
    {
        return Long.toString(mPVol);
    }

    /** @return the DeviceID of the snapshot (secondary) volume */
    public String getSVolDNString()
    {
        return Long.toString(mSVol);
    }

    /**
     * Hands the snapshots of some snapshot volumes to a callback and ends with done(); a failed
     * read goes to exceptionOccurred before.
     *
     * @param sVols the snapshot (secondary) volumes
     * @param fromCache true to answer from the cached snapshots if they are cached, false to read
     *            the array now
     */
    public static void getSnapshotInfo2(RMIObjectCache rmiObj, IteratorCallback<SnapshotInfo2> callback,
            ArrayList<DeviceNumber> sVols, Boolean fromCache)
    {
        String serialNumber = rmiObj.getSerialNumber();
        try
        {
            Set<String> wanted = new HashSet<String>();
            Robj_interface_RJiLDEVIndex[] ldevs = new Robj_interface_RJiLDEVIndex[sVols.size()];
            for (int i = 0; i < ldevs.length; i++)
            {
                wanted.add(sVols.get(i).getDNAsString());
                ldevs[i] = ProviderLibs.getRJiLDEVIndex(rmiObj, sVols.get(i));
            }
            SnapshotInfo2[] cached = Boolean.TRUE.equals(fromCache) ? CacheSync.getCached(serialNumber, clz) : null;
            for (SnapshotInfo2 s : null != cached ? Arrays.asList(cached) : read(serialNumber, ldevs))
            {
                if (wanted.contains(s.getSVolDNString()))
                {
                    callback.returnItem(s);
                }
            }
        }
        catch (WBEMException e)
        {
            callback.exceptionOccurred(e);
        }
        catch (RemoteException | SANRmiException e)
        {
            callback.exceptionOccurred(CacheSync.readFailed("the snapshots", serialNumber, e));
        }
        finally
        {
            callback.done();
        }
    }

    /**
     * @return the primary volume
     * @throws WBEMException CIM_ERR_NOT_FOUND if the array has no such LDEV
     */
    public DeviceNumber getPVol() throws WBEMException
    {
        return volume(mPVol);
    }

    /**
     * @return the snapshot (secondary) volume
     * @throws WBEMException CIM_ERR_NOT_FOUND if the array has no such LDEV
     */
    public DeviceNumber getSVol() throws WBEMException
    {
        return volume(mSVol);
    }

    private DeviceNumber volume(long dn) throws WBEMException
    {
        DeviceNumber ret = DeviceNumber.find(Long.toString(dn), true, CacheSync.getRMIObject(getSerialNumber()));
        if (null == ret)
        {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No LDEV " + dn + " on array " + getSerialNumber());
        }
        return ret;
    }

    /** @return the pair status: 0x000 not paired, 0x201 copying, 0x220 paired, 0x230 split, 0x2FF error */
    public int getPairStatus()
    {
        return mPairStatus;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
        {
            return false;
        }
        SnapshotInfo2 other = (SnapshotInfo2) obj;
        return mPVol == other.mPVol && mSVol == other.mSVol && mPairStatus == other.mPairStatus;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), mPVol, mSVol, mPairStatus);
    }

    @Override
    public String toString()
    {
        return "SnapshotInfo2 [pvol=" + mPVol + ", svol=" + mSVol + ", status=0x" + Integer.toHexString(mPairStatus)
                + "]";
    }
}
