package com.elbelio.smi.cache;

import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.GuardRetentionInfo;
import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Keeps the cached LDEVs (DeviceNumber) of an array in step with the array. It watches child [0]
 * of the BASIC branch, the LDEVs, whose children are the versions of CU 0..255 of LDKC 0 (null for
 * a CU that does not exist). For each CU whose version changed it compares the cached LDEVs with
 * the array's and hands the added, modified and removed ones to {@link #processAffectedDNs}, which
 * the LUSE checker uses too. Lists of LDEVs are {cu, ldev} pairs of LDKC 0.
 */
public class LDEVBranchChecker extends AbstractVersionChecker {

    private static final short LDKC = 0;

    /**
     * Registers for the BASIC branch and caches the array's LDEVs, the baseline the first change
     * is compared with.
     */
    protected LDEVBranchChecker(String serialNumber) {
        super(serialNumber);
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
        try {
            DeviceNumber.cache(RMIObjectMapping.getRMIObjectMapping(serialNumber));
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Unable to cache the LDEVs of " + serialNumber + ", they are cached on first use", t);
        }
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren) {
        try {
            Robj_interface_VerLeaf current = currentChildren[0];
            Robj_interface_VerLeaf prior = prevChildren[0];
            if (null != current && null != prior && current.getNSummaryVer() == prior.getNSummaryVer()) {
                return;
            }
            Robj_interface_VerLeaf[] curCUs = null == current ? new Robj_interface_VerLeaf[0] : current.getObjChildren();
            Robj_interface_VerLeaf[] prevCUs = null == prior ? new Robj_interface_VerLeaf[0] : prior.getObjChildren();
            List<Short> changed = new ArrayList<Short>();
            for (int cu = 0; cu < Math.max(curCUs.length, prevCUs.length); cu++) {
                Robj_interface_VerLeaf c = cu < curCUs.length ? curCUs[cu] : null;
                Robj_interface_VerLeaf p = cu < prevCUs.length ? prevCUs[cu] : null;
                if ((null == c) != (null == p) || (null != c && c.getNVer() != p.getNVer())) {
                    changed.add((short) cu);
                }
            }
            if (changed.isEmpty()) {
                return;
            }
            mLogger.log(Level.INFO, "Detected change in the LDEVs of CUs {0} on {1}", new Object[] { changed, getSerialNumber() });
            RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getRMIObject();
            LinkedList<Short[]> added = new LinkedList<Short[]>();
            LinkedList<Short[]> modified = new LinkedList<Short[]>();
            LinkedList<Short[]> removed = new LinkedList<Short[]>();
            Map<Long, DeviceNumber> now = byDN(DeviceNumber.read(rmiObj, LDKC, changed));
            for (short cu : changed) {
                for (DeviceNumber cached : DeviceNumber.getCachedCU(rmiObj, LDKC, cu)) {
                    DeviceNumber read = now.remove(cached.getDn());
                    if (null == read) {
                        addRemovedDN2List(cu, cached.getLdev(), removed);
                    } else if (!read.equals(cached)) {
                        addModifiedDN2List(cu, cached.getLdev(), modified);
                    }
                }
            }
            for (DeviceNumber read : now.values()) {
                addAddedDN2List(read.getCu(), read.getLdev(), added);
            }
            processAffectedDNs(added, modified, removed, getSerialNumber());
            // A CU whose version changed with no LDEV changed had a guard or retention term set.
            for (short cu : changed) {
                if (!listsCU(cu, added) && !listsCU(cu, modified) && !listsCU(cu, removed)) {
                    GuardRetentionInfo.processModifiedCU(cu, getSerialNumber());
                }
            }
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Exception occurred checking the LDEVs of " + getSerialNumber(), t);
        }
    }

    private static Map<Long, DeviceNumber> byDN(List<DeviceNumber> dns) {
        Map<Long, DeviceNumber> ret = new HashMap<Long, DeviceNumber>();
        for (DeviceNumber dn : dns) {
            ret.put(dn.getDn(), dn);
        }
        return ret;
    }

    private static boolean listsCU(short cu, List<Short[]> list) {
        for (Short[] entry : list) {
            if (entry[0] == cu) {
                return true;
            }
        }
        return false;
    }

    private static void addDN2List(short cu, short ldev, LinkedList<Short[]> list) {
        for (Short[] entry : list) {
            if (entry[0] == cu && entry[1] == ldev) {
                return;
            }
        }
        list.add(new Short[] { cu, ldev });
    }

    /** Adds an LDEV to a list of added LDEVs, once. */
    public static void addAddedDN2List(short cu, short ldev, LinkedList<Short[]> list) {
        addDN2List(cu, ldev, list);
    }

