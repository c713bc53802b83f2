package com.elbelio.smi.common;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Objects;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiPdevInfo;

/**
 * One physical drive of an array, as an entry of the array's {@link PDEVInfo}.
 */
public class PDEVInfoEntry extends AbstractBaseCommonObject
{
    private static final long serialVersionUID = 1L;

    private static final Class<PDEVInfoEntry[]> clz = PDEVInfoEntry[].class;

    private final int mPdevNo;

    private final String mLocation;

    private final String mDriveType;

    private final int mRpm;

    private final int mCapacityGB;

    private final String mParityGroup;

    PDEVInfoEntry(String serialNumber, Robj_interface_RJiPdevInfo pdev)
    {
        super(serialNumber);
        mPdevNo = pdev.getIPdevNo();
        mLocation = pdev.getVLocation();
        mDriveType = pdev.getVDriveType();
        mRpm = pdev.getIRpm();
        mCapacityGB = pdev.getICapacityGB();
        mParityGroup = pdev.getVParityGroup();
    }

    /**
     * Brings the cached entries of an array in step with its cached {@link PDEVInfo} (refreshed by
     * {@link PDEVInfo#modifyCachedPDEVInfoClass(String)} before) and reports the differences. A
     * drive is identified by its number; a modified entry is reported as it was before the change.
     * If no entries were cached yet, they are cached now and nothing is reported.
     *
     * @param added receives the entries of new drives
     * @param modified receives the entries of changed drives, before the change
     * @param removed receives the entries of drives that are gone
     * @param serialNumber the array
     * @throws WBEMException if the array cannot be read
     */
    public static void updateCachedEntries(LinkedList<PDEVInfoEntry> added, LinkedList<PDEVInfoEntry> modified,
            LinkedList<PDEVInfoEntry> removed, String serialNumber) throws WBEMException
    {
        synchronized (PDEVInfo.class)
        {
            PDEVInfo info = PDEVInfo.getCachedPDEVInfo(serialNumber);
            CacheSync.update(serialNumber, clz, Arrays.asList(info.getEntries()), null,
                    PDEVInfoEntry::getPdevNo, null, added, modified, removed);
        }
    }

    /** Caches the entries of a drive list; the caller holds the PDEVInfo lock. */
    static void cache(String serialNumber, PDEVInfoEntry[] entries) throws WBEMException
    {
        CacheSync.update(serialNumber, clz, Arrays.asList(entries), null, PDEVInfoEntry::getPdevNo, null,
                new LinkedList<PDEVInfoEntry>(), new LinkedList<PDEVInfoEntry>(), new LinkedList<PDEVInfoEntry>());
    }

    public int getPdevNo()
    {
        return mPdevNo;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
        {
            return false;
        }
        PDEVInfoEntry other = (PDEVInfoEntry) obj;
        return mPdevNo == other.mPdevNo && mRpm == other.mRpm && mCapacityGB == other.mCapacityGB
                && Objects.equals(mLocation, other.mLocation) && Objects.equals(mDriveType, other.mDriveType)
                && Objects.equals(mParityGroup, other.mParityGroup);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), mPdevNo, mLocation, mDriveType, mRpm, mCapacityGB, mParityGroup);
    }

    @Override
    public String toString()
    {
        return "PDEVInfoEntry [pdev=" + mPdevNo + ", location=" + mLocation + ", type=" + mDriveType + ", rpm="
                + mRpm + ", capacityGB=" + mCapacityGB + ", pg=" + mParityGroup + "]";
    }
}
