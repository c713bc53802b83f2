package com.elbelio.smi.cache;

import com.elbelio.smi.common.RMIObjectMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wbem.WBEMException;

/**
 * Helpers for filling an array's {@link HitachiCacheInterface}: the key strings that cached
 * objects are stored and looked up under, and adding and removing data. Each part of a key has
 * its own prefix, so keys built by concatenating parts stay unique.
 */
public class CacheLib
{
	public static String getDKCString(short dkc)
	{
		return "DKC" + dkc;
	}

	public static String getCUString(short cu)
	{
		return "CU" + cu;
	}

	public static String getLDEVIndexLDEVString(short ldev)
	{
		return "LDEV" + ldev;
	}

	/** The key of one LDEV within its CU. */
	public static String getDCRInfoString(short cu, short ldev)
	{
		return getCUString(cu) + getLDEVIndexLDEVString(ldev);
	}

	/**
	 * Adds an item to the list kept under key, creating the list if needed.
	 */
	public static <T> void addToMap(Map<String, List<T>> map, String key, T item)
	{
		map.computeIfAbsent(key, k -> new ArrayList<T>()).add(item);
	}

	/**
	 * Adds objects to the cache of an array and marks their class cached.
	 *
	 * @param map the objects by key, as built with {@link #addToMap}
	 * @param list all the objects
	 * @param clz the array class of the objects
	 * @param serialNumber the array
	 * @throws WBEMException CIM_ERR_NOT_FOUND if the array is not managed
	 */
	public static <T> void addDataToCache(Map<String, List<T>> map, List<T> list, Class<T[]> clz,
			String serialNumber) throws WBEMException
	{
		getCache(serialNumber).add(clz, map, list);
	}

	/**
	 * Removes objects from the cache of an array.
	 *
	 * @param map the objects by key, as built with {@link #addToMap}
	 * @param items all the objects to remove
	 * @param clz the array class of the objects
	 * @param serialNumber the array
	 * @throws WBEMException CIM_ERR_NOT_FOUND if the array is not managed
	 */
	public static <T> void removeDataFromCache(Map<String, List<T>> map, T[] items, Class<T[]> clz,
			String serialNumber) throws WBEMException
	{
		getCache(serialNumber).remove(clz, map, items);
	}

	private static HitachiCacheInterface getCache(String serialNumber) throws WBEMException
	{
		return RMIObjectMapping.getManagedDevice(serialNumber).getRMIObject().smisGetHitachiCacheIF();
	}
}
