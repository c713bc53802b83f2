package com.elbelio.smi.cache;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The cache of one array. For each cached class it holds all the cached objects and, under key
 * strings made by {@link CacheLib}, the subsets that lookups ask for. A class counts as cached
 * once data for it was added, even if there were no objects. Filled and changed only through
 * {@link CacheLib}.
 */
public class HitachiCacheInterface
{
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/** Per array class (such as GuardRetentionInfo[].class): all objects and the keyed subsets. */
	private final Map<Class<?>, ClassData> data = new HashMap<Class<?>, ClassData>();

	private static final class ClassData
	{
		final List<Object> all = new ArrayList<Object>();

		final Map<String, List<Object>> byKey = new HashMap<String, List<Object>>();
	}

	/**
	 * @param clz the array class of the objects, such as GuardRetentionInfo[].class
	 * @return true once the class has been cached
	 */
	public synchronized boolean isCached(Class<?> clz)
	{
		return data.containsKey(clz);
	}

	/**
	 * @param clz the array class of the objects
	 * @return all cached objects of the class, or null if the class is not cached
	 */
	public <T> T getCachedObject(Class<T> clz)
	{
		return getCachedObject(null, clz);
	}

	/**
	 * @param key a key made by {@link CacheLib}, or null for all objects of the class
	 * @param clz the array class of the objects
	 * @return a copy of the objects stored under the key, or null if there are none
	 */
	public synchronized <T> T getCachedObject(String key, Class<T> clz)
	{
		ClassData cd = data.get(clz);
		if (null == cd)
		{
			return null;
		}
		List<Object> items = (null == key) ? cd.all : cd.byKey.get(key);
		if (null == items)
		{
			return null;
		}
		return clz.cast(items.toArray((Object[]) Array.newInstance(clz.getComponentType(), items.size())));
	}

	/**
	 * Adds objects to the class's data and marks the class cached.
	 *
	 * @param clz the array class of the objects
	 * @param keyed the objects to add under each key
	 * @param all the objects to add to the whole class
	 */
	synchronized void add(Class<?> clz, Map<String, ? extends Collection<?>> keyed, Collection<?> all)
	{
		ClassData cd = data.computeIfAbsent(clz, c -> new ClassData());
		cd.all.addAll(all);
		for (Map.Entry<String, ? extends Collection<?>> e : keyed.entrySet())
		{
			cd.byKey.computeIfAbsent(e.getKey(), k -> new ArrayList<Object>()).addAll(e.getValue());
		}
		mLogger.log(Level.FINE, "Cached {0} {1}, now {2}",
				new Object[] { all.size(), clz.getComponentType().getSimpleName(), cd.all.size() });
	}

	/**
	 * Removes objects (matched with equals) from the class's data.
	 *
	 * @param clz the array class of the objects
	 * @param keyed the objects to remove under each key
	 * @param items the objects to remove from the whole class
	 */
	synchronized void remove(Class<?> clz, Map<String, ? extends Collection<?>> keyed, Object[] items)
	{
		ClassData cd = data.get(clz);
		if (null == cd)
		{
			return;
		}
		cd.all.removeAll(Arrays.asList(items));
		for (Map.Entry<String, ? extends Collection<?>> e : keyed.entrySet())
		{
			List<Object> list = cd.byKey.get(e.getKey());
			if (null != list)
			{
				list.removeAll(e.getValue());
				if (list.isEmpty())
				{
					cd.byKey.remove(e.getKey());
				}
			}
		}
		mLogger.log(Level.FINE, "Removed {0} {1}, now {2}",
				new Object[] { items.length, clz.getComponentType().getSimpleName(), cd.all.size() });
	}
}
