package com.elbelio.smi.cache;

import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.PoolNickname;

import java.util.LinkedList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * The concrete implementation of the AbstractVersionChecker that is used for
 * processing updates to both LDev and pool nicknames.
 */

public class NicknameVersionChecker extends AbstractVersionChecker {

 /**
  * Default constructor.  Registers the object with the CacheUpdater instance
  * to monitor version changes.
  * 
  * @param serialNum the reference to the serial numbered array associated
  * with this checker.
  */
 protected NicknameVersionChecker(String serialNum) {
  super(serialNum);
  // Registers under the NICKNAME version ID, where one checker handles both LDEV and pool
  // nicknames.
  CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.NICKNAME, this);
 }

 /**
  * Updates the cached Logical Device Nick Names when both VerLeafs are
  * present.
  * 
  * @param currentChildren the LDEV Nickname information VerLeaf
  * @param prevChildren the previous LDEV Nickname information VerLeaf
  */
 private void checkLDevVersionDetails(Robj_interface_VerLeaf currentChildren,
   Robj_interface_VerLeaf prevChildren)
 {
  // If either leaf is null, the event is only logged and the cache is left unchanged.
  if (null == currentChildren || null == prevChildren) {
   mLogger.info("VerLeaf can not be null, current: " + currentChildren
     + ", prior: " + prevChildren);
   return;
  }
  LinkedList<LDevNickname> added = new LinkedList<LDevNickname>();
  LinkedList<LDevNickname> removed = new LinkedList<LDevNickname>();
  LinkedList<LDevNickname> modified = new LinkedList<LDevNickname>();
  try {
   // There is no version comparison for LDEV nicknames: the cache is refreshed every time both
   // leaves are present.
   LDevNickname.modifyCachedNickename(added, removed, modified,
     getSerialNumber());
   // Callbacks fire only for non-empty lists, in the order MODIFY, DELETE, ADD.
   if (!modified.isEmpty()) {
    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY,
      CacheUpdater.CallBackType.LDEVNICKNAME, modified
        .toArray(new LDevNickname[modified.size()]));
    modified = null;
   }
   if (!removed.isEmpty()) {
    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE,
      CacheUpdater.CallBackType.LDEVNICKNAME, removed
        .toArray(new LDevNickname[removed.size()]));
    removed = null;
   }
   if (!added.isEmpty()) {
    CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD,
      CacheUpdater.CallBackType.LDEVNICKNAME, added
        .toArray(new LDevNickname[added.size()]));
    added = null;
   }

  } catch (WBEMException we) {
   // Only WBEMException is caught. Any other exception propagates through checkVersionDetails, and
   // the pool check then does not run.
   mLogger.log(Level.SEVERE,
     "Excpetion occurred trying to update LDEV Nicknames: " + we, we);
  }

 }

 /**
  * Checks the current and prior Pool Nickname version numbers and updates the
  * pool information if there was a difference.
  * 
  * @param currentChildren the Pool Nickname information VerLeaf
  * @param prevChildren the previous Pool Nickname information VerLeaf
  */
 private void checkPoolVersionDetails(Robj_interface_VerLeaf currentChildren,
   Robj_interface_VerLeaf prevChildren)
 {

  if (null == currentChildren || null == prevChildren) {
   mLogger.info("VerLeaf can not be null, current: " + currentChildren
     + ", prior: " + prevChildren);
   return;
  }
  // Unlike LDEV nicknames, pool nicknames are refreshed only when the leaf version differs.
  if (currentChildren.getNVer() != prevChildren.getNVer()) {
   LinkedList<PoolNickname> added = new LinkedList<PoolNickname>();
   LinkedList<PoolNickname> removed = new LinkedList<PoolNickname>();
   LinkedList<PoolNickname> modified = new LinkedList<PoolNickname>();
   try {
    // Arguments are passed as added, removed, modified, matching the LDEV nickname call.
    PoolNickname.modifyCachedNickename(added, removed, modified,
      getSerialNumber());
    if (!modified.isEmpty()) {
     CacheUpdater.doCallback(getSerialNumber(),
       CacheUpdateType.MODIFY,
       CacheUpdater.CallBackType.POOLNICKNAME,
       modified.toArray(new PoolNickname[modified.size()]));
     modified = null;
    }
    if (!removed.isEmpty()) {
     CacheUpdater.doCallback(getSerialNumber(),
       CacheUpdateType.DELETE,
       CacheUpdater.CallBackType.POOLNICKNAME,
       removed.toArray(new PoolNickname[removed.size()]));
     removed = null;
    }
    if (!added.isEmpty()) {
     CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD,
       CacheUpdater.CallBackType.POOLNICKNAME, added
         .toArray(new PoolNickname[added.size()]));
     added = null;
    }
   } catch (WBEMException we) {
    mLogger.log(Level.SEVERE,
      "Excpetion occurred trying to update Pool Nicknames: "
        + we, we);
   }
  }
 }

 /**
  * Examines the first two array elements of the indexing array and delegates
  * to the appropriate method for version checking.
  * 
  * {@inheritDoc}
  */
 @Override
 public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
   Robj_interface_VerLeaf[] prevChildren)
 {
  // Element 0 holds LDEV nicknames and element 1 holds pool nicknames, so both arrays need at
  // least two elements. The LDEV check runs first.
  checkLDevVersionDetails(currentChildren[0], prevChildren[0]);
  checkPoolVersionDetails(currentChildren[1], prevChildren[1]);
 }
}
