package com.elbelio.smi.common;

import com.elbelio.smi.cache.comparator.HitachiCacheComparator;

import javax.wbem.WBEMException;

/**
 * Receives the items a producer finds, possibly on another thread. The producer ends every
 * delivery with {@link #done()}, also after {@link #exceptionOccurred(WBEMException)}.
 *
 * @param <T> the type of the items
 */
public interface IteratorCallback<T>
{
	/** Hands over one item. */
	void returnItem(T item);

	/** Tells that no more items follow. */
	void done();

	/** Tells that the producer failed; done() still follows. */
	void exceptionOccurred(WBEMException e);

	/**
	 * Hands over all the items and ends the delivery.
	 */
	default void returnItems(T[] items)
	{
		for (T item : items)
		{
			returnItem(item);
		}
		done();
	}

	/**
	 * Hands over the items that the comparator matches and ends the delivery.
	 */
	default void returnItems(T[] items, HitachiCacheComparator<T> comparator)
	{
		for (T item : items)
		{
			if (comparator.isMatch(item))
			{
				returnItem(item);
			}
		}
		done();
	}
}
