package com.elbelio.smi.jobs;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import lanvivan.serverux.data.SANRmiException;

/**
 * A job that runs several child jobs of one kind for one array as one: the child jobs that are
 * submitted within {@link #WINDOW_MS} of the first are collected, then a server job (a
 * CIM_ConcreteJob of its own) is created for them and {@link #executeJob} does their work
 * together, usually with one request to the array. A child that the work fails is removed from
 * the list and fails with its message; the children left at the end complete, or fail with the
 * server job's error. Each child job's thread waits in {@link #coalesce} until its outcome is known.
 */
public abstract class Coalescable
{
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	/** How long a coalesced job collects child jobs after the first one arrives. */
	static final long WINDOW_MS = 500;

	/** The coalesced jobs still collecting, by child job class and serial number. */
	private static final Map<String, Coalescable> sCollecting = new HashMap<String, Coalescable>();

	/**
	 * The collected children in arrival order, each with its outcome: null when it completes, else
	 * its failure. Filled under the lock of sCollecting until the window closes.
	 */
	private final Map<AbstractJobImpl, CompletableFuture<WBEMException>> mOutcomes = new LinkedHashMap<AbstractJobImpl, CompletableFuture<WBEMException>>();

	private String mSerialNumber;

	private List<AbstractJobImpl> mChildren;

	private JobServiceObject mServerJob;

	private Queue<?> mItemQueue;

	private Object mResult;

	/**
	 * Hands a child job to the coalesced job of its kind and array that is collecting, or starts
	 * one, and waits until the child is finished.
	 *
	 * @param child the child job, running on its own thread
	 * @param serialNumber the array the child works on
	 * @param kind makes the coalesced job when none is collecting
	 * @throws WBEMException the child's failure
	 */
	protected static void coalesce(AbstractJobImpl child, String serialNumber, Supplier<? extends Coalescable> kind)
			throws WBEMException
	{
		CompletableFuture<WBEMException> outcome = new CompletableFuture<WBEMException>();
		String key = child.getClass().getName() + "@" + serialNumber;
		synchronized (sCollecting)
		{
			Coalescable job = sCollecting.get(key);
			if (null == job)
			{
				job = kind.get();
				job.mSerialNumber = serialNumber;
				sCollecting.put(key, job);
				Coalescable started = job;
				Thread t = new Thread(() -> started.collectAndRun(key), "Coalesced " + key);
				t.setDaemon(true);
				t.start();
			}
			job.mOutcomes.put(child, outcome);
		}
		WBEMException failure = outcome.join();
		if (null != failure)
		{
			throw failure;
		}
	}

