/*
 * Keeps one process-wide checker that works out which iSCSI target ports were added, modified or
 * removed for a storage serial number. Each non-empty group goes to CacheUpdater as a
 * PORTHOSTGROUP callback of type MODIFY, ADD or DELETE. A check starts either from the version
 * checker calling checkVersionDetails or from a PHGI resource group change arriving through
 * RSGUpdated. A static volatile flag allows only one check at a time, and overlapping calls return
 * at once instead of waiting.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.ResourceGroupInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

public class ISCSITargetPortChecker extends AbstractVersionChecker
		implements ResourceGroupInfoVersionChecker.RSGUpdateCallback {

	/**
	 * Static, so it guards checks across the whole process rather than per instance.
	 */
	static volatile boolean isCheckRunning = false;

	static volatile ISCSITargetPortChecker singleton = null;

	/**
	 * serialNum is used only when the first instance is created; later calls return that singleton
	 * whatever serial number they pass.
	 */
	protected static ISCSITargetPortChecker getISCSITargetPortChecker(
			String serialNum) {
		ISCSITargetPortChecker ret = singleton;

		if (null == ret) {
			synchronized (ISCSITargetPortChecker.class) {
				ret = singleton;

				if (null == ret) {
					ret = new ISCSITargetPortChecker(serialNum);
					singleton = ret;
				}
			}
		}
		return ret;
	}

	private ISCSITargetPortChecker(String serialNum) {
		super(serialNum);
		
		//register for update notification for changes to resource groups that
		//may affect iSCSI port stuff
		ResourceGroupInfoVersionChecker.registerForRSGUpdates(ResourceGroupInfo.SearchType.PHGI, this);

	}

	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {

		// Unlocked fast check, then a recheck under the lock so that only one caller can set the
		// flag.
		if (isCheckRunning) {
			return;
		}
		synchronized (this) {
			if (isCheckRunning) {
				return;
			}
			isCheckRunning = true;
		}

		try {
			mLogger.log(Level.INFO, "{0} starting", getClass().getName());

			List<ISCSITargetPort> added = new ArrayList<ISCSITargetPort>();
			List<ISCSITargetPort> modified = new ArrayList<ISCSITargetPort>();
			List<ISCSITargetPort> removed = new ArrayList<ISCSITargetPort>();

			// get any added/modified/removed ISCSITargetPort objects
			ISCSITargetPort.update(getSerialNumber(), added, modified, removed);
			
			mLogger.log(
					Level.INFO,
					"ISCSITargetPort added: {0}, modified {1}, removed {2}",
					new Object[] { added.size(), modified.size(),
							removed.size() });

			// Callbacks fire in the order modify, add, delete, and an empty group sends nothing.
			if (!modified.isEmpty()) {
				CacheUpdater.doCallback(
						getSerialNumber(),
						CacheUpdateType.MODIFY,
						CacheUpdater.CallBackType.PORTHOSTGROUP,
						modified.toArray(new ISCSITargetPort[modified.size()]));
			}

			if (!added.isEmpty()) {
				CacheUpdater.doCallback(
						getSerialNumber(),
						CacheUpdateType.ADD,
						CacheUpdater.CallBackType.PORTHOSTGROUP,
						added.toArray(new ISCSITargetPort[added.size()]));
			}

			if (!removed.isEmpty()) {
				CacheUpdater.doCallback(
						getSerialNumber(),
						CacheUpdateType.DELETE,
						CacheUpdater.CallBackType.PORTHOSTGROUP,
						removed.toArray(new ISCSITargetPort[removed.size()]));
			}
		} catch (Throwable t) {
			mLogger.log(Level.SEVERE, "Error updating ISCSIPort!", t);
		} finally {
			// Cleared in finally so that an exception cannot block all later checks.
			synchronized (this) {
				isCheckRunning = false;
			}
			mLogger.log(Level.INFO, "{0} exiting", getClass().getName());
		}

	}

	@Override
	public void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedElements,
			TreeSet<String> removedElements) {

		// Both sets must be non-null. checkVersionDetails never reads its child arrays, so passing
		// null there is enough to trigger a full recheck.
		if (!addedElements.isEmpty()
				|| !removedElements.isEmpty()) 
		{
			// resources added or removed that may affect iSCSI hostgroup 
			// or port
			checkVersionDetails(null, null);
		}

	}
}
