package com.elbelio.smi.cache;

import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.LUSEInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_BASICVerAllLUSE;
import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Specialized AbstractVersionChecker for dealing with BaseConfVerAllLUSE
 * changes.
 */
public class LUSEBranchChecker extends AbstractVersionChecker {

 /**
  * Default constructor.  Registers this checker as a listener.
  * 
  * @param serialNum reference to the array this checker is associated with
  */
 protected LUSEBranchChecker(String serialNum) {
  // The checker registers itself during construction, so every new instance is added to the BASIC
  // version checkers.
  super(serialNum);
  CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.BASIC, this);
 }

 /**
  * Overridden from AbstractVersionChecker
  */
 @Override
 public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
   Robj_interface_VerLeaf[] prevChildren)
 {
  // Element 4 of each children array is cast to the LUSE version leaf, so both arrays need at
  // least five elements. This cast runs outside the try in CompareAllLUSEBranch, so a wrong type
  // there reaches the caller as a ClassCastException.
  CompareAllLUSEBranch(
    (Robj_interface_BASICVerAllLUSE) currentChildren[4],
    (Robj_interface_BASICVerAllLUSE) prevChildren[4]);
 }

 /**
  * Recalculates the LUSE information in the cache, if necessary.
  * 
  * @param current the current indexing structure for the VerLeaf associated
  *          with LUSE information.
  * @param prior the previous indexing structure for the VerLeaf associated
  *          with LUSE information.
  */
 private void CompareAllLUSEBranch(Robj_interface_BASICVerAllLUSE current,
   Robj_interface_BASICVerAllLUSE prior)
 {
  // Any Throwable is logged and swallowed. A failure part-way through skips the remaining DN
  // update and callbacks.
  try {
   ArrayList<LUSEInfo> added = new ArrayList<LUSEInfo>();

   ArrayList<LUSEInfo> removed = new ArrayList<LUSEInfo>();

   /*
    * Only one side being null counts as a change; both null is ignored.
    */
   if ((null != current || null != prior)
     && (null == current || null == prior || current.getNVer() != prior
       .getNVer()))
   {
    // When both versions are equal, the cache and the DNs are left as they are.
    mLogger.log(Level.INFO, "Detected change in ALL LUSE version on {0}",
      getSerialNumber());
    LUSEInfo.modifyCachedLUSE(added, removed, getSerialNumber());
    // The LUSE cache is rebuilt first and fills both lists. DN updates then run before the
    // listeners are told. ADD and DELETE callbacks fire even when their arrays are empty.
    updateDNs(added, removed);
    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD,
      CacheUpdater.CallBackType.LUSE, added
        .toArray(new LUSEInfo[added.size()]));
    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE,
      CacheUpdater.CallBackType.LUSE, removed
        .toArray(new LUSEInfo[removed.size()]));
   }
  } catch (Throwable e) {
   mLogger.log(Level.SEVERE, "Exception occurred trying "
     + "modify DNs in cache.", e);
  }
 }

 /**
  * For the entries in the added and removed list for LUSE configuration
  * changes it will mark the added components as DNs to add, and created
  * entries for the head LDEVs that are to be modified. After transforming
  * the data into the correct strucures, we defer to the parent class/LDEV
  * branch checker to fix the DNs.
  * 
  * @param added the list of LUSE information that was added
  * @param removed the list of LUSE information that was removed
  */
 private void updateDNs(List<LUSEInfo> added, List<LUSEInfo> removed) {
  // One counter is shared by both loops; each for loop resets it to 0.
  int index = 0;

  LinkedList<Short[]> addedDNs = new LinkedList<Short[]>();

  LinkedList<Short[]> modifiedDNs = new LinkedList<Short[]>();

  LinkedList<Short[]> removedDNs = new LinkedList<Short[]>();

  for (LUSEInfo luse : added) {
   Long[] componentVals = luse.getComponents();
   for (index = 0; index < componentVals.length; index++) {
    Long componentVal = componentVals[index];
    // Only elements 1 and 2 of the returned array are passed on; element 0 is not used here.
    short[] CUandLDEV = BaseDeviceNumber.getDevIdStringValues(
      componentVal.toString());
    // The first component's DN is marked modified. Every later component is listed as both removed
    // and added, so its DN is rebuilt whether the LUSE was added or removed.
    if (0 == index)
     LDEVBranchChecker.addModifiedDN2List(CUandLDEV[1],
       CUandLDEV[2], modifiedDNs);
    else {
     LDEVBranchChecker.addRemovedDN2List(CUandLDEV[1],
       CUandLDEV[2], removedDNs);
     LDEVBranchChecker.addAddedDN2List(CUandLDEV[1],
       CUandLDEV[2], addedDNs);
    }
   }
  }
  for (LUSEInfo luse : removed) {
   Long[] componentVals = luse.getComponents();
   for (index = 0; index < componentVals.length; index++) {
    Long componentVal = componentVals[index];
    short[] CUandLDEV = BaseDeviceNumber.getDevIdStringValues(
      componentVal.toString());
    if (0 == index)
     LDEVBranchChecker.addModifiedDN2List(CUandLDEV[1],
       CUandLDEV[2], modifiedDNs);
    else {
     LDEVBranchChecker.addAddedDN2List(CUandLDEV[1], CUandLDEV[2],
       addedDNs);
     LDEVBranchChecker.addRemovedDN2List(CUandLDEV[1],
       CUandLDEV[2], removedDNs);
    }
   }
  }
  // All three lists are handed over together, after both the added and the removed LUSEs have been
  // walked.
  LDEVBranchChecker.processAffectedDNs(addedDNs, modifiedDNs, removedDNs,
    getSerialNumber());
 }
}
