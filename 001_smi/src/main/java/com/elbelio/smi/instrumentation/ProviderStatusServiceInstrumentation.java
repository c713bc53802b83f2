package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.ProviderStatusUtils.ProviderStatus;
import com.elbelio.smi.common.ProviderStatusUtils.ProviderStatusDetailCode;
import com.ws.wbem.jserver.JServerProvider;
import com.ws.wbem.jserver.JServerService;
import com.ws.wbem.jserver.WBEMServer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Provider for HITACHI_ProviderStatusService, the service that SetProviderStatus calls. Its
 * methods change the provider status kept in jserver.status: SuspendService sets Suspended,
 * CancelSuspendService Ready, StopService and ShutdownService Stopped. Each returns 0, or 1 when
 * the status could not be set. ShutdownService then stops the server.
 * <p>
 * The server hands its services, not its providers, the server object; so this class is also
 * registered as a service, and that instance keeps the server for ShutdownService.
 */
public class ProviderStatusServiceInstrumentation implements JServerProvider, JServerService
{
	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
	private static final UnsignedInteger32 SUCCESS = new UnsignedInteger32(0);
	private static final UnsignedInteger32 FAILED = new UnsignedInteger32(1);

	private static volatile WBEMServer mServer;

	@Override
	public void initialize(ProviderHandle handle)
	{
	}

	@Override
	public void initialize(WBEMServer server, ProviderHandle handle, Logger logger)
	{
		mServer = server;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void reset()
	{
	}

	/**
	 * Sets the status that the method stands for. Method names are matched ignoring case.
	 *
	 * @throws WBEMException CIM_ERR_METHOD_NOT_FOUND for any other method
	 */
	@Override
	public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs,
			CIMArgument<?>[] outArgs) throws WBEMException
	{
		final ProviderStatus newStatus;
		boolean shutdown = false;
		switch (methodName.toUpperCase())
		{
		case "SUSPENDSERVICE":			newStatus = ProviderStatus.Suspended;	break;
		case "CANCELSUSPENDSERVICE":	newStatus = ProviderStatus.Ready;		break;
		case "STOPSERVICE":				newStatus = ProviderStatus.Stopped;		break;
		case "SHUTDOWNSERVICE":			newStatus = ProviderStatus.Stopped; shutdown = true; break;
		default:
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName + " of " + path.getObjectName());
		}

		final boolean set = ProviderStatusUtils.setProviderStatus(newStatus, ProviderStatusDetailCode.NONE);
		mLogger.log(set ? Level.INFO : Level.WARNING, "{0}: status {1} {2}",
				new Object[] {methodName, newStatus, set ? "set" : "could not be set"});
		if (shutdown)
		{
			stopServer();
		}
		return set ? SUCCESS : FAILED;
	}

	/**
	 * Stops the server on its own thread, a moment later, so that the caller still gets the
	 * method's result.
	 */
	private static void stopServer()
	{
		final WBEMServer server = mServer;
		if (null == server)
		{
			mLogger.severe("ShutdownService: the server is not known (service not registered); not stopped");
			return;
		}
		final Thread t = new Thread(() -> {
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			server.shutdown();
		}, "ProviderStatusShutdown");
		t.start();
	}
}
