package com.elbelio.smi.instrumentation;

import com.ws.wbem.jserver.JServerEventService;
import com.ws.wbem.jserver.WBEMServer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.wbem.provider.ProviderHandle;

/**
 * The indication service of the volume tests' server: records the indications providers deliver.
 */
public class RecordingEventService implements JServerEventService
{
	private static final List<CIMInstance> delivered = new ArrayList<CIMInstance>();

	static void clear()
	{
		synchronized (delivered)
		{
			delivered.clear();
		}
	}

	/** Waits up to timeout ms for count indications, then 2 s for any that follow. */
	static List<CIMInstance> await(int count, long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		while (delivered().size() < count && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		Thread.sleep(2000);
		return delivered();
	}

	static List<CIMInstance> delivered()
	{
		synchronized (delivered)
		{
			return new ArrayList<CIMInstance>(delivered);
		}
	}

	@Override
	public void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions)
	{
		synchronized (delivered)
		{
			delivered.add(indication);
		}
	}

	@Override
	public void initialize(WBEMServer server, ProviderHandle handle, Logger logger)
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public void reset()
	{
	}
}
