/*
 * Drives the CIM-XML adapter's setting data through the server console: reading the instance,
 * setting its enabled cipher suites through SetEnabledCipherSuites, and the return codes for bad
 * arguments. Each test starts a fresh server and adds a log handler to the com.ws.wbem.jserver
 * logger. That lets the restart test see the adapter being stopped and started after the setting
 * changes. The handler is removed again before the server stops.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static com.ws.wbem.jserver.StartJWBEMServer.instance;
import static com.ws.wbem.jserver.StartJWBEMServer.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.TestServer;
import com.ws.wbem.jserver.StartJWBEMServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.wbemservices.wbem.repository.PSRlogImpl;

/** The TLS setting data of the CIM-XML adapter, served by CIMXMLSettingDataProvider in the server. */
public class TLSSettingDataProviderTest
{
    /**
     * The object path is wrapped in quotes for the console, with its inner quotes escaped, so cm
     * takes it as one argument.
     */
    private static final String PATH = "\"/root/interop:HITACHI_CIMXMLSettingData.InstanceID=\\\"HITACHI_CIMXMLSettingData\\\"\"";
    private static final String SET = "cm " + PATH + " SetEnabledCipherSuites";

    private StartJWBEMServer mServer;
    /**
     * A copy-on-write list lets the test stream over the messages while other threads may still be
     * publishing into it.
     */
    private final List<String> mLog = new CopyOnWriteArrayList<String>();
    private final Handler mLogHandler = new Handler()
    {
        @Override
        public void publish(LogRecord record)
        {
            mLog.add(record.getMessage());
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    };

    @Before
    public void startServer() throws Exception
    {
        mServer = TestServer.start(true);
        // The handler is added after start-up, so only messages logged from here on are collected.
        Logger.getLogger("com.ws.wbem.jserver").addHandler(mLogHandler);
    }

    @After
    public void stopServer()
    {
        Logger.getLogger("com.ws.wbem.jserver").removeHandler(mLogHandler);
        mServer.stop();
    }

    @Test
    public void instanceShowsCipherSuites()
    {
        String out = mServer.execute("ei HITACHI_CIMXMLSettingData");
        for (String property : new String[]{"SupportedCipherSuites", "DefaultCipherSuites", "EnabledCipherSuites"})
        {
            assertTrue(out, out.contains("  " + property + "=string[]:TLS_"));
        }
    }

    @Test
    public void setEnabledCipherSuitesStoresThemAndRestartsTheAdapter() throws Exception
    {
        String[] supported = CipherUtilities.getSupportedJavaCiphers();
        // Two suites the JVM supports, joined with a comma as the console writes a string array
        // value.
        String two = supported[0] + "," + supported[1];
        assertEquals("RESULT uint32:0\n", mServer.execute(SET + " CipherSuites=string[]:" + two));
        assertTrue(mServer.execute("gi " + PATH).contains("  EnabledCipherSuites=string[]:" + two + "\n"));
        // The adapter restart is seen only through the log, so the test waits for both a
        // StopService and a StartService message rather than checking at once.
        TestServer.await("adapter restart", () -> mLog.stream().anyMatch(m -> m.startsWith("StopService"))
            && mLog.stream().anyMatch(m -> m.startsWith("StartService")));
    }

    @Test
    public void setEnabledCipherSuitesFindsTheAdapterInTheFirstOfMoreBatches() throws Exception
    {
        // the CIM-XML adapter comes in the first batch of ten, and more follow
        for (int i = 0; i < 10; ++i)
        {
            // Ten more adapter instances in the interop namespace make the enumeration longer than
            // one batch.
            PSRlogImpl.getRepository().createInstance(instance("root/interop", "CIM_ObjectManagerAdapter", key("Name", "other" + i)));
        }
        assertEquals("RESULT uint32:0\n", mServer.execute(SET + " CipherSuites=string[]:" + CipherUtilities.getSupportedJavaCiphers()[0]));
    }

    @Test
    public void setEnabledCipherSuitesRejectsBadArguments()
    {
        // Each malformed call gets its own code: 5 for an unknown suite, 4 for an empty list, 3
        // for no parameter, 2 for a parameter under another name; an unknown method name is an
        // error, not a return code.
        assertEquals("RESULT uint32:5\n", mServer.execute(SET + " CipherSuites=string[]:TLS_NO_SUCH_SUITE"));
        assertEquals("RESULT uint32:4\n", mServer.execute(SET + " CipherSuites=string[]:"));
        assertEquals("RESULT uint32:3\n", mServer.execute(SET));
        assertEquals("RESULT uint32:2\n", mServer.execute(SET + " Suites=string[]:" + "TLS_AES_128_GCM_SHA256"));
        assertTrue(mServer.execute("cm " + PATH + " Reset").startsWith("ERROR CIM_ERR_METHOD_NOT_FOUND"));
    }
}
