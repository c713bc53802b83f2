package com.elbelio.smi.cache;

import com.elbelio.smi.common.PDEVInfo;
import com.elbelio.smi.common.PDEVInfoEntry;

import java.util.LinkedList;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_BASICVerAllPG;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Watches element 1 of the BASIC branch, which it shares with LUSEBranchChecker under the same
 * version ID.
 */
public class PDEVInfoChecker extends AbstractVersionChecker {

 /**
  * Default constructor. Registers itself with the CacheUpdater instance to be
  * used to monitor version changes.
  * 
  * @param serialNum the reference for the serial numbered array for which this
  *          instance is monitoring.
  */
 protected PDEVInfoChecker(String serialNum) {
  super(serialNum);
  CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
 }

 /**
  * Simply delegates to a comparison routine for the physical disk information
  * indexing classes.
  */
 @Override
 public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
   Robj_interface_VerLeaf[] prevChildren)
 {
  // This cast runs outside any try, so a wrong type reaches the caller.
  comparePDEVInfoEntryBranch(
    (Robj_interface_BASICVerAllPG) currentChildren[1],
    (Robj_interface_BASICVerAllPG) prevChildren[1]);
 }

 /**
  * Detects changes between PDEV information packets and updates the cache if
  * necessary.
  * 
  * @param current the current indexing for the VerLeaf
  * @param prior the previous version of indexing information for the VerLeaf
  */
 private void comparePDEVInfoEntryBranch(
   Robj_interface_BASICVerAllPG current,
   Robj_interface_BASICVerAllPG prior)
 {
  // No null check is made, so a null leaf on either side throws to the caller. A change in either
  // the version or the summary version triggers a refresh.
  if (current.getNVer() != prior.getNVer()
    || current.getNSummaryVer() != prior.getNSummaryVer())
  {
   mLogger.info("Detected change in PDEVInfoEntry");
   updatePDEVInfo();
  }
 }

 /**
  * Updates the cache and if necessary invokes callbacks that the Physical disk
  * information has been updated.
  */
 private void updatePDEVInfo() {
  try {
   /*
    * Modify the cached PDEVInfo class first.
    */
   PDEVInfo updated = PDEVInfo.modifyCachedPDEVInfoClass(getSerialNumber());
   // A null result skips only the class-level callback; the per-entry update still runs.
   if (null != updated) {
    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY,
      CacheUpdater.CallBackType.PDEVINFO, new PDEVInfo[] { updated });
   }
   /*
    * Now for each individual one, rinse and repeat.
    */
   LinkedList<PDEVInfoEntry> added = new LinkedList<PDEVInfoEntry>();
   LinkedList<PDEVInfoEntry> modified = new LinkedList<PDEVInfoEntry>();
   LinkedList<PDEVInfoEntry> removed = new LinkedList<PDEVInfoEntry>();
   // The argument order is added, modified, removed.
   PDEVInfoEntry.updateCachedEntries(added, modified, removed,
     getSerialNumber());
   mLogger.log(
     Level.INFO,
     "PDEVInfoEntry Modified: {0}, Added: {1}, Removed: {2}",
     new Object[] { modified.size(), added.size(), removed.size() });
   // Entry callbacks fire even for empty arrays, in the order DELETE, ADD, MODIFY.
   CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE,
     CacheUpdater.CallBackType.PDEVINFOENTRY, removed
       .toArray(new PDEVInfoEntry[removed.size()]));
   CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD,
     CacheUpdater.CallBackType.PDEVINFOENTRY, added
       .toArray(new PDEVInfoEntry[added.size()]));
   CacheUpdater.doCallback(getSerialNumber(),
     CacheUpdateType.MODIFY, CacheUpdater.CallBackType.PDEVINFOENTRY,
     modified.toArray(new PDEVInfoEntry[modified.size()]));
  } catch (Throwable we) {
   mLogger.log(Level.SEVERE,
     "Excpetion occurred trying to update PDEVInfo: " + we, we);
  }
 }
}