	/** Collects child jobs for the window, then runs them and settles every child's outcome. */
	private void collectAndRun(String key)
	{
		try
		{
			Thread.sleep(WINDOW_MS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		List<AbstractJobImpl> children;
		synchronized (sCollecting)
		{
			sCollecting.remove(key);
			children = new ArrayList<AbstractJobImpl>(mOutcomes.keySet());
		}
		WBEMException failure = null;
		try
		{
			executeJob(children);
		}
		catch (Throwable th)
		{
			failure = th instanceof WBEMException ? (WBEMException) th
					: new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			mLogger.log(Level.SEVERE, "Coalesced job " + key + " failed", th);
			if (null != mServerJob)
			{
				mServerJob.job.setErrorDescription(failure.getMessage());
				mServerJob.job.setJobState(CIM_ConcreteJob.EXCEPTION);
			}
		}
		for (CompletableFuture<WBEMException> outcome : mOutcomes.values())
		{
			outcome.complete(failure);
		}
	}

	/**
	 * Does the work of the child jobs. Runs {@link #setAbstractJobImpls},
	 * {@link #createConcreteJobFromAbstractJobs}, {@link #markServerJobStarted}, and at the end
	 * {@link #markServerJobDone}; an exception fails the server job and the children left.
	 *
	 * @param abstractItems the collected child jobs
	 */
	protected abstract void executeJob(List<AbstractJobImpl> abstractItems) throws WBEMException;

	protected void setAbstractJobImpls(List<AbstractJobImpl> items)
	{
		mChildren = items;
	}

	/** @return the child jobs not failed so far; removing through its iterator drops a child */
	protected List<AbstractJobImpl> getAbstractJobImpls()
	{
		return mChildren;
	}

	/** @return the serial number of the array the child jobs work on */
	protected String getDeviceSerialNumber()
	{
		return mSerialNumber;
	}

	/** @return the owning element of the first child job, the service that runs the jobs */
	protected CIMObjectPath getOwningElement()
	{
		return mOutcomes.keySet().iterator().next().getOwningElement();
	}

	/** Creates the server job of the child jobs, named after this class. */
	protected void createConcreteJobFromAbstractJobs()
	{
		mServerJob = new JobServiceObject(new CIM_ConcreteJob(getClass().getSimpleName(), getOwningElement()));
		mLogger.log(Level.INFO, "CoalescedJob {0} created for {1}", new Object[] { mServerJob.job.getInstanceID(), mChildren });
	}

	/** @return the server job */
	protected CIM_ConcreteJob getJob()
	{
		return mServerJob.job;
	}

	/** @return the job service's handle on the server job */
	protected JobServiceObject getHitachiJobServiceObject()
	{
		return mServerJob;
	}

	protected void markServerJobStarted(int percent)
	{
		mServerJob.job.setJobState(CIM_ConcreteJob.RUNNING);
		mServerJob.updateServerJobPercentComplete(percent, false);
	}

	protected void markServerJobDone()
	{
		mServerJob.updateServerJobPercentComplete(100, false);
		mServerJob.job.setJobState(CIM_ConcreteJob.COMPLETED);
		mLogger.log(Level.INFO, "CoalescedJob {0} completed, children left: {1}", new Object[] { getJob().getInstanceID(), mChildren });
	}

	/** Sets the percent complete of every child job left. */
	protected void updateChildrenJobPercentComplete(int percent)
	{
		for (AbstractJobImpl child : mChildren)
		{
			child.setPercentComplete(percent);
		}
	}

	/**
	 * Fails a child job with a message and removes it from the child jobs.
	 *
	 * @param iter the iterator over {@link #getAbstractJobImpls()} that just returned the child
	 */
	protected void markAndRemoveChildJobWithError(Iterator<AbstractJobImpl> iter, AbstractJobImpl childJob, String msg)
	{
		iter.remove();
		mOutcomes.get(childJob).complete(new WBEMException(WBEMException.CIM_ERR_FAILED, msg));
	}

	/** @param queue the requests that {@link #apply2} sends to the array, in order */
	protected void setItemQueue(Queue<?> queue)
	{
		mItemQueue = queue;
	}

	/** @return the array's answer to the last request that {@link #apply2} sent */
	protected Object getResult()
	{
		return mResult;
	}

	/**
	 * Sends the queued requests to the array one by one and keeps the answer of each as the
	 * result.
	 *
	 * @param continueOnError when true a refused request is logged and the next one is sent;
	 *            when false it ends the sending with an exception
	 * @throws WBEMException CIM_ERR_FAILED if the array refused a request or cannot be reached
	 */
	protected void apply2(boolean continueOnError) throws WBEMException
	{
		RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping(mSerialNumber).getRMIObject();
		for (Object item; null != mItemQueue && !mItemQueue.isEmpty();)
		{
			item = mItemQueue.poll();
			try
			{
				mResult = rmiObj.getCmnData(item);
			}
			catch (SANRmiException | RemoteException e)
			{
				String msg = "The array refused request " + item + ": " + e.getMessage();
				if (!continueOnError)
				{
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, e);
				}
				mLogger.log(Level.SEVERE, msg, e);
			}
		}
	}

	/** The job service's handle on a coalesced job's server job. */
	public static final class JobServiceObject
	{
		private final CIM_ConcreteJob job;

		JobServiceObject(CIM_ConcreteJob job)
		{
			this.job = job;
		}

		/**
		 * @param percent the server job's percent complete
		 * @param log whether to log the progress
		 */
		public void updateServerJobPercentComplete(int percent, boolean log)
		{
			job.setPercentComplete(percent);
			if (log)
			{
				mLogger.log(Level.INFO, "CoalescedJob {0} {1}% complete", new Object[] { job.getInstanceID(), percent });
			}
		}
	}
}
