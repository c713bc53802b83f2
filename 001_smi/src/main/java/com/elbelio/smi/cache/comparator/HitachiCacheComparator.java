package com.elbelio.smi.cache.comparator;

import java.util.logging.Logger;

/**
 * Filter applied to cached objects: only the items it matches are handed on.
 *
 * @param <E> the type of the cached objects
 */
public interface HitachiCacheComparator<E>
{
	Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");

	/**
	 * @param compared a cached object
	 * @return true if the object passes the filter
	 */
	boolean isMatch(E compared);
}
