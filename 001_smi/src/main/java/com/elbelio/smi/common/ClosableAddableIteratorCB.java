package com.elbelio.smi.common;

import com.ws.wbem.CloseableAddableIterator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Passes a producer's items to a consumer as they arrive: the producer (usually on another
 * thread) calls the callback, the consumer reads {@link #getWrappedCloseableAddableIter()}, whose
 * hasNext() waits for the next item or done(). A failure the producer reports is logged, and the
 * consumer gets it, as an IllegalStateException from hasNext() once the items are read, if it was
 * reported before done().
 *
 * @param <T> the type of the items
 */
public class ClosableAddableIteratorCB<T> implements IteratorCallback<T>
{
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private volatile WBEMException failure;

	private final CloseableAddableIterator<T> iter = new CloseableAddableIterator<T>()
	{
		@Override
		public synchronized boolean hasNext()
		{
			boolean more = super.hasNext();
			if (!more && null != failure)
			{
				throw new IllegalStateException("Producer failed: " + failure.getMessage(), failure);
			}
			return more;
		}
	};

	@Override
	public void returnItem(T item)
	{
		iter.add(item);
	}

	@Override
	public void done()
	{
		iter.done();
	}

	@Override
	public void exceptionOccurred(WBEMException e)
	{
		mLogger.log(Level.SEVERE, "Producer failed", e);
		if (null == failure)
		{
			failure = e;
		}
	}

	/**
	 * @return the iterator the consumer reads the items from
	 */
	public CloseableAddableIterator<T> getWrappedCloseableAddableIter()
	{
		return iter;
	}
}
