package com.elbelio.smi.common;

import java.util.LinkedList;

import javax.wbem.WBEMException;

/**
 * Collects the items of a producer into a list. {@link #getReturnValue()} waits until the
 * producer has signalled done.
 *
 * @param <T> the type of the items
 */
public class CommonClassAsList<T> implements IteratorCallback<T>
{
	private final LinkedList<T> items = new LinkedList<T>();

	private WBEMException failure;

	private boolean finished = false;

	@Override
	public synchronized void returnItem(T item)
	{
		items.add(item);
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
	 * @return all the items returned
	 * @throws WBEMException the producer's failure, or CIM_ERR_FAILED if the wait was interrupted
	 */
	public synchronized LinkedList<T> getReturnValue() throws WBEMException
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
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Interrupted waiting for items", null, e);
			}
		}
		if (null != failure)
		{
			throw failure;
		}
		return items;
	}
}
