package com.elbelio.smi.cache;

import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_POOLVerAllPool;
import lanvivan.common.Robj_interface_POOLVerPool;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Specialized AbstractVersionChecker for dealing with Pool related
 * configuration changes.
 * 
 */
public class PoolBranchChecker extends AbstractVersionChecker {

	/**
	 * Does the callbacks to update the modified ThinPools in cache.
	 * 
	 * @param serialNum
	 *            Serial number for beans that need to be updated
	 * @param modifiedTPs
	 *            the Thin Pools that have changed in the array
	 */
	protected static void processModifiedTPs(String serialNum,
			LinkedList<Short> modifiedTPs) {
		// This method is static and takes the serial number explicitly, so it can run without a
		// checker instance. The cache update may also report pools that were added or removed, and
		// those get their own callbacks.
		try {
			ArrayList<ThinPool> addedTPs = new ArrayList<ThinPool>();
			ArrayList<ThinPool> removedTPs = new ArrayList<ThinPool>();
			ThinPool[] tps = ThinPool.modifyThinPoolsInCache(modifiedTPs,
					addedTPs, removedTPs, serialNum);
			// The MODIFY callback fires with whatever the cache update returned, even when nothing
			// was reported as added or removed.
			CacheUpdater.doCallback(serialNum, CacheUpdateType.MODIFY,
					CacheUpdater.CallBackType.THINPOOL, tps);
			if (!addedTPs.isEmpty()) {
				tps = addedTPs.toArray(new ThinPool[addedTPs.size()]);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.ADD,
						CacheUpdater.CallBackType.THINPOOL, tps);
			}
			if (!removedTPs.isEmpty()) {
				tps = removedTPs.toArray(new ThinPool[removedTPs.size()]);
				CacheUpdater.doCallback(serialNum, CacheUpdateType.DELETE,
						CacheUpdater.CallBackType.THINPOOL, tps);
			}
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying modify "
					+ "thinPools in " + serialNum, e);
		} finally {
			// The caller's list is emptied whether or not the update succeeded.
			modifiedTPs.clear();
		}
	}

	/**
	 * Default constructor.
	 * 
	 * @param serialNum
	 *            the reference to the serial numbered array to associate with
	 *            this instance
	 */
	protected PoolBranchChecker(String serialNum) {
		super(serialNum);
		// Registration happens in the constructor, under the POOL version ID.
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.POOL, this);
	}

	/**
	 * Checks if artifact version has changed.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		Robj_interface_POOLVerAllPool current = (Robj_interface_POOLVerAllPool) currentChildren[0];
		Robj_interface_POOLVerAllPool prev = (Robj_interface_POOLVerAllPool) prevChildren[0];
		// A change in either the version or the summary version triggers the per-pool scan.
		if (current.getNVer() != prev.getNVer()
				|| prev.getNSummaryVer() != current.getNSummaryVer()) {
			mLogger.info("Change detected in AllPool branch");
			versionChangeChecker(current.getObjChildren(),
					prev.getObjChildren());
		}
	}

	/**
	 * Compares two cached array configuration versions and based on which is
	 * null (if any) determine if the thinPool was added, has been modified or
	 * removed.
	 * 
	 * @param current
	 *            the current array version
	 * @param previous
	 *            the previous array version
	 * @param index
	 *            the index in the array where the two previous arrays overlap
	 * @param addedTPs
	 *            a list of added Thin Pools
	 * @param modifiedTPs
	 *            a list of modified Thin Pools
	 * @param deletedTPs
	 *            a list of deleted Thin Pools
	 */
	private void ComparePoolVerPool(Robj_interface_POOLVerPool current,
			Robj_interface_POOLVerPool previous, short index,
			LinkedList<Short> addedTPs, LinkedList<Short> modifiedTPs,
			LinkedList<Short> deletedTPs) {
		// The array position serves as the pool index. A position that is null on both sides holds
		// no pool; one side null means created or removed. Equal versions record nothing.
		if (null == current && null == previous)
			return;
		if (null != current && null == previous) {
			mLogger.info("thinPool: " + index + ", has has been created");
			addedTPs.offer(index);
		} else if (null == current & null != previous) {
			mLogger.info("ThinPool: " + index + ", has been removed");
			deletedTPs.offer(index);
		} else if (current.getNVer() != previous.getNVer()) {
			mLogger.info("Possible change to ThinPool: " + index);
			modifiedTPs.offer(index);
		}
	}

	/**
	 * Causes the addition of ThinPools to the cache.
	 * 
	 * @param addedTPs
	 *            a list of the indexes for the ThinPools that were added
	 */
	private void processAddedTPs(LinkedList<Short> addedTPs) {
		// The list is cleared in finally, so a failed add is not retried from this list.
		try {
			mLogger.info("Adding " + addedTPs.size() + " ThinPools to cache");
			ThinPool[] tps = ThinPool.addThinPoolsToCache(addedTPs,
					getSerialNumber());
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD,
					CacheUpdater.CallBackType.THINPOOL, tps);
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying add ThinPools "
					+ "to " + getSerialNumber(), e);
		} finally {
			addedTPs.clear();
		}
	}

	/**
	 * Helper method for handling added/removed/modified Pool Thin Pools.
	 * 
	 * @param addedTPs
	 *            the indexes of the added Thin Pools
	 * @param deletedTPs
	 *            the indexes of the deleted Thin Pools
	 * @param modifiedTPs
	 *            the indexes of the modified Thin Pools
	 */
	private void processAffectedTPs(LinkedList<Short> addedTPs,
			LinkedList<Short> deletedTPs, LinkedList<Short> modifiedTPs) {

		// Process removes and adds first
		if (null != deletedTPs && deletedTPs.size() > 0)
			processDeletedTPs(deletedTPs);
		// Adds run after deletes have been applied and before modifications. Each handler clears
		// its own list.
		if (null != addedTPs && addedTPs.size() > 0)
			processAddedTPs(addedTPs);
		// Then the modifications
		if (null != modifiedTPs && modifiedTPs.size() > 0)
			processModifiedTPs(getSerialNumber(), modifiedTPs);
	}

	/**
	 * Causes the removal of specified ThinPools
	 * 
	 * @param deletedTPs
	 *            a list of the indexes for the ThinPools that were deleted.
	 */
	private void processDeletedTPs(LinkedList<Short> deletedTPs) {
		try {
			mLogger.info("Removing " + deletedTPs.size()
					+ " ThinPools from cache");
			// The removed pools returned by the cache are what the DELETE callback reports.
			ThinPool[] tps = ThinPool.removeThinPoolsFromCache(deletedTPs,
					getSerialNumber());
			CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE,
					CacheUpdater.CallBackType.THINPOOL, tps);
		} catch (WBEMException e) {
			mLogger.log(Level.SEVERE, "Exception occurred trying remove "
					+ "ThinPools from " + getSerialNumber(), e);
		} finally {
			deletedTPs.clear();
		}
	}

	/**
	 * For the details in the two read-only arrays, this method will examine the
	 * version of each member and then create the array (if new) or modifies the
	 * current pool for the array
	 * 
	 * @param current
	 *            current array of POOLVerPool
	 * @param previous
	 *            previous array of POOLVerPool
	 */
	private void versionChangeChecker(Robj_interface_VerLeaf[] current,
			Robj_interface_VerLeaf[] previous) {
		/* Readability and type safety */
		Robj_interface_POOLVerPool[] currentPoolVer = (Robj_interface_POOLVerPool[]) current;
		// The casts apply to the arrays themselves, so the runtime array type must be
		// POOLVerPool[]. A shorter previous array throws ArrayIndexOutOfBoundsException.
		Robj_interface_POOLVerPool[] previousPoolVer = (Robj_interface_POOLVerPool[]) previous;
		// Indexes are appended in ascending position order.
		LinkedList<Short> modifiedTPs = new LinkedList<Short>();
		LinkedList<Short> deletedTPs = new LinkedList<Short>();
		LinkedList<Short> addedTPs = new LinkedList<Short>();
		// The previous array is expected to be as long as the current one
		for (short index = 0; index < current.length; index++) {
			ComparePoolVerPool(currentPoolVer[index], previousPoolVer[index],
					index, addedTPs, modifiedTPs, deletedTPs);
		}
		// After this call all three lists are empty, because each non-empty one is cleared by its
		// handler.
		processAffectedTPs(addedTPs, deletedTPs, modifiedTPs);
	}
}
