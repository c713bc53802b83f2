/*
 * Combines several child ModifyReplicaSynchronization jobs on one device into a single backend
 * request and records how each child ends. executeJob drives the sequence: validatePairAtrb
 * filters the children by type and current pair status, createSetQSPairInfoINObjectSetPair builds
 * one request from the pairs whose recorded PVol matches the device's, apply2 sends it, and
 * validatePairStatus polls until each pair reaches status 0, fails or times out. Each child's
 * action item is a DeviceNumber array with the PVol at index 0 and the SVol at index 1. The SVol's
 * DN string keys every lookup table. A child that fails any step is marked with an error and
 * removed from the shared child list, so later steps see only the survivors.
 */
package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.elbelio.smi.instrumentation.StorageVolumeInstrumentation;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_MRCFsetQSPairDetail;
import lanvivan.common.Robj_interface_MRCFsetQSPairDetail2;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_IN;
import lanvivan.common.Robj_interface_MRCFsetQSPairInfo_OUT;
import lanvivan.common.Robj_interface_MRCFsetQSPairMain;
import lanvivan.serverux.data.SANRmiException;

public class CoalescedModifyReplicaSynchronization extends Coalescable
{

	
	/**
	 * Returns null when no child remains or when no returned snapshot pair matches its child's
	 * PVol; otherwise returns one request holding a detail entry for each matching pair. Children
	 * whose SVol is not matched are failed and removed here, after the request is built. Backend
	 * SANRmiException and RemoteException are logged and rethrown as WBEMException CIM_ERR_FAILED.
	 */
	private Robj_interface_MRCFsetQSPairInfo_IN createSetQSPairInfoINObjectSetPair() throws WBEMException
	{
	Robj_interface_MRCFsetQSPairInfo_IN ret = null;
		try
		{
	      RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
	      ArrayList<Robj_interface_MRCFsetQSPairDetail2> pairDetailList = new ArrayList<Robj_interface_MRCFsetQSPairDetail2>();
	      List<AbstractJobImpl> childJobs = getAbstractJobImpls();
	      Iterator<AbstractJobImpl> iter = childJobs.iterator();
	      // Maps SVol DN string to the PVol DN string the child asked for. If two children share
	      // an SVol, the later child's PVol overwrites the earlier one.
	      Hashtable<String, String> pairHash = new Hashtable<String, String>();
	      ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();
	      	while(iter.hasNext())
		    {
		    	AbstractJobImpl childJob = iter.next();  	
		    	DeviceNumber[] dns = (DeviceNumber[])childJob.getActionItem();
		    	DeviceNumber dnPVol   = dns[0];
		    	DeviceNumber dnSVol   = dns[1];
				sVolList.add(dnSVol);
				// Each SVol is removed from pairHash once a snapshot info is handled for it, so
				// whatever is left afterwards is an SVol the backend returned nothing for.
				pairHash.put(dnSVol.getDNAsString(), dnPVol.getDNAsString());
	        }
	      	if(!sVolList.isEmpty())
	      	{
	      		ClosableAddableIteratorCB<SnapshotInfo2> callback = new ClosableAddableIteratorCB<SnapshotInfo2>();
	      		SnapshotInfo2.getSnapshotInfo2(rmiObj, callback,sVolList, Boolean.FALSE);
	      		CloseableAddableIterator<SnapshotInfo2> snapshotInfos = callback.getWrappedCloseableAddableIter();
	      		Hashtable<String, String> badSVols = new Hashtable<String, String>();
	      		while(snapshotInfos.hasNext())
	      		{
	      			SnapshotInfo2 snapshotInfo = snapshotInfos.next();
	      			String sVolDNNum = snapshotInfo.getSVolDNString();
	    			String pVolDNNum = pairHash.get(sVolDNNum);
	    			String snapshotInfoPVolDNNum = snapshotInfo.getPVolDNString();
	    			// A pair qualifies only if the backend's PVol for this SVol equals the PVol
	    			// the child supplied. For example, a child asking for PVol 10 and SVol 20,
	    			// where the device reports PVol 11 for SVol 20, is failed.
	    			if( null != pVolDNNum && pVolDNNum.equals(snapshotInfoPVolDNNum))
	    			{
	    	    		Robj_interface_MRCFsetQSPairDetail2    setPairDetail = (Robj_interface_MRCFsetQSPairDetail2)
	    	                rmiObj.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRDETAIL2);
	    	    		// The detail refers to volumes by LDEV index, so each DeviceNumber from
	    	    		// the snapshot info is converted through the RMI object cache.
	    	    		setPairDetail.setRobjPVolIndex(ProviderLibs.getRJiLDEVIndex(rmiObj, snapshotInfo.getPVol()));
	    	    		setPairDetail.setRobjSVolIndex(ProviderLibs.getRJiLDEVIndex(rmiObj, snapshotInfo.getSVol()));
	    	    		setPairDetail.setSCmdKind((short) 5);
	    	    		setPairDetail.setSPairKind((short)0x0000);
	    	    		setPairDetail.setSSnapshotKind((short)0x0001);
	    	    		setPairDetail.setSCmdOpt((short)0x0002);
	    	    		pairDetailList.add(setPairDetail);
	    	    		pairHash.remove(sVolDNNum);
	    			}
	    			else
	    			{
	    				badSVols.put(sVolDNNum, "Invalid Synchroniation property");
	    				 pairHash.remove(sVolDNNum);
	    			}
	      		}
	      		if(!pairDetailList.isEmpty())
	      		{
	      			// The Detail2 entries are copied into an array of the Detail type, which is
	      			// what setQSPairDetail takes. The pair count is set from the same array
	      			// length.
	      			Robj_interface_MRCFsetQSPairDetail[] pairDetailArray = pairDetailList.toArray(new Robj_interface_MRCFsetQSPairDetail[pairDetailList.size()]);
				    Robj_interface_MRCFsetQSPairMain qsPairMain =
			            (Robj_interface_MRCFsetQSPairMain) rmiObj
			              .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRMAIN);
				    qsPairMain.setQSPairDetail(pairDetailArray);
				    qsPairMain.setIPairNum(pairDetailArray.length);

				    ret =
			            (Robj_interface_MRCFsetQSPairInfo_IN) rmiObj
			              .smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.MRCFSETQSPAIRINFO_IN);
			          ret.setQSPairMain(qsPairMain);
					}
	      		// SVols with no snapshot info at all are failed with the same message as
	      		// mismatched ones.
	      		if(!pairHash.isEmpty())
	      		{
	      			Set<String> invalidSVols = pairHash.keySet();
	      			for(String invalidSVol : invalidSVols)
	      				badSVols.put(invalidSVol, "Invalid Synchroniation property");
	      		}
		        if(!badSVols.isEmpty())
			    {
				    // The child list is fetched again and walked with its own iterator, because
				    // markAndRemoveChildJobWithError is given that iterator to drop the child.
				    childJobs = getAbstractJobImpls();
				    iter = childJobs.iterator();
					 while(iter.hasNext())
					 {
					    AbstractJobImpl childJob = iter.next();
					    DeviceNumber[] dns = (DeviceNumber[]) childJob.getActionItem();
					    DeviceNumber dnSVol = dns[1];
					    String msg = badSVols.get(dnSVol.getDNAsString());
					    if(null != msg)
					    	markAndRemoveChildJobWithError(iter, childJob,msg);
					 }
			    }
			}
	      	return ret;
		}catch (SANRmiException sre)
		{
		  String msg = "Exception communicating with backend: " + sre.getErrMsgEn();
		  mLogger.log(Level.SEVERE, msg, sre);
		  throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, sre);
		}
		catch (RemoteException re)
		{
		  String msg = "Remote Exception with backend: " + re;
		  mLogger.log(Level.SEVERE, msg, re);
		  throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, re);
		}
	}
	
	/**
	 * Order matters here. The children must be stored and the concrete job created before the job
	 * is marked started. validatePairAtrb must run before the request is built, so that children
	 * of the wrong type or status are already gone.
	 */
	@Override
	protected void executeJob(List<AbstractJobImpl> abstractItems)
			throws WBEMException
	{
	      setAbstractJobImpls(abstractItems);
	      createConcreteJobFromAbstractJobs();
	      //run it
	      mLogger.log(Level.INFO, "CoalescedJob {0} starting", getJob().getInstanceID());
	      markServerJobStarted(0);

	      // Holds the pre-change status of each SVol that passed validation. validatePairStatus
	      // later compares fresh statuses against it.
	      Hashtable<String, Integer> pairStatus = validatePairAtrb();
	      getHitachiJobServiceObject().updateServerJobPercentComplete(25,true);
	      updateChildrenJobPercentComplete(25);
	      // An empty map means no child passed validation. The job is then marked done without any
	      // backend call.
	      if(pairStatus.isEmpty())
	      {
	  		  String msg = "CoalescedModifyReplicaSynchronization "+getJob().getInstanceID()+": could not validate any of the Pair Attributes, skip trying to modify replica";
	    	  mLogger.info(msg);
	      }
	      else
	      {
		      Robj_interface_MRCFsetQSPairInfo_IN rmiPairInfoIN = createSetQSPairInfoINObjectSetPair();
		      // No request when no pair matched its PVol; those children have already failed.
		      if(null == rmiPairInfoIN)
		      {
		          markServerJobDone();
		          return;
		      }
		      // The single request is queued through setItemQueue. apply2 consumes the queue, and
		      // its output is read back through getResult.
		      Queue<Robj_interface_MRCFsetQSPairInfo_IN> rmiAction = new LinkedList<Robj_interface_MRCFsetQSPairInfo_IN>();
		      rmiAction.add(rmiPairInfoIN);
		      setItemQueue(rmiAction);
		      apply2(false);
		      getHitachiJobServiceObject().updateServerJobPercentComplete(50,true);
	          updateChildrenJobPercentComplete(50);
	          Robj_interface_MRCFsetQSPairInfo_OUT pairInfoOut = (Robj_interface_MRCFsetQSPairInfo_OUT)getResult();
		      Robj_interface_MRCFsetQSPairMain pairMain = pairInfoOut.getQSPairMain();
		      // A nonzero result fails the whole coalesced job with an exception, and the pair
		      // status is not polled.
		      if(0!=pairMain.getIResult())
		          throw new WBEMException("Result from apply2 method was: "
		              + pairMain.getIResult() + " when deleting snapshot  pairs but a value of 0 was expected");
		      getHitachiJobServiceObject().updateServerJobPercentComplete(75,true);
	          updateChildrenJobPercentComplete(75);
		      validatePairStatus(pairStatus);
	       }
	      
	      markServerJobDone();
	}
	
    /**
     * Gives the child an affected-elements array of zero or one StorageVolume object path. A null
     * volume or a failure to build the path leaves the array empty instead of propagating the
     * error.
     */
    private void setChildAffectedElement(AbstractJobImpl childJob,DeviceNumber sVal)
	{
	    ArrayList<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>(1);
        if(null != sVal)
        {
	    	try
			{

				// The instrumentation instance is looked up by its fully qualified class name and
				// cast, so the name string must match that class exactly.
				StorageVolumeInstrumentation svi = (StorageVolumeInstrumentation)BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageVolumeInstrumentation");
			    CIMObjectPath  opSyncedElement = svi.generateObjectPath(getOwningElement(),sVal);
			    affectedElements.add(opSyncedElement);
			} catch (WBEMException e)
			{
				 mLogger.severe("Failed to generate objectpath for StorageVolume with a DeviceID of: "
					        +sVal.getDNAsString()+".  Cannot set affected element for that StorageVolume object");
			}
        }
	    childJob.setAffectedElements(affectedElements.toArray(new CIMObjectPath[affectedElements.size()]));
	}
    
    /**
     * Returns SVol DN string mapped to pair status for the SVols whose current status is 0x220 or
     * 0x230. Children of the wrong class, or whose pair has any other status, are failed and
     * removed. A child whose SVol the backend does not return stays in the list but is absent from
     * the map, and is failed later in createSetQSPairInfoINObjectSetPair.
     */
    private Hashtable<String, Integer> validatePairAtrb() throws WBEMException
    {
    	Hashtable<String, Integer> ret = new Hashtable<String, Integer>();
    	 ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();
    	 List<AbstractJobImpl> childJobs = getAbstractJobImpls();
    	 Iterator<AbstractJobImpl> iter = childJobs.iterator();
         while(iter.hasNext())
         {
        	 AbstractJobImpl childJob = iter.next();
        	 // The type check must come before the cast of the action item, since only
        	 // ModifyReplicaSynchronization children are known here to carry a DeviceNumber pair.
        	 if(!(childJob instanceof ModifyReplicaSynchronization))
        	 {
			     String msg = "Expected all elements of the list to contain instances of "+ModifyReplicaSynchronization.class.getSimpleName()+
			               ", however at least one instance was a "+childJob.getClass().getSimpleName();
				 markAndRemoveChildJobWithError(iter,childJob,msg);
			     continue;
		    }
			DeviceNumber[] dns = (DeviceNumber[]) childJob.getActionItem();
			sVolList.add(dns[1]); 
		}
    if(!sVolList.isEmpty())
      {
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
	    ClosableAddableIteratorCB<SnapshotInfo2> callback = new ClosableAddableIteratorCB<SnapshotInfo2>();
	    SnapshotInfo2.getSnapshotInfo2(rmiObj, callback,sVolList, Boolean.FALSE);
	    CloseableAddableIterator<SnapshotInfo2> snapshotInfos = callback.getWrappedCloseableAddableIter();
		Hashtable<String, Integer> invalidSVols = new Hashtable<String, Integer>();
		while(snapshotInfos.hasNext())
	    {
		    SnapshotInfo2 snapshotInfo = snapshotInfos.next();
		    String sVolDNString = snapshotInfo.getSVolDNString();
		    if(snapshotInfo.getPairStatus()== 0x00000220 || snapshotInfo.getPairStatus() == 0x00000230)
		    	ret.put(sVolDNString, new Integer(snapshotInfo.getPairStatus()));
		    else
		    	invalidSVols.put(sVolDNString, new Integer(snapshotInfo.getPairStatus()));
	    }
		// The second pass looks up failures by SVol DN string, so every child sharing a rejected
		// SVol is failed.
		if(!invalidSVols.isEmpty())
 		{
			childJobs = getAbstractJobImpls();
		    iter = childJobs.iterator();
		    while(iter.hasNext())
		    {
			    AbstractJobImpl childJob = iter.next();
			    DeviceNumber[] dns = (DeviceNumber[]) childJob.getActionItem();
			    Integer volAttr = invalidSVols.get(dns[1].getDNAsString());
			    if(null != volAttr)
			    {
			    	String msg = 	"Job " +getJob().getInstanceID()+ "The status of the pair with SVol number \""+dns[1].getDNAsString()+
			    			"\" should have a value  of 0x220 or 0x230 but is has a value of "+
					Integer.toHexString(volAttr);
				    mLogger.log(Level.SEVERE, msg);
				    markAndRemoveChildJobWithError(iter, childJob, msg);
			    }
			}
		}
      }
		return ret;
    
    }
	/**
	 * Polls the backend for up to WAIT_TIME until each remaining SVol's pair status is 0, then
	 * sets affected elements on the children that finished. Children with a bad status, a timeout
	 * or no result are failed and removed.
	 */
	private void validatePairStatus(Hashtable<String, Integer> previousPairStatusHash) throws WBEMException
	{
	    List<AbstractJobImpl> childJobs = getAbstractJobImpls();
	    ArrayList<DeviceNumber> sVolList = new ArrayList<DeviceNumber>();
	    Iterator<AbstractJobImpl> iter = childJobs.iterator();
	    // The child list here already excludes children removed by earlier steps. The iterator
	    // created above is reassigned before it is used.
	    for(int i=0; i<childJobs.size();i++)
	    {
	    	AbstractJobImpl childJob = childJobs.get(i);
			DeviceNumber[] dns = (DeviceNumber[]) childJob.getActionItem();
			sVolList.add(dns[1]);
		}
	    if(!sVolList.isEmpty())
	    {
		   	boolean notDone = false;
		   	 final long WAIT_TIME = 600000l; // Wait up to 10 minutes for the pair status to change
			  long startTime = System.currentTimeMillis();
		   	 long END_WAIT_TIME = startTime+ WAIT_TIME;
		   	 Set<String> completedSVols = new HashSet<String>();
		   	 Hashtable<String, String> badSVolHash = new Hashtable<String, String>();
		   	 RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber()).getRMIObject();
		   	 // Each round queries every SVol again, including completed ones. The loop repeats
		   	 // only while at least one SVol is still in a waiting state and the deadline has not
		   	 // passed.
		   	 do
		     {
		   		 notDone = false;
		   		  CommonClassAsList<SnapshotInfo2> callback = new CommonClassAsList<SnapshotInfo2>();
		   		 SnapshotInfo2.getSnapshotInfo2(rmiObj, callback, sVolList, Boolean.FALSE);
		   		 List<SnapshotInfo2> snapshotInfos = callback.getReturnValue();
		   		// An empty result is treated as every SVol having finished, so all of them count
		   		// as completed.
		   		if(snapshotInfos.isEmpty())
		   		{
		   			for(DeviceNumber sVol : sVolList)
		   			{
		   				completedSVols.add(sVol.getDNAsString());
		   			}
		   		}
		   		 for(SnapshotInfo2 snapshotInfo : snapshotInfos)
		   		 {
		   			 String sVolDNNString = snapshotInfo.getSVolDNString();
		   			 // Completed SVols, good or bad, are skipped, so each one is judged only once
		   			 // across rounds.
		   			 if (!completedSVols.contains(sVolDNNString))
		   			 {
		   				 // Accepted statuses are the unchanged previous status, 0x201, 0x220 and
		   				 // 0. For example, previous 0x230 and now 0x220 keeps waiting, while
		   				 // previous 0x230 and now 0x240 is recorded as bad.
		   				 Integer prevPairStatus  = previousPairStatusHash.get(sVolDNNString);
		   				 if(null == prevPairStatus)
		   				 {
		   					 String errorMsg = "Could not get PairStatus for SVol (DN ID:"+sVolDNNString;
				   			 badSVolHash.put(sVolDNNString, errorMsg);
				   			 completedSVols.add(sVolDNNString);
		   					 continue;
		   				 }
		   				 else if(prevPairStatus != snapshotInfo.getPairStatus()
		   						 && 0x201 != snapshotInfo.getPairStatus() 
		   						 && 0x220 != snapshotInfo.getPairStatus()
		   						 && 0x000 != snapshotInfo.getPairStatus())
		   				 {
		   					 String errorMsg = "The VolAtrb value on the SnapshotInfo for this SVol (DN ID:"+sVolDNNString+
		   						 ") was not 0x00 (Not Paired) but the Pair Status changed from \""+prevPairStatus+"\" to \""+snapshotInfo.getPairStatus()+"\"";
		   					 badSVolHash.put(sVolDNNString, errorMsg);
		   					 completedSVols.add(sVolDNNString);
		   				 }
		   				 else
		   				 {
		   					 if(0 == snapshotInfo.getPairStatus()) //Progress is done
				   			 {
				   				 completedSVols.add(sVolDNNString);
				   				 continue;
				   			 }
				   			 // The deadline is checked only for pairs still in an accepted,
				   			 // non-zero status, so a pair that reaches 0 after the deadline still
				   			 // completes.
				   			 long now = System.currentTimeMillis();
				   			 if(now> END_WAIT_TIME)
				   			 {
				   				 String errorMsg = "Waited "+WAIT_TIME + " Milliseconds for the pair status of SVol "+sVolDNNString+
				   					 " to change to 0x00 (Not Paired) but it did not change.  Marking this job as Failed (4)";
				   				 badSVolHash.put(sVolDNNString, errorMsg);
				   				 completedSVols.add(sVolDNNString);
				   			 }
				   			 else
				   			 {
				   				 notDone = true;
				   			 }
		   				 }
		   			 }
		   		 }
		     }
		     while(notDone);
		   	 // Bad SVols are also in completedSVols, so their children must be removed here first.
		   	 // Otherwise the next pass would give them affected elements.
		   	 if(!badSVolHash.isEmpty())
		      {
			  	 childJobs = getAbstractJobImpls();
			     iter = childJobs.iterator();
			     while(iter.hasNext())
			     {
			    	 AbstractJobImpl childJob = iter.next();
					 DeviceNumber[] dns = (DeviceNumber[]) childJob.getActionItem();
					 DeviceNumber dnSVol = dns[1];
					 String msg = badSVolHash.get(dnSVol.getDNAsString());
					 if(null != msg)
					 {
						 mLogger.severe(msg);
				    	 markAndRemoveChildJobWithError(iter,childJob,msg);
					 }
			     }
		      }
		   	if(!completedSVols.isEmpty())
		   		{
		   		 childJobs = getAbstractJobImpls();
		    	 iter = childJobs.iterator();
		   			while(iter.hasNext())
		 			{
		 				AbstractJobImpl childJob = iter.next ();
		  
			  		     DeviceNumber[] dns = (DeviceNumber[]) childJob.getActionItem();
			  		     // A surviving child whose SVol never reached a final state fails. This
			  		     // happens when the backend's results simply omitted that SVol, because
			  		     // such SVols never keep the loop waiting.
			  		     if(!completedSVols.contains(dns[1].getDNAsString()))
			  		     {
			  		    	String msg = "Could not get Pair Values for volume:"+dns[1].getDNAsString();
			  		    	mLogger.severe(msg);
			    	 	    markAndRemoveChildJobWithError(iter,childJob,msg);
			  		     }
			  		     else
			  		    	setChildAffectedElement(childJob,dns[1]); 
			    	}
		   		}
		   	else
		   	{
	 		  	// When nothing completed, the remaining children are neither failed nor given
	 		  	// affected elements.
	 		  	mLogger.warning("Could not set affected elements because no jobs completed");
	 	   	}
	    }
	    else
	    {
	    	mLogger.warning("Could not validate pair status because all jobs were removed because of some type of error");
	    }
	 }
	
}
