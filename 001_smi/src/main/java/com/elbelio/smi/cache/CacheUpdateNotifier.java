package com.elbelio.smi.cache;

import java.io.Serializable;

/**
 * Listener told of each item that a version checker added to, removed from or changed in the
 * cache. Registered with {@link CacheUpdater#registerUpdateCallback}.
 */
public interface CacheUpdateNotifier
{
	/** An item was added to the cache. */
	<T extends Serializable> void cacheItemAdded(T pObj);

	/** An item was removed from the cache. */
	<T extends Serializable> void cacheItemDeleted(T pObj);

	/** An item of the cache was changed. */
	<T extends Serializable> void cacheItemModified(T pObj);
}