    /** Adds an LDEV to a list of modified LDEVs, once. */
    public static void addModifiedDN2List(short cu, short ldev, LinkedList<Short[]> list) {
        addDN2List(cu, ldev, list);
    }

    /** Adds an LDEV to a list of removed LDEVs, once. */
    public static void addRemovedDN2List(short cu, short ldev, LinkedList<Short[]> list) {
        addDN2List(cu, ldev, list);
    }

    /**
     * Brings the cached LDEVs of an array in step for the listed LDEVs: the LDEVs of their CUs are
     * read from the array; a removed LDEV is taken out of the cache, an added one put in (an LDEV
     * listed as removed and added is rebuilt), a modified one replaced, and one that the array no
     * longer has, or newly has, counts as removed or added. Then the LDEV listeners are told,
     * deletions first, then additions, then modifications (with the LDEV as it was before), and
     * the guard retention terms of the CUs are refreshed. When the LDEVs are not cached yet they
     * are cached and nothing is reported. Failures are logged.
     */
    public static void processAffectedDNs(LinkedList<Short[]> added, LinkedList<Short[]> modified, LinkedList<Short[]> removed,
            String serialNumber) {
        try {
            RMIObjectMapping device = RMIObjectMapping.getManagedDevice(serialNumber);
            RMIObjectCache rmiObj = device.getRMIObject();
            if (!DeviceNumber.isCached(rmiObj)) {
                mLogger.log(Level.WARNING, "LDEVs of {0} are not cached, caching them now", serialNumber);
                DeviceNumber.cache(device);
                return;
            }
            Set<Short> cus = new TreeSet<Short>();
            for (List<Short[]> list : List.of(added, modified, removed)) {
                for (Short[] entry : list) {
                    cus.add(entry[0]);
                }
            }
            if (cus.isEmpty()) {
                return;
            }
            Map<Long, DeviceNumber> now = byDN(DeviceNumber.read(rmiObj, LDKC, cus));
            Map<Long, DeviceNumber> cached = new HashMap<Long, DeviceNumber>();
            for (short cu : cus) {
                cached.putAll(byDN(Arrays.asList(DeviceNumber.getCachedCU(rmiObj, LDKC, cu))));
            }
            List<DeviceNumber> gone = new ArrayList<DeviceNumber>();
            List<DeviceNumber> made = new ArrayList<DeviceNumber>();
            List<DeviceNumber> before = new ArrayList<DeviceNumber>();
            Set<DeviceNumber> takeOut = new LinkedHashSet<DeviceNumber>();
            List<DeviceNumber> putIn = new ArrayList<DeviceNumber>();
            for (Short[] entry : removed) {
                DeviceNumber old = cached.get(DeviceNumber.makeUniqueDN(LDKC, entry[0], entry[1]));
                if (null != old) {
                    gone.add(old);
                    takeOut.add(old);
                }
            }
            for (Short[] entry : added) {
                long dn = DeviceNumber.makeUniqueDN(LDKC, entry[0], entry[1]);
                if (null != now.get(dn)) {
                    made.add(now.get(dn));
                    putIn.add(now.get(dn));
                    if (null != cached.get(dn)) {
                        takeOut.add(cached.get(dn));
                    }
                }
            }
            for (Short[] entry : modified) {
                long dn = DeviceNumber.makeUniqueDN(LDKC, entry[0], entry[1]);
                DeviceNumber old = cached.get(dn);
                DeviceNumber current = now.get(dn);
                if (null != old) {
                    takeOut.add(old);
                }
                if (null != current) {
                    putIn.add(current);
                }
                if (null != old && null != current) {
                    before.add(old);
                } else if (null != old) {
                    gone.add(old);
                } else if (null != current) {
                    made.add(current);
                }
            }
            DeviceNumber.replaceInCache(serialNumber, takeOut, putIn);
            mLogger.log(Level.INFO, "Cache update for LDEVs of {0}, Added: {1}, Modified: {2}, Removed: {3}",
                    new Object[] { serialNumber, made.size(), before.size(), gone.size() });
            CacheUpdater.doCallback(serialNumber, CacheUpdateType.DELETE, CacheUpdater.CallBackType.LDEV, gone.toArray(new DeviceNumber[gone.size()]));
            CacheUpdater.doCallback(serialNumber, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV, made.toArray(new DeviceNumber[made.size()]));
            CacheUpdater.doCallback(serialNumber, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEV,
                    before.toArray(new DeviceNumber[before.size()]));
            for (short cu : cus) {
                GuardRetentionInfo.processModifiedCU(cu, serialNumber);
            }
        } catch (Throwable t) {
            mLogger.log(Level.SEVERE, "Exception occurred trying to modify the LDEVs of " + serialNumber + " in the cache", t);
        }
    }
}
