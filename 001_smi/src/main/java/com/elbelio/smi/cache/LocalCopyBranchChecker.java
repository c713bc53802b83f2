package com.elbelio.smi.cache;

import com.elbelio.smi.common.PairInfo;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo2;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_RJiCUIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_SIVerAllPair;
import lanvivan.common.Robj_interface_SIVerPairPerCU;
import lanvivan.common.Robj_interface_VerLeaf;
import lanvivan.serverux.data.SANRmiException;

/**
 * Concrete VersionChecker implementation for detecting version changes in Local
 * Copy ALL branch.
 */
public class LocalCopyBranchChecker extends AbstractVersionChecker {

 /**
  * Default constructor.
  * 
  * @param serialNum the serial number to associate with this version checker
  *          instance
  */
 protected LocalCopyBranchChecker(String serialNum) {
  super(serialNum);
  // Registration happens in the constructor, under the LOCAL_COPY version ID.
  CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.LOCAL_COPY,
    this);
 }

 /**
  * Performs version checks between the two VerLeaf parents for the Local Copy
  * configuration.
  * 
  * {@inheritDoc}
  */
 @Override
 public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
   Robj_interface_VerLeaf[] prevChildren)
 {
  /*
   * The first element of each index array is the SIVer all pair entry.
   */
  Robj_interface_SIVerAllPair current = (Robj_interface_SIVerAllPair) currentChildren[0];
  // There is no null check here, so a null first element on either side throws to the caller.
  Robj_interface_SIVerAllPair prev = (Robj_interface_SIVerAllPair) prevChildren[0];
  // A change in either the version or the summary version triggers the per-CU scan.
  if (current.getNVer() != prev.getNVer()
    || prev.getNSummaryVer() != current.getNSummaryVer())
  {
   mLogger.info("Change detected in LOCAL COPY ALL branch");
   versionChangeChecker(current.getObjChildren(), prev.getObjChildren());
  }
 }

 /**
  * Obtains the indexes to request Logical Device indexes from the SMI-S
  * provider based on a Set of the control units that have changed.
  * 
  * @param changedCUs the CUs that had configuration changes
  * @return the indexes of the LDEVs to request from the SMI-S provider
  * @throws WBEMException if there was a problem communicating with the provider
  * @throws RemoteException if there was a problem communicating with the RMI
  *           server
  * @throws SANRmiException if the RMI server threw an error
  */
 private Robj_interface_RJiLDEVIndex[] getLDEVIndexArrayFromChangedCUs(
   Set<Short> changedCUs) throws WBEMException, RemoteException,
   SANRmiException
 {
  RMIObjectCache objCache = RMIObjectMapping.getRMIObjectMapping(
    getSerialNumber()).getRMIObject();
  // The array is sized to the set. HashSet iteration order is unspecified, so entries are not in
  // CU order.
  Robj_interface_RJiCUIndex[] cuIdxArray = new Robj_interface_RJiCUIndex[changedCUs
    .size()];
  // Create a RJiCUIndex for the changedCUs, always on LDKC 0
  int index = 0;
  for (short cuNumber : changedCUs) {
   cuIdxArray[index] = (Robj_interface_RJiCUIndex) objCache
     .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJICUINDEX);
   cuIdxArray[index].setSLDKC((short) 0);
   cuIdxArray[index].setSCU(cuNumber);
   index++;
  }
  // The LDEV indexes come only from the CUs that changed, all on LDKC 0.
  return objCache.getLDEVIndex(cuIdxArray);
 }

 /**
  * For the details in the two read-only arrays, this method will examine the
  * version of each member and check for changes.
  * 
  * @param current current array of SIVerPairPerCU
  * @param previous previous array of SIVerPairPerCU
  */
 private void versionChangeChecker(Robj_interface_VerLeaf[] current,
   Robj_interface_VerLeaf[] previous)
 {
  /*
   * Readability and type safety, second array is only ever
   * Robj_interface_SIVerPairPerCU
   */
  Robj_interface_SIVerPairPerCU[] currentPerCU = (Robj_interface_SIVerPairPerCU[]) current;
  // The casts apply to the arrays themselves, so the runtime array type must be SIVerPairPerCU[],
  // not just its elements. The array position is used as the CU number. The previous array must be
  // at least as long as the current one.
  Robj_interface_SIVerPairPerCU[] previousPerCU = (Robj_interface_SIVerPairPerCU[]) previous;
  Set<Short> changedCUs = new HashSet<Short>();

  for (short cuNumber = 0; cuNumber < currentPerCU.length; cuNumber++) {
   Robj_interface_SIVerPairPerCU curVal = currentPerCU[cuNumber];
   Robj_interface_SIVerPairPerCU prevVal = previousPerCU[cuNumber];
   // A CU that is null on one side only counts as added or removed. When both sides are present,
   // only a version difference counts as a change.
   if (null == curVal && null == prevVal)
    continue;
   if (null != curVal && null == prevVal) {
    mLogger.info("CU, " + cuNumber + ", has had ALL Pair Info added");
    changedCUs.add(cuNumber);
   } else if (null == curVal & null != prevVal) {
    mLogger.info("CU, " + cuNumber + ", has had ALL Pair Info removed");
    changedCUs.add(cuNumber);
   } else if (curVal.getNVer() != prevVal.getNVer()) {
    mLogger.info("CU " + cuNumber + " has had Pair Info modified");
    changedCUs.add(cuNumber);
   }
  }
  // No provider calls are made when no CU changed.
  if (!changedCUs.isEmpty()) {
   try {
    Robj_interface_RJiLDEVIndex[] ldevIdxArray = getLDEVIndexArrayFromChangedCUs(changedCUs);
    // PairInfo is refreshed before SnapshotInfo2, and no callback is raised for PairInfo here.
    PairInfo.modifyCache(ldevIdxArray, getSerialNumber());
    /*
     * 3 value for 3 possible operations
     */
    List<SnapshotInfo2> addedSIs = new ArrayList<SnapshotInfo2>();
    List<SnapshotInfo2> removedSIs = new ArrayList<SnapshotInfo2>();
    List<SnapshotInfo2> modifiedSIs = new ArrayList<SnapshotInfo2>();
    // The argument order is added, modified, removed, which is not the order the lists are
    // declared in.
    SnapshotInfo2.modifyCache(ldevIdxArray, changedCUs, addedSIs,
      modifiedSIs, removedSIs, getSerialNumber());
    // Callbacks fire only for non-empty lists, in the order MODIFY, ADD, DELETE.
    if (null != modifiedSIs && !modifiedSIs.isEmpty()) {
     CacheUpdater
       .doCallback(getSerialNumber(), CacheUpdateType.MODIFY,
         CacheUpdater.CallBackType.SNAPSHOT,
         modifiedSIs.toArray(new SnapshotInfo2[modifiedSIs
           .size()]));
    }
    if (null != addedSIs && !addedSIs.isEmpty()) {
     CacheUpdater.doCallback(
       getSerialNumber(),
       CacheUpdateType.ADD,
       CacheUpdater.CallBackType.SNAPSHOT,
       addedSIs.toArray(new SnapshotInfo2[addedSIs.size()]));
    }
    if (null != removedSIs && !removedSIs.isEmpty()) {
     CacheUpdater
       .doCallback(getSerialNumber(), CacheUpdateType.DELETE,
         CacheUpdater.CallBackType.SNAPSHOT,
         removedSIs.toArray(new SnapshotInfo2[removedSIs
           .size()]));
    }
   } catch (SANRmiException sre) {
    // SANRmiException is caught ahead of Exception so its English message is logged. Any failure
    // skips the callbacks that have not fired yet.
    mLogger.log(Level.SEVERE, "RMI error while updating "
      + "SnapshotInfo2: " + sre.getErrMsgEn(), sre);
   } catch (Exception e) {
    mLogger.log(Level.SEVERE, "Exception while updating "
      + "SnapshotInfo2", e);
   }
  }
 }

}
