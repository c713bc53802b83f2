package com.elbelio.smi.cache;

/**
 * The kind of change a cache update reports to the registered {@link CacheUpdateNotifier}s.
 */
public enum CacheUpdateType
{
	/** Items that are new in the array. */
	ADD,
	/** Items that are gone from the array. */
	DELETE,
	/** Items whose data changed in the array. */
	MODIFY
}
