package com.ws.wbem;

import com.ws.wbem.jserver.StartJWBEMServer;

import java.io.File;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Starts the server stand-in in this process on the test server directory (the test resource
 * folder "server", whose registration names the event service and the providers under test).
 * All tests share that directory: the indication backup location is fixed once per JVM.
 */
public final class TestServer
{
    public static File dir()
    {
        try
        {
            return new File(TestServer.class.getResource("/server/jserver.properties").toURI()).getParentFile();
        }
        catch (URISyntaxException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a server and waits until its event service has activated the filters it found; with
     * fresh true, the indication backup of earlier runs is removed first.
     */
    public static StartJWBEMServer start(boolean fresh) throws Exception
    {
        if (fresh)
        {
            new File(dir(), "backup/indicationsBackup.ser").delete();
        }
        StartJWBEMServer server = StartJWBEMServer.start(dir());
        await("start-up activation", () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> "ActivateFilters".equals(t.getName())));
        return server;
    }

    /** Waits up to 5 seconds for the condition. */
    public static void await(String what, Callable<Boolean> condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(50))
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }
}
