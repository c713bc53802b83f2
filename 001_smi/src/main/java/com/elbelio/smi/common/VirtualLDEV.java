/*
 * Reads virtual LDEV records from a storage system through RMI request objects, turns them into
 * VirtualLDEV values, keeps them in a per-serial cache and keeps that cache in step with the back
 * end. getUncachedVLDEV fetches every virtual LDEV and virtual DKC, indexes the DKCs by vbox ID
 * and queues one WorkerThread per record on a TaskProcessor; each worker filters its record and
 * pushes matches to a shared callback, and the task whose countdown ends signals done. cache
 * builds a string-keyed index with addVLDEV2Map and stores it once per class, and find and
 * getVLDEVs look entries up with the same key strings. compareCached2Backend reads back end and
 * cache in parallel, matches both by real address and splits the result into added, modified and
 * removed before updating the cache. Cache reads and updates lock on clz, while cache building and
 * the comparing flag use the VirtualLDEV.class lock.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.ModelInfo;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.paralleltasker.Task;
import com.elbelio.smi.paralleltasker.TaskProcessor;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_HUVMVirtualDkc;
import lanvivan.common.Robj_interface_HUVMVirtualLdev;
import lanvivan.common.Robj_interface_HUVMgetVDKCs_IN;
import lanvivan.common.Robj_interface_HUVMgetVDKCs_OUT;
import lanvivan.common.Robj_interface_HUVMgetVirtualLDEVs_IN;
import lanvivan.common.Robj_interface_HUVMgetVirtualLDEVs_OUT;
import lanvivan.common.Robj_interface_HUVMvboxIndex;
import lanvivan.common.Robj_interface_RJiLDEVIndex;
import lanvivan.common.Robj_interface_RSGIndex;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

/**
 * A representation of a virtual LDEV
 */
public class VirtualLDEV extends AbstractBaseCommonObject implements Comparable<VirtualLDEV> {
	/**
	 * One task per virtual LDEV record. Every task created by one getUncachedVLDEV call shares the
	 * same callback, processor and virtual DKC map, so a stop set by one task is seen by the rest.
	 */
	private static class WorkerThread implements Task {
		private final IteratorCallback<VirtualLDEV> callback;
		private final TaskProcessor processor;
		private final String serialNum;
		private final Robj_interface_HUVMVirtualLdev theVal;
		/**
		 * cu, dkc and ldev are filters; as the check in doTask shows, -1 accepts any value.
		 */
		private final short cu;
		private final short dkc;
		/**
		 * When true, doTask tests the filters against the record's real address instead of its
		 * virtual one.
		 */
		private final boolean realVals;
		private final short ldev;
		/**
		 * Virtual DKCs keyed by vbox ID, built by mapVirtualDKCByVboxID; tasks only read from it.
		 */
		private final Map<Integer, Robj_interface_HUVMVirtualDkc> vDKC;
		private final RMIObjectCache rmiObject;

		public WorkerThread(IteratorCallback<VirtualLDEV> callback, RMIObjectCache rmiObj, String serialNum,
				Robj_interface_HUVMVirtualLdev val, short dkc, short cu, short ldev, boolean realVals,
				Map<Integer, Robj_interface_HUVMVirtualDkc> vDKCByVboxID, TaskProcessor processor) {
			this.callback = callback;
			this.rmiObject = rmiObj;
			this.serialNum = serialNum;
			this.theVal = val;
			this.dkc = dkc;
			this.cu = cu;
			this.ldev = ldev;
			this.realVals = realVals;
			this.processor = processor;
			this.vDKC = vDKCByVboxID;
		}

