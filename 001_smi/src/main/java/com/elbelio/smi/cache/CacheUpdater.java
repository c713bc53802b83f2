package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Keeps the caches of the managed arrays in step with the arrays. For each array it polls the
 * configuration version tree every VersionCheckInterval seconds, one branch ({@link ConfVerID})
 * at a time; when a branch's root changed since the previous poll, every version checker
 * registered for that branch and array gets the branch's children of both polls. The checkers
 * update the cache and report the items through {@link #doCallback}, which hands them to the
 * {@link CacheUpdateNotifier}s registered for that kind of item.
 */
public class CacheUpdater
{
	/** The branches of an array's configuration version tree that checkers watch. */
	public enum ConfVerID
	{
		BASIC, LOCAL_COPY, NICKNAME, POOL, RSG, VIRTUALID
	}

	/** The kinds of cached items that listeners can register for. */
	public enum CallBackType
	{
		LDEV, LDEVNICKNAME, LUSE, PDEVINFO, PDEVINFOENTRY, POOLNICKNAME, PORTHOSTGROUP, RETENTION, SNAPSHOT,
		THINPOOL, VIRTUALID
	}

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/** A listener and the serial number it listens to (null: all arrays). */
	private static final class Registration
	{
		final CacheUpdateNotifier notifier;

		final String serialNumber;

		Registration(CacheUpdateNotifier notifier, String serialNumber)
		{
			this.notifier = notifier;
			this.serialNumber = serialNumber;
		}
	}

	/** Version checkers by serial number and branch. */
	private static final Map<String, Map<ConfVerID, List<AbstractVersionChecker>>> checkers =
			new ConcurrentHashMap<String, Map<ConfVerID, List<AbstractVersionChecker>>>();

	private static final Map<CallBackType, List<Registration>> callbacks =
			new ConcurrentHashMap<CallBackType, List<Registration>>();

	/** The running poll of each array, by serial number. */
	private static final Map<String, ScheduledFuture<?>> polls = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "CacheUpdater");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Registers a checker for a branch of its array; called by the checkers' constructors.
	 */
	public static void registerVersionChecker(ConfVerID id, AbstractVersionChecker checker)
	{
		checkers.computeIfAbsent(checker.getSerialNumber(), s -> new ConcurrentHashMap<ConfVerID, List<AbstractVersionChecker>>())
				.computeIfAbsent(id, i -> new CopyOnWriteArrayList<AbstractVersionChecker>()).add(checker);
		mLogger.log(Level.FINE, "Registered {0} for {1}", new Object[] { checker, id });
	}

	/**
	 * Registers a listener for the items of one kind.
	 *
	 * @param serialNumber the array to listen to, or null for all arrays
	 */
	public static void registerUpdateCallback(CallBackType type, CacheUpdateNotifier notifier, String serialNumber)
	{
		callbacks.computeIfAbsent(type, t -> new CopyOnWriteArrayList<Registration>())
				.add(new Registration(notifier, serialNumber));
	}

	/**
	 * Removes a listener registered with the same type, listener and serial number.
	 */
	public static void unregisterUpdateCallback(CallBackType type, CacheUpdateNotifier notifier, String serialNumber)
	{
		List<Registration> regs = callbacks.get(type);
		if (null != regs)
		{
			for (Registration reg : regs)
			{
				if (reg.notifier == notifier && Objects.equals(reg.serialNumber, serialNumber))
				{
					regs.remove(reg);
					break;
				}
			}
		}
	}

	/**
	 * Hands each item to the listeners registered for the type and for this array or all arrays.
	 * A listener that fails is logged and the others are still told.
	 *
	 * @param items the cached items; each must be Serializable
	 */
	public static void doCallback(String serialNumber, CacheUpdateType updateType, CallBackType type, Object[] items)
	{
		List<Registration> regs = callbacks.get(type);
		if (null == regs || null == items)
		{
			return;
		}
		for (Registration reg : regs)
		{
			if (null != reg.serialNumber && !reg.serialNumber.equals(serialNumber))
			{
				continue;
			}
			for (Object item : items)
			{
				try
				{
					Serializable obj = (Serializable) item;
					switch (updateType)
					{
					case ADD:
						reg.notifier.cacheItemAdded(obj);
						break;
					case DELETE:
						reg.notifier.cacheItemDeleted(obj);
						break;
					default:
						reg.notifier.cacheItemModified(obj);
						break;
					}
				}
				catch (Throwable t)
				{
					mLogger.log(Level.SEVERE, "Cache listener failed on " + updateType + " of " + item, t);
				}
			}
		}
	}

	/**
	 * Creates the version checkers of an array; each registers itself for its branch. The single
	 * place where checkers are created.
	 */
	private static void createVersionCheckers(String serialNumber)
	{
		new LDEVBranchChecker(serialNumber);
		new VirtualIDBranchChecker(serialNumber);
		new PDEVInfoChecker(serialNumber);
		new LUSEBranchChecker(serialNumber);
		new NicknameVersionChecker(serialNumber);
		new LocalCopyBranchChecker(serialNumber);
		new PoolBranchChecker(serialNumber);
		new ResourceGroupInfoVersionChecker(serialNumber);
		// one instance per process, for the first array; it ignores the branch's children
		ISCSITargetPortChecker iscsi = ISCSITargetPortChecker.getISCSITargetPortChecker(serialNumber);
		if (serialNumber.equals(iscsi.getSerialNumber()))
		{
			registerVersionChecker(ConfVerID.BASIC, iscsi);
		}
		mLogger.log(Level.FINE, "Version checkers created for {0}", serialNumber);
	}

	/**
	 * Starts keeping an array's cache in step: drops the checkers and listeners of an earlier
	 * start for that serial number, creates the array's checkers, reads the branches they watch
	 * and polls them every VersionCheckInterval seconds. The poll stops once the array's session is
	 * gone (the service's close logged off) or the array's mapping was replaced.
	 */
	public static void start(final RMIObjectMapping device)
	{
		final String serialNumber = device.getRMIObject().getSerialNumber();
		ScheduledFuture<?> old = polls.remove(serialNumber);
		if (null != old)
		{
			old.cancel(false);
		}
		checkers.remove(serialNumber);
		for (List<Registration> regs : callbacks.values())
		{
			regs.removeIf(reg -> serialNumber.equals(reg.serialNumber));
		}
		createVersionCheckers(serialNumber);

		Poll poll = new Poll(device, serialNumber);
		poll.poll();
		int interval = Math.max(1, ProviderProperties.getVersionCheckIntervalSeconds());
		poll.future = scheduler.scheduleWithFixedDelay(poll, interval, interval, TimeUnit.SECONDS);
		polls.put(serialNumber, poll.future);
		mLogger.log(Level.INFO, "Polling the configuration of {0} every {1} seconds", new Object[] { serialNumber, interval });
	}

	/** The poll of one array; remembers the branches read by the previous poll. */
	private static final class Poll implements Runnable
	{
		final RMIObjectMapping device;

		final String serialNumber;

		final Map<ConfVerID, Robj_interface_VerLeaf> previous = new EnumMap<ConfVerID, Robj_interface_VerLeaf>(ConfVerID.class);

		volatile ScheduledFuture<?> future;

		Poll(RMIObjectMapping device, String serialNumber)
		{
			this.device = device;
			this.serialNumber = serialNumber;
		}

		@Override
		public void run()
		{
			if (device != RMIObjectMapping.getRMIObjectMapping(serialNumber) || !poll())
			{
				mLogger.log(Level.INFO, "Stopped polling {0}", serialNumber);
				polls.remove(serialNumber, future);
				future.cancel(false);
			}
		}

		/**
		 * Reads each watched branch and calls its checkers when the branch changed since the
		 * previous read.
		 *
		 * @return false once the array's session is gone (logged off)
		 */
		boolean poll()
		{
			Map<ConfVerID, List<AbstractVersionChecker>> byBranch = checkers.get(serialNumber);
			if (null == byBranch)
			{
				return true;
			}
			for (ConfVerID id : ConfVerID.values())
			{
				List<AbstractVersionChecker> branchCheckers = byBranch.get(id);
				if (null == branchCheckers)
				{
					continue;
				}
				Robj_interface_VerLeaf current;
				try
				{
					current = device.getRMIObject().getConfVersion(id.name());
				}
				catch (NoSuchObjectException e)
				{
					return false;
				}
				catch (Exception e)
				{
					mLogger.log(Level.SEVERE, "Unable to read the " + id + " version of " + serialNumber, e);
					continue;
				}
				Robj_interface_VerLeaf prev = previous.put(id, current);
				if (null != prev && (current.getNVer() != prev.getNVer() || current.getNSummaryVer() != prev.getNSummaryVer()))
				{
					mLogger.log(Level.INFO, "{0} version of {1} changed", new Object[] { id, serialNumber });
					for (AbstractVersionChecker checker : branchCheckers)
					{
						try
						{
							checker.checkVersionDetails(current.getObjChildren(), prev.getObjChildren());
						}
						catch (Throwable t)
						{
							mLogger.log(Level.SEVERE, checker + " failed", t);
						}
					}
				}
			}
			return true;
		}
	}
}
