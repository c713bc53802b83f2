package com.elbelio.smi.cache;

import com.elbelio.smi.common.ResourceGroupInfo;
import com.elbelio.smi.common.ResourceGroupInfo.SearchType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Watches element 0 of the RSG branch: when the resource groups of its array changed, it brings
 * the cached {@link ResourceGroupInfo}s in step, finds per element kind the elements that were
 * added to or removed from a group, and tells the {@link RSGUpdateCallback}s registered for that
 * kind. An element moved from one group to another is both added and removed.
 */
public class ResourceGroupInfoVersionChecker extends AbstractVersionChecker
{
	/**
	 * Told of the elements of one kind that were added to or removed from resource groups.
	 */
	public interface RSGUpdateCallback
	{
		/**
		 * @param type the kind of the elements
		 * @param addedElements the elements added to a group (never null)
		 * @param removedElements the elements removed from a group (never null)
		 */
		void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedElements,
				TreeSet<String> removedElements);
	}

	/** The callbacks per element kind, for the changes of every array, in registration order. */
	private static final Map<SearchType, List<RSGUpdateCallback>> callbacks = new ConcurrentHashMap<SearchType, List<RSGUpdateCallback>>();

	/**
	 * Registers a callback for the changes of one element kind in the resource groups of every
	 * managed array.
	 */
	public static void registerForRSGUpdates(ResourceGroupInfo.SearchType type, RSGUpdateCallback callback)
	{
		callbacks.computeIfAbsent(type, t -> new CopyOnWriteArrayList<RSGUpdateCallback>()).add(callback);
	}

	/**
	 * Registers itself with the CacheUpdater for the RSG branch.
	 *
	 * @param serialNum the array this checker watches
	 */
	protected ResourceGroupInfoVersionChecker(String serialNum)
	{
		super(serialNum);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.RSG, this);
	}

	/**
	 * Acts when element 0 changed its version or is present on one side only.
	 */
	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren)
	{
		Robj_interface_VerLeaf current = currentChildren[0];
		Robj_interface_VerLeaf prior = prevChildren[0];
		if ((null == current && null == prior)
				|| (null != current && null != prior && current.getNVer() == prior.getNVer()))
		{
			return;
		}
		mLogger.log(Level.INFO, "Detected change in resource groups on {0}", getSerialNumber());
		try
		{
			List<ResourceGroupInfo> added = new ArrayList<ResourceGroupInfo>();
			List<ResourceGroupInfo> modified = new ArrayList<ResourceGroupInfo>();
			List<ResourceGroupInfo> removed = new ArrayList<ResourceGroupInfo>();
			ResourceGroupInfo.modifyCache(added, modified, removed, getSerialNumber());
			mLogger.log(Level.INFO, "ResourceGroupInfo added: {0}, modified {1}, removed {2}",
					new Object[] { added.size(), modified.size(), removed.size() });
			Map<Integer, ResourceGroupInfo> now = new HashMap<Integer, ResourceGroupInfo>();
			for (ResourceGroupInfo group : ResourceGroupInfo.getResourceGroups(getSerialNumber()))
			{
				now.put(group.getRsgId(), group);
			}
			for (SearchType type : SearchType.values())
			{
				TreeSet<String> addedElements = new TreeSet<String>();
				TreeSet<String> removedElements = new TreeSet<String>();
				for (ResourceGroupInfo group : added)
				{
					addedElements.addAll(group.getElements(type));
				}
				for (ResourceGroupInfo group : removed)
				{
					removedElements.addAll(group.getElements(type));
				}
				for (ResourceGroupInfo before : modified)
				{
					ResourceGroupInfo after = now.get(before.getRsgId());
					TreeSet<String> gained = new TreeSet<String>(after.getElements(type));
					gained.removeAll(before.getElements(type));
					addedElements.addAll(gained);
					TreeSet<String> lost = new TreeSet<String>(before.getElements(type));
					lost.removeAll(after.getElements(type));
					removedElements.addAll(lost);
				}
				if (!addedElements.isEmpty() || !removedElements.isEmpty())
				{
					mLogger.log(Level.INFO, "Resource group {0} elements added: {1}, removed: {2}",
							new Object[] { type, addedElements, removedElements });
					for (RSGUpdateCallback callback : callbacks.getOrDefault(type, List.of()))
					{
						try
						{
							callback.RSGUpdated(type, addedElements, removedElements);
						}
						catch (RuntimeException e)
						{
							mLogger.log(Level.SEVERE, "Resource group callback " + callback + " failed", e);
						}
					}
				}
			}
		}
		catch (WBEMException e)
		{
			mLogger.log(Level.SEVERE, "Exception occurred trying to update resource groups of "
					+ getSerialNumber(), e);
		}
	}
}
