package com.elbelio.smi.common;

import javax.wbem.WBEMException;

/**
 * Callback for a find: collects what the producer returns like {@link CommonClassAsList} and
 * answers with the first item.
 *
 * @param <T> the type of the item
 */
public class FindMethodCallbackHandler<T> implements IteratorCallback<T>
{
	private final CommonClassAsList<T> items = new CommonClassAsList<T>();

	@Override
	public void returnItem(T item)
	{
		items.returnItem(item);
	}

	@Override
	public void done()
	{
		items.done();
	}

	@Override
	public void exceptionOccurred(WBEMException e)
	{
		items.exceptionOccurred(e);
	}

	/**
	 * Waits for the producer to finish.
	 *
	 * @return the first item found, or null if there was none
	 * @throws WBEMException the producer's failure, or CIM_ERR_FAILED if the wait was interrupted
	 */
	public T getReturnValue() throws WBEMException
	{
		return items.getReturnValue().peekFirst();
	}
}
