package com.elbelio.smi.jobs;

import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Base of the provider's jobs: work on the array that a CIM method asked for, run on a thread of
 * its own while the server's job service follows it through a CIM_ConcreteJob (state, percent
 * complete, error). A job acts on one action item (e.g. an LDEV) on behalf of the service that
 * owns it; a subclass does the work in {@link #execute()}.
 */
public abstract class AbstractJobImpl implements Runnable
{
	protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final String mName;

	private final Object mPrincipal;

	private final String mHost;

	private final CIMObjectPath mOwningElement;

	private final Object mActionItem;

	private volatile CIM_ConcreteJob mJob;

	private volatile CIMObjectPath[] mAffectedElements = new CIMObjectPath[0];

	/**
	 * @param name the job's name, shown as the CIM_ConcreteJob's Name
	 * @param principal the user that asked for the job
	 * @param host the host the request was sent to
	 * @param owningElement the path of the service that runs the job
	 * @param actionItem what the job acts on
	 */
	protected AbstractJobImpl(String name, Object principal, String host, CIMObjectPath owningElement, Object actionItem)
	{
		mName = name;
		mPrincipal = principal;
		mHost = host;
		mOwningElement = owningElement;
		mActionItem = actionItem;
	}

	/**
	 * Hands the job to the server's job service and starts it on its own thread.
	 *
	 * @return the job's CIM_ConcreteJob, or null if the job could not be submitted
	 */
	public CIM_ConcreteJob submitJob()
	{
		try
		{
			mJob = new CIM_ConcreteJob(mName, mOwningElement);
			Thread t = new Thread(this, mName + " " + mJob.getInstanceID());
			t.setDaemon(true);
			t.start();
			return mJob;
		}
		catch (Throwable th)
		{
			mLogger.log(Level.SEVERE, "Unable to submit " + this, th);
			return null;
		}
	}

	/**
	 * Runs the job: marks it running, calls {@link #execute()} and marks it completed (100
	 * percent), or failed with the error's message.
	 */
	@Override
	public void run()
	{
		mLogger.log(Level.INFO, "Job {0} started: {1}", new Object[] { mJob.getInstanceID(), this });
		mJob.setJobState(CIM_ConcreteJob.RUNNING);
		try
		{
			execute();
			mJob.setPercentComplete(100);
			mJob.setJobState(CIM_ConcreteJob.COMPLETED);
			mLogger.log(Level.INFO, "Job {0} completed, affected elements: {1}",
					new Object[] { mJob.getInstanceID(), Arrays.toString(mAffectedElements) });
		}
		catch (Throwable th)
		{
			String msg = th instanceof WBEMException ? th.getMessage() : th.toString();
			mLogger.log(Level.SEVERE, "Job " + mJob.getInstanceID() + " failed: " + msg, th);
			mJob.setErrorDescription(msg);
			mJob.setJobState(CIM_ConcreteJob.EXCEPTION);
		}
	}

	/**
	 * Does the job's work.
	 *
	 * @throws WBEMException if the work failed; its message becomes the job's error description
	 */
	protected abstract void execute() throws WBEMException;

	public void setPercentComplete(int percent)
	{
		mJob.setPercentComplete(percent);
	}

	/** @return what the job acts on */
	public Object getActionItem()
	{
		return mActionItem;
	}

	/** @return the path of the service that runs the job */
	public CIMObjectPath getOwningElement()
	{
		return mOwningElement;
	}

	/** Sets the elements the job changed, logged when it completes. */
	public void setAffectedElements(CIMObjectPath[] elements)
	{
		mAffectedElements = elements;
	}

	@Override
	public String toString()
	{
		return mName + " of " + mActionItem + " for " + mPrincipal + " on " + mHost;
	}
}