		/**
		 * Builds at most one VirtualLDEV from theVal and passes it to the callback; every outcome,
		 * including the early return and any exception, reaches the finally block so the
		 * processor's count always goes down.
		 */
		@Override
		public void doTask() {
			try {
				// Once a unique match or an error has set stop, the tasks still queued skip their
				// work but still count down in finally.
				if (processor.shouldStop()) {
					return;
				}
				Robj_interface_RJiLDEVIndex virtDev = theVal.getRobjVirtualLdev();
				// A vbox ID missing from the map gives null here; the serial test below then
				// throws, and the catch reports it as a WBEMException.
				Robj_interface_HUVMVirtualDkc virtSerial = vDKC.get(theVal.getRobjVboxIndex().getVboxId());
				// A record is kept only when its virtual DKC, CU, LDEV or virtual serial differs
				// from the real values. Example: real 0/1/2 shown as virtual 0/1/2 under a virtual
				// serial equal to serialNum is skipped. A serialNum that is not numeric makes
				// parseInt throw, which the catch reports.
				if ((virtDev.getSLDEV() != theVal.getSLDEV()) || (virtDev.getSCU() != theVal.getSCU())
						|| (virtDev.getSLDKC() != theVal.getSLDKC())
						|| (virtSerial.getVSerialNo() != Integer.parseInt(serialNum))) {
					/*
					 * This needs to be tested to make sure DeviceNumber.find
					 * actually can find an LDEV somehow. The DeviceNumber cache
					 * may not be in a proper state.
					 */
					long virtDN = BaseDeviceNumber.makeUniqueDN(theVal.getSLDKC(), theVal.getSCU(), theVal.getSLDEV());
					DeviceNumber realDN = DeviceNumber.find(Long.toString(virtDN), false, rmiObject);
					// With realVals, virtDev is swapped for a fresh index object that holds the
					// real address, so the filter below matches real values rather than virtual
					// ones.
					if (realVals) {
						virtDev = (Robj_interface_RJiLDEVIndex) rmiObject
								.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.RJILDEVINDEX);
						virtDev.setSLDKC(theVal.getSLDKC());
						virtDev.setSCU(theVal.getSCU());
						virtDev.setSLDEV(theVal.getSLDEV());
					}
					// Each filter of -1 is a wildcard. Example: dkc=-1, cu=3, ldev=-1 keeps every
					// record whose compared CU is 3, whatever its DKC and LDEV.
					if (((-1 == dkc) || (dkc == virtDev.getSLDKC()))//
							&& ((-1 == cu) || (cu == virtDev.getSCU()))//
							&& ((-1 == ldev) || (ldev == virtDev.getSLDEV()))) {
						// The constructor throws when the virtual serial is already mapped to
						// another serial; that exception lands in the catch below.
						VirtualLDEV retVal = new VirtualLDEV(serialNum, theVal, vDKC, realDN);
						callback.returnItem(retVal);
						/*
						 * if dkc was provided and we've found a good value.
						 * it's a unique id so stop the processing now
						 */
						if (-1 != dkc) {
							processor.setStop(true);
						}
					}
				}
			} catch (Exception e) {
				// Anything thrown becomes a WBEMException with CIM_ERR_FAILED unless it already is
				// one. It is reported through the callback, and stop is set so the remaining tasks
				// skip their work.
				WBEMException we;
				if (e instanceof WBEMException) {
					we = (WBEMException) e;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while processing items", null, e);
				}
				callback.exceptionOccurred(we);
				processor.setStop(true);
			} finally {
				// When the counter taskDone returns falls below 1, this task tells the callback it
				// is done.
				int counter = processor.taskDone();
				if (counter < 1) {
					callback.done();
				}
			}
		}
	}

	/**
	 * Display names returned by getVModelName for each model code; VM_NULL is returned when the
	 * record carries no model bytes.
	 */
	private static final String VM_VSP_G100_G200 = "VSP G100/G200";

	private static final String VM_VSP_G400_G600_F400_F600 = "VSP G400/G600 and VSP F400/F600";

	private static final String VM_VSP_G800_F800 = "VSP G800 and VSP F800";

	private static final String VM_VSP_G1000_G1500_F1500 = "VSP G1000/G1500 and VSP F1500 ";

	private static final String VM_USP = "USP";

	private static final String VM_VSP_E990 = "VSP E990";

	private static final String VM_VSP_G130 = "VSP G130";

	private static final String VM_VSP_G150 = "VSP G150";

	private static final String VM_VSP_G350 = "VSP G350";

	private static final String VM_VSP_G370 = "VSP G370";

	private static final String VM_VSP_G700 = "VSP G700";

	private static final String VM_VSP_G900 = "VSP G900";

	private static final String VM_VSP_F350 = "VSP F350";

	private static final String VM_VSP_F370 = "VSP F370";

	private static final String VM_VSP_F700 = "VSP F700";

	private static final String VM_VSP_F900 = "VSP F900";

	private static final String VM_HUS_VM = "HUS VM";

	private static final String VM_HUS110 = "HUS110";

	private static final String VM_HUS130 = "HUS130";

	private static final String VM_HUS150 = "HUS150";

	private static final String VM_USP_VM = "USP VM";

	private static final String VM_VSP_5000_AFA = "VSP 5000 series AFA";

	private static final String VM_VSP_5000_HYBRID = "VSP 5000 series hybrid";

	private static final String VM_VSP = "VSP";

	private static final String VM_NULL = "-";

	/**
	 * Indexes one LDEV under eight keys. One is the class name key that holds every entry. Three
	 * come from the real address: DKC+CU+LDEV, CU, and CU+LDEV, each prefixed with
	 * "RealVirtualLDEV". Three more use the same shapes from the virtual address, prefixed
	 * with "VirtualLDEV" and the virtual serial. find builds these same strings, so the two
	 * formats must change together. The last is the virtual DKC+CU+LDEV prefixed with
	 * "VirtualLDEV" alone, which getVLDEVs looks up.
	 */
	private static void addVLDEV2Map(VirtualLDEV vLDEV, AbstractMap<String, List<VirtualLDEV>> vLDEVMap) {
		// Every entry also goes under the class-name key, so that list holds the whole set passed
		// in.
		CacheLib.addToMap(vLDEVMap, clzName, vLDEV);
		String realDKC = CacheLib.getDKCString(vLDEV.getRealDKC());
		String realCU = CacheLib.getCUString(vLDEV.getRealCU());
		String realLDEV = CacheLib.getLDEVIndexLDEVString(vLDEV.getRealLDEV());

		// Real-address key. For real DKC 0, CU 1, LDEV 2 it is "RealVirtualLDEV" followed by the
		// three CacheLib-formatted parts in that order. find with ldevSerial -1 and getVLDEVs with
		// realVals build the same string.
		String dkcCULDevStr = "RealVirtualLDEV" + realDKC + realCU + realLDEV;
		CacheLib.addToMap(vLDEVMap, dkcCULDevStr, vLDEV);
		// The CU-only key is shared by every LDEV in that real CU, so its list usually holds many
		// entries, unlike the full-address key, which find expects to hold exactly one.
		String tCUStr = "RealVirtualLDEV" + realCU;
		CacheLib.addToMap(vLDEVMap, tCUStr, vLDEV);
		String cuLDevStr = tCUStr + realLDEV;
		CacheLib.addToMap(vLDEVMap, cuLDevStr, vLDEV);

		BaseDeviceNumber virtData = vLDEV.getVirtLDEVInfo();
		String virtDKC = CacheLib.getDKCString(virtData.getLdkc());
		String virtCU = CacheLib.getCUString(virtData.getCu());
		String virtLDEV = CacheLib.getLDEVIndexLDEVString(virtData.getLdev());

		// Virtual keys carry the virtual serial, so equal virtual addresses on different virtual
		// DKCs land under different keys.
		dkcCULDevStr = "VirtualLDEV" + virtData.getSerialNumber() + virtDKC + virtCU + virtLDEV;
		CacheLib.addToMap(vLDEVMap, dkcCULDevStr, vLDEV);
		tCUStr = "VirtualLDEV" + virtData.getSerialNumber() + virtCU;
		CacheLib.addToMap(vLDEVMap, tCUStr, vLDEV);
		cuLDevStr = tCUStr + virtLDEV;
		CacheLib.addToMap(vLDEVMap, cuLDevStr, vLDEV);
		// This key omits the serial, so two virtual DKCs that present the same virtual address
		// share one list here.
		CacheLib.addToMap(vLDEVMap, "VirtualLDEV" + virtDKC + virtCU + virtLDEV, vLDEV);
	}

	/**
	 * Builds the full cache for one mapping's serial. isCached is tested again inside the class
	 * lock, so callers that race past the first test build the cache only once, and the later
	 * callers log a warning.
	 */
	public static void cache(RMIObjectMapping rmiMapping) throws WBEMException, RemoteException, GetRmiException,
			SANRmiException {
		RMIObjectCache rmiObj = rmiMapping.getRMIObject();
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (!cache.isCached(clz)) {
			synchronized (VirtualLDEV.class) {
				if (!cache.isCached(clz)) {
					ConcurrentHashMap<String, List<VirtualLDEV>> vldevMap = new ConcurrentHashMap<String, List<VirtualLDEV>>();
					List<VirtualLDEV> vldevs = new ArrayList<VirtualLDEV>();
					ClosableAddableIteratorCB<VirtualLDEV> callback = new ClosableAddableIteratorCB<VirtualLDEV>();
					final short all = -1;
					// All three filters set to -1 and realVals false ask for every virtual LDEV.
					getUncachedVLDEV(rmiObj, callback, all, all, all, false);
					CloseableAddableIterator<VirtualLDEV> cbIter = callback.getWrappedCloseableAddableIter();
					callback = null;

					// Each item the worker tasks hand to the callback is added both to the flat
					// list and to the key index.
					while (cbIter.hasNext()) {
						VirtualLDEV vLdev = cbIter.next();
						vldevs.add(vLdev);
						addVLDEV2Map(vLdev, vldevMap);
					}

					// Stores the key index and the flat list together under clz for this mapping's
					// serial number.
					CacheLib.addDataToCache(vldevMap, vldevs, clz, rmiMapping.getSerialNumber());
				} else {
					mLogger.log(Level.WARNING, "VirtualLDEV is already in the cache {0}", rmiMapping);
				}
			}
		}
	}

	/**
	 * Fills the three caller-supplied lists with the difference between back end and cache, then
	 * applies it to the cache.
	 */
	public static void compareCached2Backend(final List<VirtualLDEV> added, final List<VirtualLDEV> modified,
			final List<VirtualLDEV> removed, final String serialNum) {
		// The comparing flag is tested and set under the class lock, so only one comparison runs
		// at a time; a second caller returns at once and leaves its lists untouched.
		synchronized (VirtualLDEV.class) {
			if (comparing) {
				mLogger.info("Skipping VirtualLDEV.compareCached2Backend");
				return;
			}
			comparing = true;
		}

		mLogger.info("Entering VirtualLDEV.compareCached2Backend");
		try {
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject();
			mLogger.fine("Getting back-end VirtualLDEV");
			final CommonClassAsList<VirtualLDEV> callback = new CommonClassAsList<VirtualLDEV>();
			// The back-end read runs on its own daemon thread while this thread reads the cache,
			// so the two fetches overlap; being a daemon, the thread does not keep the JVM alive.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final short all = -1;
						getUncachedVLDEV(rmiObj, callback, all, all, all, false);
					} catch (Throwable failure) {
						// Walks the cause chain for the first WBEMException. If none is found,
						// current ends on the deepest cause, which is then wrapped. Example: a
						// RuntimeException caused by a WBEMException reports that WBEMException
						// itself.
						WBEMException we = null;
						Throwable current = failure;
						if (current instanceof WBEMException) {
							we = (WBEMException) current;
						} else {
							Throwable next = current.getCause();
							while ((null != next) && (null == we)) {
								current = next;
								if (next instanceof WBEMException) {
									we = (WBEMException) next;
								} else {
									next = next.getCause();
								}
							}
						}
						if (null == we) {
							we = new WBEMException(WBEMException.CIM_ERR_FAILED, "", null, current);
						}
						// The failure goes through the same callback that this thread reads at
						// getReturnValue.
						callback.exceptionOccurred(we);
					}
				}
			});
			t.setDaemon(true);
			t.setName("VirtualLDEV cache updater - getting backend data");
			t.start();
			mLogger.fine("Getting cached VirtualLDEV");
			CommonClassAsList<VirtualLDEV> cachedCallback = new CommonClassAsList<VirtualLDEV>();
			final short all = -1;
			// With dkc -1 the cache lookup key is null, so this asks the cache for every
			// VirtualLDEV of this serial.
			getVLDEVs(rmiObj, cachedCallback, all, all, all, false);
			LinkedList<VirtualLDEV> cachedList = cachedCallback.getReturnValue();
			cachedCallback = null;

			mLogger.fine("Sorting cached VirtualLDEV list");
			// Both lists are sorted by compareTo, which orders by real address. binarySearch on
			// backendList relies on that order.
			Collections.sort(cachedList);
			mLogger.fine("Waiting for backend to complete retrieving data");
			List<VirtualLDEV> backendList = callback.getReturnValue();
			mLogger.fine("Got backend data, sorting backend data");
			Collections.sort(backendList);
			mLogger.log(Level.FINE, "Found {0} cached and {1} back-end",
					new Object[] { cachedList.size(), backendList.size() });
			List<VirtualLDEV> changed = new ArrayList<VirtualLDEV>((int) (modified.size() * 1.5));
			mLogger.fine("comparing lists");

			VirtualLDEV cachedLdev;
			// Each cached entry is searched in backendList by real address. A hit is removed from
			// backendList, so after the loop it holds only new entries. An unequal hit adds a copy
			// of the cached entry to modified and the back-end entry to changed. A miss goes to
			// removed. Example: cached {A, B} and back end {B', C} gives A removed, B modified if
			// B differs from B', and C added.
			while (null != (cachedLdev = cachedList.poll())) {
				int compared = Collections.binarySearch(backendList, cachedLdev);
				if (compared >= 0) {
					VirtualLDEV backendLdev = backendList.remove(compared);
					if (!cachedLdev.equals(backendLdev)) {
						modified.add(new VirtualLDEV(cachedLdev));
						changed.add(backendLdev);
					}
				} else {
					removed.add(cachedLdev);
				}
			}
			mLogger.fine("Done comparing.");
			if (backendList.size() > 0) {
				added.addAll(backendList);
			}
			if (cachedList.size() > 0) {
				removed.addAll(backendList);
			}
			mLogger.log(Level.INFO, "Modifying {0} VirtualLDEV in cache", modified.size());
			if (modified.size() > 0) {
				// Old entries are removed and their back-end versions added under the clz lock,
				// the same lock that find and getVLDEVs take for reads, so a reader never sees the
				// gap between the remove and the add.
				synchronized (clz) {
					CacheLib.removeDataFromCache(getMap(modified), modified.toArray(new VirtualLDEV[modified.size()]),
							clz, serialNum);
					CacheLib.addDataToCache(getMap(changed), changed, clz, serialNum);
				}
			}

			mLogger.log(Level.INFO, "Removing {0} VirtualLDEV from cache", removed.size());
			// Removals and additions are applied outside the clz lock.
			CacheLib.removeDataFromCache(getMap(removed), removed.toArray(new VirtualLDEV[removed.size()]), clz,
					serialNum);

			mLogger.log(Level.INFO, "Adding {0} VirtualLDEV to cache", added.size());
			CacheLib.addDataToCache(getMap(added), added, clz, serialNum);
		} catch (Throwable e) {
			mLogger.log(Level.SEVERE, "Exception occurred while inVirtualLDEV.compareCachedResourceGroup2Backend: "
					+ e.toString(), e);
		} finally {
			// Cleared in finally, so a failed run does not block later comparisons.
			synchronized (VirtualLDEV.class) {
				comparing = false;
			}
		}

		mLogger.info("Exiting VirtualLDEV.compareCachedResourceGroup2Backend");
	}

	/**
	 * Looks up one VirtualLDEV by address. With ldevSerial -1 the key uses the real-address form,
	 * and otherwise the virtual form with the given serial, both matching addVLDEV2Map. It returns
	 * null when nothing matches and throws when more than one entry matches or when the cache has
	 * not been built.
	 */
	public static VirtualLDEV find(RMIObjectCache rmiObj, short dkc, short cu, short ldev, int ldevSerial)
			throws WBEMException {
		VirtualLDEV ret = null;
		HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
		if (cache.isCached(clz)) {
			StringBuilder blder;
			String key;
			String dkcStr = CacheLib.getDKCString(dkc);
			String cuStr = CacheLib.getCUString(cu);
			String ldevStr = CacheLib.getLDEVIndexLDEVString(ldev);
			if (-1 == ldevSerial) {
				blder = new StringBuilder("RealVirtualLDEV");
				blder.append(dkcStr);
				blder.append(cuStr);
				blder.append(ldevStr);
				key = blder.toString();
			} else {
				blder = new StringBuilder("VirtualLDEV");
				blder.append(ldevSerial);
				blder.append(dkcStr);
				blder.append(cuStr);
				blder.append(ldevStr);
				key = blder.toString();
			}
			VirtualLDEV[] vLDev;
			// Locks on clz, as compareCached2Backend does while it swaps modified entries.
			synchronized (VirtualLDEV.clz) {
				vLDev = cache.getCachedObject(key, VirtualLDEV.clz);
			}
			// A missing or empty result leaves ret null; only a result with more than one entry is
			// treated as an error.
			if (vLDev == null || vLDev.length != 1) {
				if (vLDev != null && vLDev.length > 1) {
					LogRecord record = new LogRecord(Level.SEVERE, "{0} appears to point to more then one object on {1}");
					record.setThrown(new Exception("for stack trace purposes"));
					record.setParameters(new Object[] { key, rmiObj.getSMISMappingContainer() });
					mLogger.log(record);
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "VirtualLDEV key " + key + " points to "
							+ vLDev.length + " VirtualLDEVs on " + rmiObj.getSMISMappingContainer());
				}
			} else {
				ret = vLDev[0];
			}
		} else {
			throw new WBEMException("VirtualLDEV not cached, find will not work");
		}
		return ret;
	}

	/**
	 * The three shorts parsed from dnStr are passed in order as DKC, CU and LDEV of the real
	 * address.
	 */
	public static VirtualLDEV find(RMIObjectCache rmiObj, String dnStr) throws WBEMException {
		short[] vals = BaseDeviceNumber.getDevIdStringValues(dnStr);
		return find(rmiObj, vals[0], vals[1], vals[2], -1);
	}

	/**
	 * Builds a fresh key index for just these entries, so CacheLib can remove or add them under
	 * exactly the keys they were cached with.
	 */
	private static HashMap<String, List<VirtualLDEV>> getMap(List<VirtualLDEV> vldevs) {
		HashMap<String, List<VirtualLDEV>> map = new HashMap<String, List<VirtualLDEV>>();
		for (VirtualLDEV vldev : vldevs) {
			addVLDEV2Map(vldev, map);
		}
		return map;
	}

	/**
	 * Issues one RMI request for all virtual LDEVs and queues a WorkerThread for each one; results
	 * reach the callback from those tasks.
	 */
	private static void getUncachedVLDEV(RMIObjectCache rmiObj, IteratorCallback<VirtualLDEV> callback, short dkc,
			short cu, short ldev, boolean realVals) throws WBEMException {
		String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		logger.log(Level.INFO, "entered getUncachedVLDEV for {0}", serialNum);
		// Only worker tasks call done on the callback. When no task was queued, because the list
		// was empty or an error came first, the finally block calls done itself.
		boolean atLeastOne = false;
		try {
			Robj_interface_HUVMgetVirtualLDEVs_IN in = (Robj_interface_HUVMgetVirtualLDEVs_IN) rmiObj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.VIRTUALLDEVS_IN);
			Robj_interface_HUVMgetVirtualLDEVs_OUT result = (Robj_interface_HUVMgetVirtualLDEVs_OUT) rmiObj
					.getCmnData(in);
			List<Robj_interface_HUVMVirtualLdev> vLDEVs = result.getVLdevs();
			// An empty result skips the virtual DKC request entirely.
			if (vLDEVs.size() > 0) {
				List<Robj_interface_HUVMVirtualDkc> vDKC = getVirtualDKC(rmiObj);
				Map<Integer, Robj_interface_HUVMVirtualDkc> vDKCByVboxID = mapVirtualDKCByVboxID(vDKC);
				// The processor is created with the total record count; each task's taskDone
				// counts it down.
				TaskProcessor processor = new TaskProcessor("VirtualLDEV:" + serialNum, vLDEVs.size());
				for (int idx = 0; idx < vLDEVs.size(); idx++) {
					Robj_interface_HUVMVirtualLdev vLDEV = vLDEVs.get(idx);
					// Once a task has set stop, queuing ends here and this method calls done
					// itself.
					if (processor.shouldStop()) {
						callback.done();
						return;
					}
					atLeastOne = true;
					WorkerThread worker = new WorkerThread(callback, rmiObj, rmiObj.getSMISMappingContainer()
							.getSerialNumber(), vLDEV, dkc, cu, ldev, realVals, vDKCByVboxID, processor);
					processor.addTask(worker);
				}
			}
		} catch (Throwable t) {
			if (t instanceof WBEMException) {
				throw (WBEMException) t;
			} else {
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "error getting uncached Vitual ldevs", null, t);
			}
		} finally {
			if (!atLeastOne) {
				callback.done();
			}
			logger.log(Level.INFO, "leaving getUncachedVLDEV for {0}", serialNum);
		}
	}

	/**
	 * One RMI request returns every virtual DKC of the storage system.
	 */
	private static List<Robj_interface_HUVMVirtualDkc> getVirtualDKC(RMIObjectCache rmiObj) throws WBEMException,
			RemoteException, SANRmiException {
		Robj_interface_HUVMgetVDKCs_IN in = (Robj_interface_HUVMgetVDKCs_IN) rmiObj
				.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.HUVMGETVDKCS_IN);
		Robj_interface_HUVMgetVDKCs_OUT out = (Robj_interface_HUVMgetVDKCs_OUT) rmiObj.getCmnData(in);
		return out.getVDkcs();
	}

	/**
	 * Runs the lookup against every known mapping, pushing all results into the one callback; null
	 * mappings are logged and skipped.
	 */
	private static void getVLDEVs(IteratorCallback<VirtualLDEV> callback, short dkc, short cu, short ldev,
			boolean realVals) throws WBEMException {
		Collection<RMIObjectMapping> maps = RMIObjectMapping.getAllRMIObjectMappings();
		for (RMIObjectMapping map : maps) {
			if (null != map) {
				getVLDEVs(map.getRMIObject(), callback, dkc, cu, ldev, realVals);
			} else {
				Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
				logger.severe("One of the mappings is null.");
			}
		}
	}

	/**
	 * Asks for all virtual LDEVs with realVals set to true.
	 */
	static void getVLDEVs(RMIObjectCache rmiObj, IteratorCallback<VirtualLDEV> callback) throws WBEMException {
		final short all = -1;
		getVLDEVs(rmiObj, callback, all, all, all, true);
	}

	/**
	 * A null rmiObj means all mappings. Otherwise the result comes from the cache when it is
	 * built, and from the back end when it is not.
	 */
	static void getVLDEVs(RMIObjectCache rmiObj, IteratorCallback<VirtualLDEV> callback, short dkc, short cu,
			short ldev, boolean realVals) throws WBEMException {
		Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider");
		if (null == rmiObj) {
			getVLDEVs(callback, dkc, cu, ldev, realVals);
		} else {
			HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();
			if (cache.isCached(clz)) {
				String key;
				// dkc alone decides: when it is -1 the key is null and cu and ldev are not used.
				if (-1 == dkc) {
					key = null;
				} else {
					String dkcStr = CacheLib.getDKCString(dkc);
					String cuStr = CacheLib.getCUString(cu);
					String ldevStr = CacheLib.getLDEVIndexLDEVString(ldev);
					// With realVals the key matches the real-address key from addVLDEV2Map;
					// without it the key matches the serial-less virtual key added last there.
					key = (realVals ? "RealVirtualLDEV" : "VirtualLDEV") + dkcStr + cuStr + ldevStr;
				}

				// key is null if we are getting all VLDEV's
				VirtualLDEV[] vldevs = null;
				synchronized (clz) {
					vldevs = cache.getCachedObject(key, clz);
				}
				// An empty lookup only logs a warning and calls done, so the caller still sees the
				// stream end.
				if (vldevs != null) {
					callback.returnItems(vldevs);
				} else {
					logger.warning("No VirtualLDEV info in cache matching filter: " + key);
					callback.done();
				}
			} else {
				// Without a cache, the records are fetched from the back end, the filters are
				// applied by the worker tasks, and each result is forwarded item by item.
				LogRecord record = new LogRecord(Level.WARNING,
						"getDNs: VirtualLDEV is not cached for {0}, this is a serious performance issue");
				record.setParameters(new Object[] { rmiObj.getSMISMappingContainer() });
				record.setThrown(new Exception("This is for stack trace information"));
				logger.log(record);
				ClosableAddableIteratorCB<VirtualLDEV> allVLdevs = new ClosableAddableIteratorCB<VirtualLDEV>();
				getUncachedVLDEV(rmiObj, allVLdevs, dkc, cu, ldev, realVals);
				CloseableAddableIterator<VirtualLDEV> vldevs = allVLdevs.getWrappedCloseableAddableIter();
				while (vldevs.hasNext()) {
					callback.returnItem(vldevs.next());
				}
			}
		}
	}

	/**
	 * Indexes virtual DKCs by vbox ID. When two share an ID, the later one replaces the earlier
	 * and a severe message is logged.
	 */
	private static Map<Integer, Robj_interface_HUVMVirtualDkc> mapVirtualDKCByVboxID(List<Robj_interface_HUVMVirtualDkc> vDKCs) {
		HashMap<Integer, Robj_interface_HUVMVirtualDkc> ret = new HashMap<Integer, Robj_interface_HUVMVirtualDkc>(vDKCs
				.size());
		for (Robj_interface_HUVMVirtualDkc vDKC : vDKCs) {
			int vboxID = vDKC.getRobjVboxIndex().getVboxId();
			Robj_interface_HUVMVirtualDkc prev = ret.put(vboxID, vDKC);
			if (null != prev) {
				mLogger.log(Level.SEVERE, "VirtualDKC with DBoxID of {0} already exists, replacing",
						new Object[] { vboxID });
			}
		}
		return ret;
	}

	/**
	 * Guarded by the VirtualLDEV.class lock; it stays true only while compareCached2Backend is
	 * running.
	 */
	private static boolean comparing = false;

	private static final long serialVersionUID = 1L;

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/**
	 * Type key for cache lookups, and the lock object for cache reads and updates.
	 */
	private static final Class<VirtualLDEV[]> clz = VirtualLDEV[].class;

	/**
	 * Map key under which addVLDEV2Map files every entry.
	 */
	private static final String clzName = VirtualLDEV[].class.getName();

	/**
	 * The DKC number of the real ldev this virtual ldev is a mask of.
	 */
	private short realDKC;

	/**
	 * The CU number of the real ldev this virtual LDEV is a mask of.
	 */
	private short realCU;

	/**
	 * The LDEV number of the real ldev this virtual ldev is a mask of.
	 */
	private short realLDEV;

	/**
	 * The HUVM attribute of the virtual LDEV.
	 */
	private short huvmAttr;

	/**
	 * The virtual CVS flag.
	 */
	private boolean vCvs;

	/**
	 * The emulation type of the VirtualLDEV.
	 */
	private int vEmulation;

	private short vInfFlag;

	/**
	 * The virtual LDEV's use for its emulation type.
	 */
	private byte vLuse;

	/**
	 * The virtual LDEV SSID.
	 */
	private int vSSID;

	/**
	 * The virtual LDEV box id.
	 */
	private int vBoxID;

	/**
	 * The model number of the virtual DKC this virtual ldev belongs to.
	 */
	private byte[] vModel;

	/**
	 * The product name of the virtual DKC this virtual LDEV belongs to.
	 */
	private String vProductName;

	/**
	 * The serial number of the virtual DKC this virtual LDEV belongs to.
	 */
	private long vSerialNum;

	/**
	 * The resource group indexes of the virtual DKC this virtual LDEV belongs to.
	 */
	private ArrayList<Integer> rsgIndexes;

	/**
	 * The virtual device number representing this virtual device. This is not
	 * the same as the hash key for the virtual device.
	 */
	private BaseDeviceNumber virtLDEVInfo;

	/**
	 * Copies the fields of one RMI record. An emulation of 0 becomes EMULATION_OPEN_V. The virtual
	 * DKC is found by the record's vbox ID, and a null resource-group list gives an empty one.
	 */
	public VirtualLDEV(String serialNum, Robj_interface_HUVMVirtualLdev theVal,
			Map<Integer, Robj_interface_HUVMVirtualDkc> vDKC, DeviceNumber realDN) throws RemoteException,
			GetRmiException, WBEMException {
		super(serialNum);
		realDKC = theVal.getSLDKC();
		realCU = theVal.getSCU();
		realLDEV = theVal.getSLDEV();
		huvmAttr = theVal.getVAttrHuvm();
		vCvs = theVal.getVCvs();
		vEmulation = 0 != theVal.getVEmulation() ? theVal.getVEmulation() : DeviceNumber.EMULATION_OPEN_V;
		vInfFlag = theVal.getVInfflag();
		vLuse = theVal.getVLuse();
		vSSID = theVal.getVSsid();
		Robj_interface_RJiLDEVIndex virtLDEV = theVal.getRobjVirtualLdev();
		Robj_interface_HUVMvboxIndex vbox = theVal.getRobjVboxIndex();
		vBoxID = vbox.getVboxId();
		Robj_interface_HUVMVirtualDkc virtDKC = vDKC.get(vBoxID);
		vModel = virtDKC.getVModel();
		vProductName = virtDKC.getVProductName();
		vSerialNum = virtDKC.getVSerialNo();

		Robj_interface_RSGIndex[] rsgs = virtDKC.getRobjRsgList();
		rsgIndexes = new ArrayList<Integer>(null != rsgs ? rsgs.length : 0);
		if (null != rsgs) {
			for (Robj_interface_RSGIndex rsg : rsgs) {
				rsgIndexes.add(rsg.getRsgId());
			}
		}
		String virtSerialStr = Long.toString(vSerialNum);
		// Arguments here go in DKC, LDEV, CU order, as in copy.
		virtLDEVInfo = new BaseDeviceNumber(virtSerialStr, virtLDEV.getSLDKC(), virtLDEV.getSLDEV(),
				virtLDEV.getSCU(), DeviceNumber.EMULATION_OPEN_V);
		// Registers the virtual serial as belonging to this system's serial. If it is already
		// registered to another serial the constructor throws, and a worker task then reports the
		// error.
		if (!RMIObjectMapping.setVirtual2RealMapping(virtSerialStr, serialNum)) {
			throw new WBEMException(virtSerialStr + " can not be mapped to " + serialNum
					+ " because it is already mappped to another device");
		}
	}

	/**
	 * Create a VirtualLDEV out of an existing VirtualLDEV. For use when you
	 * need to hold a VirtualLDEV w/o it's info being overwritten by the cache
	 * 
	 * @param theVal
	 *            - VirtualLDEV to copy
	 * @throws WBEMException
	 *             - if an error occurs
	 */
	public VirtualLDEV(VirtualLDEV theVal) throws WBEMException {
		super(theVal.getSerialNumber());
		copy(theVal);
	}

	/**
	 * Orders by real address only, so two records with the same real DKC, CU and LDEV compare
	 * equal even when other fields differ; compareCached2Backend matches with this and then uses
	 * equals to detect a change.
	 */
	@Override
	public int compareTo(VirtualLDEV other) {
		long thisVal = BaseDeviceNumber.makeUniqueDN(this.getRealDKC(), this.getRealCU(), this.getRealLDEV());
		long otherVal = BaseDeviceNumber.makeUniqueDN(other.getRealDKC(), other.getRealCU(), other.getRealLDEV());
		return (thisVal < otherVal) ? -1 : (thisVal == otherVal) ? 0 : 1;
	}

	/**
	 * Copies every field. rsgIndexes is rebuilt as a new list from the source's array, and
	 * virtLDEVInfo is rebuilt using this object's vEmulation. The virtual-to-real mapping is
	 * registered again and fails the same way as in the constructor.
	 */
	private void copy(VirtualLDEV theVal) throws WBEMException {
		this.realDKC = theVal.getRealDKC();
		this.realCU = theVal.getRealCU();
		this.realLDEV = theVal.getRealLDEV();
		this.huvmAttr = theVal.getHuvmAttr();
		this.vCvs = theVal.isvCvs();
		this.vEmulation = theVal.getvEmulation();
		this.vInfFlag = theVal.getvInfFlag();
		this.vLuse = theVal.getvLuse();
		this.vSSID = theVal.getvSSID();
		this.vBoxID = theVal.getvBoxID();
		this.vModel = theVal.getvModel();
		this.vProductName = theVal.getvProductName();
		this.vSerialNum = theVal.getvSerialNum();
		Integer[] rsgs = theVal.getRsgIndexes();
		rsgIndexes = new ArrayList<Integer>(null != rsgs ? rsgs.length : 0);
		if (null != rsgs) {
			for (Integer rsg : rsgs) {
				rsgIndexes.add(rsg);
			}
		}

		String virtSerialStr = Long.toString(vSerialNum);
		BaseDeviceNumber bdn = theVal.getVirtLDEVInfo();
		try {
			virtLDEVInfo = new BaseDeviceNumber(virtSerialStr, bdn.getLdkc(), bdn.getLdev(), bdn.getCu(), vEmulation);
		} catch (RemoteException | GetRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting BaseDeviceNumber", null, e);
		}
		if (!RMIObjectMapping.setVirtual2RealMapping(virtSerialStr, getSerialNumber())) {
			throw new WBEMException(virtSerialStr + " can not be mapped to " + getSerialNumber()
					+ " because it is already mappped to another device");
		}
	}

	/**
	 * Checks super.equals first and then every field; model bytes compare by content.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		VirtualLDEV other = (VirtualLDEV) obj;
		if (huvmAttr != other.huvmAttr) {
			return false;
		}
		if (realCU != other.realCU) {
			return false;
		}
		if (realDKC != other.realDKC) {
			return false;
		}
		if (realLDEV != other.realLDEV) {
			return false;
		}
		if (rsgIndexes == null) {
			if (other.rsgIndexes != null) {
				return false;
			}
		} else if (!rsgIndexes.equals(other.rsgIndexes)) {
			return false;
		}
		if (vBoxID != other.vBoxID) {
			return false;
		}
		if (vCvs != other.vCvs) {
			return false;
		}
		if (vEmulation != other.vEmulation) {
			return false;
		}
		if (vInfFlag != other.vInfFlag) {
			return false;
		}
		if (vLuse != other.vLuse) {
			return false;
		}
		if (!Arrays.equals(vModel, other.vModel)) {
			return false;
		}
		if (vProductName == null) {
			if (other.vProductName != null) {
				return false;
			}
		} else if (!vProductName.equals(other.vProductName)) {
			return false;
		}
		if (vSSID != other.vSSID) {
			return false;
		}
		if (vSerialNum != other.vSerialNum) {
			return false;
		}
		if (virtLDEVInfo == null) {
			if (other.virtLDEVInfo != null) {
				return false;
			}
		} else if (!virtLDEVInfo.equals(other.virtLDEVInfo)) {
			return false;
		}
		return true;
	}

	/**
	 * @return the huvmAttr
	 */
	public short getHuvmAttr() {
		return huvmAttr;
	}

	/**
	 * @return the realCU
	 */
	public short getRealCU() {
		return realCU;
	}

	/**
	 * @return the realDKC
	 */
	public short getRealDKC() {
		return realDKC;
	}

	/**
	 * @return the realLDEV
	 */
	public short getRealLDEV() {
		return realLDEV;
	}

	/**
	 * @return the rsgIndexes
	 */
	public Integer[] getRsgIndexes() {
		// Returns a new array on each call, so callers cannot change the internal list through it.
		return rsgIndexes.toArray(new Integer[rsgIndexes.size()]);
	}

	/**
	 * @return the vBoxID
	 */
	public int getvBoxID() {
		return vBoxID;
	}

	/**
	 * @return the vEmulation
	 */
	public int getvEmulation() {
		return vEmulation;
	}

	/**
	 * @return the vInfFlag
	 */
	public short getvInfFlag() {
		return vInfFlag;
	}

	/**
	 * @return the virtLDEVInfo
	 */
	public BaseDeviceNumber getVirtLDEVInfo() {
		return virtLDEVInfo;
	}

	/**
	 * @return the vLuse
	 */
	public byte getvLuse() {
		return vLuse;
	}

	/**
	 * @return the vModel
	 */
	public byte[] getvModel() {
		return vModel;
	}

	/**
	 * Joins the first two model bytes into a 16-bit code, the first as the high byte and the
	 * second masked to 0-255. Example: bytes 0x14 and 0x12 give 0x1412, which maps to
	 * VM_VSP_G400_G600_F400_F600. A null array gives VM_NULL, and an unlisted code is logged and
	 * gives "UNKNOWN".
	 */
	public String getVModelName() throws WBEMException {
		byte[] model = getvModel();
		String ret;
		if (null == model) {
			ret = VM_NULL;
		} else {
			int modelCode = (model[0] << 8) + (model[1] & 0xFF);
			switch (modelCode) {
			case 0x0100:
			case 0x0101:
				ret = VM_USP;
				break;
			case 0x0200:
			case 0x0201:
				ret = VM_USP_VM;
				break;
			case 0x0300:
				ret = VM_VSP;
				break;
			case 0x0400:
				ret = VM_VSP_G1000_G1500_F1500;
				break;
			case 0x0510:
				ret = VM_VSP_5000_HYBRID;
				break;
			case 0x0520:
				ret = VM_VSP_5000_AFA;
				break;
			case 0x1300:
				ret = VM_HUS_VM;
				break;
			case 0x1411:
				ret = VM_VSP_G100_G200;
				break;
			case 0x1412:
				ret = VM_VSP_G400_G600_F400_F600;
				break;
			case 0x1413:
				ret = VM_VSP_G800_F800;
				break;
			case 0x1509:
				ret = VM_VSP_G130;
				break;
			case 0x1510:
				ret = VM_VSP_G150;
				break;
			case 0x1511:
				ret = VM_VSP_G350;
				break;
			case 0x1512:
				ret = VM_VSP_G370;
				break;
			case 0x1513:
				ret = VM_VSP_G700;
				break;
			case 0x1514:
				ret = VM_VSP_G900;
				break;
			case 0x1521:
				ret = VM_VSP_F350;
				break;
			case 0x1522:
				ret = VM_VSP_F370;
				break;
			case 0x1523:
				ret = VM_VSP_F700;
				break;
			case 0x1524:
				ret = VM_VSP_F900;
				break;
			case 0x1610:
				ret = VM_VSP_E990;
				break;
			case 0x2021:
				ret = VM_HUS110;
				break;
			case 0x2022:
				ret = VM_HUS130;
				break;
			case 0x2023:
				ret = VM_HUS150;
				break;
			default:
				mLogger.log(Level.SEVERE, "0x{0} is an unrecognized model", Integer.toHexString(modelCode));
				ret = "UNKNOWN";
				break;
			}
		}
		return ret;
	}

	/**
	 * Uses the same two-byte code as getVModelName but returns a family string, so several codes
	 * share one result; for example 0x0510 and 0x0520 both give "Raid900".
	 */
	public String getVModelNameType() throws WBEMException {
		byte[] model = getvModel();
		String ret;
		if (null == model) {
			ret = VM_NULL;
		} else {
			int modelCode = (model[0] << 8) + (model[1] & 0xFF);
			switch (modelCode) {
			case 0x0100:
			case 0x0101:
				ret = "Raid500";
				break;
			case 0x0200:
			case 0x0201:
				ret = "Raid600";
				break;
			case 0x0300:
				ret = "Raid700";
				break;
			case 0x0400:
				ret = "Raid800";
				break;
			case 0x0510:
			case 0x0520:
				ret = "Raid900";
				break;
			case 0x1300:
				ret = "HM700";
				break;
			case 0x1411:
			case 0x1412:
			case 0x1413:
			case 0x1509:
			case 0x1510:
			case 0x1511:
			case 0x1512:
			case 0x1513:
			case 0x1514:
			case 0x1521:
			case 0x1522:
			case 0x1523:
			case 0x1524:
			case 0x1610:
				ret = "HM800";
				break;
			case 0x2021:
				ret = "HUS110";
				break;
			case 0x2022:
				ret = "HUS130";
				break;
			case 0x2023:
				ret = "HUS150";
				break;
			default:
				mLogger.log(Level.SEVERE, "0x{0} is an unrecognized model", Integer.toHexString(modelCode));
				ret = "UNKNOWN";
				break;
			}
			mLogger.log(Level.FINEST, "0x{0} is modelType {1}", new Object[] { Integer.toHexString(modelCode), ret });
		}
		return ret;
	}

	/**
	 * Maps a product ID to a display name, and returns any unlisted ID unchanged. A switch on a
	 * null String throws NullPointerException.
	 */
	public static String getVModelName(ModelInfo modelInfo) {
		String productID = modelInfo.getProductID();
		String ret;
		switch (productID) {
		case "HM850XS":
			ret = "HM850 (XS Model)";
			break;
		case "HM850S0":
			ret = "HM850 (S0 Model)";
			break;
		case "HM850S1":
			ret = "HM850 (S1 Model)";
			break;
		case "HM850S2":
			ret = "HM850 (S2 Model)";
			break;
		case "HM850M3":
			ret = "HM850 (M Model)";
			break;
		case "HM850H":
			ret = "HM850 (H Model)";
			break;
		case "HM850S1_AFA":
			ret = "HM850 (S1 Model) AFA";
			break;
		case "HM850S2_AFA":
			ret = "HM850 (S2 Model) AFA";
			break;
		case "HM850M3_AFA":
			ret = "HM850 (M Model) AFA";
			break;
		case "HM850H_AFA":
			ret = "HM850 (H Model) AFA";
			break;
		case "HM800S0":
		case "HM800S1":
			ret = "HM800 (S Model)";
			break;
		case "HM800M2":
		case "HM800M3":
		case "HM800M2_AFA":
		case "HM800M3_AFA":
			ret = "HM800 (M Model)";
			break;
		case "HM800H":
		case "HM800H_AFA":
			ret = "HM800 (H Model)";
			break;
		case "HM900H":
			ret = "VSP E990";
			break;
		default:
			ret = productID;
			break;
		}
		return ret;
	}

	/**
	 * @return the vProductName
	 */
	public String getvProductName() {
		return vProductName;
	}

	/**
	 * @return the vSerialNum
	 */
	public long getvSerialNum() {
		return vSerialNum;
	}

	/**
	 * @return the vSSID
	 */
	public int getvSSID() {
		return vSSID;
	}

	/**
	 * Uses the same fields as equals, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + huvmAttr;
		result = prime * result + realCU;
		result = prime * result + realDKC;
		result = prime * result + realLDEV;
		result = prime * result + ((rsgIndexes == null) ? 0 : rsgIndexes.hashCode());
		result = prime * result + vBoxID;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (vCvs ? 1231 : 1237);
		result = prime * result + vEmulation;
		result = prime * result + vInfFlag;
		result = prime * result + vLuse;
		result = prime * result + Arrays.hashCode(vModel);
		result = prime * result + ((vProductName == null) ? 0 : vProductName.hashCode());
		result = prime * result + vSSID;
		// Folds the long's high and low halves together, as Long.hashCode does.
		result = prime * result + (int) (vSerialNum ^ (vSerialNum >>> 32));
		result = prime * result + ((virtLDEVInfo == null) ? 0 : virtLDEVInfo.hashCode());
		return result;
	}

	/**
	 * @return the vCvs
	 */
	public boolean isvCvs() {
		return vCvs;
	}

	@Override
	public String toString() {
		return "VirtualLDEV [realDKC=" + realDKC + ", realCU=" + realCU + ", realLDEV=" + realLDEV + ", virtLDEVInfo="
				+ virtLDEVInfo + ", huvmAttr=" + huvmAttr + ", vCvs=" + vCvs + ", vEmulation=" + vEmulation
				+ ", vInfFlag=" + vInfFlag + ", vLuse=" + vLuse + ", vSSID=" + vSSID + ", vBoxID=" + vBoxID
				+ ", vModel=" + Arrays.toString(vModel) + ", vProductName=" + vProductName + ", vSerialNum="
				+ vSerialNum + ", rsgIndexes=" + rsgIndexes + "]";
	}
}
