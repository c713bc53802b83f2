package com.elbelio.smi.common;

import javax.wbem.WBEMException;

/**
 * Callback for a find: keeps the first item returned and ignores the rest.
 *
 * @param <T> the type of the item
 */
public class FindMethodCallbackHandler<T> implements IteratorCallback<T>
{
	private T found;

	private WBEMException failure;

	private boolean finished = false;

	@Override
	public synchronized void returnItem(T item)
	{
		if (null == found)
		{
			found = item;
		}
	}

	@Override
	public synchronized void done()
	{
		finished = true;
		notifyAll();
	}

	@Override
	public synchronized void exceptionOccurred(WBEMException e)
	{
		if (null == failure)
		{
			failure = e;
		}
	}

	/**
	 * Waits for the producer to finish.
	 *
	 * @return the first item found, or null if there was none
	 * @throws WBEMException the producer's failure, or CIM_ERR_FAILED if the wait was interrupted
	 */
	public synchronized T getReturnValue() throws WBEMException
	{
		while (!finished && null == failure)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Interrupted waiting for the item", null, e);
			}
		}
		if (null != failure)
		{
			throw failure;
		}
		return found;
	}
}
