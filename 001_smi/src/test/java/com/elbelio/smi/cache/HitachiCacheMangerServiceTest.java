/*
 * Starts and stops the full provider server through StartJWBEMServer against an ArrayStandIn that
 * serves array 412345 from a copied description on a free port. The array starts once per class.
 * Each test builds its own server directory with serverDir, starts the server, and checks trace
 * files, the status file, the stored install date and CIM output. The @After method stops the
 * server and removes logger handlers so that a later start installs fresh ones. A handler on the
 * array's logger collects its messages so that log-offs can be counted.
 */
package com.elbelio.smi.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.cache.comparator.GuardRetentionInfoComparator;
import com.elbelio.smi.common.ChassisInfo;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.GuardRetentionInfo;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.RMIObjectMapping.VendorAndType;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.StartJWBEMServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lanvivan.stub.ArrayStandIn;
import net.sf.ehcache.Cache;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The provider service's start and stop, run by the in-process server stand-in against the
 * in-process array stand-in (test array 412345 on a free port), and the rules the start rests on.
 */
public class HitachiCacheMangerServiceTest
{
	/**
	 * The serial the test description reports; the device and chassis lookups use it.
	 */
	private static final String SERIAL = "412345";

	/**
	 * One temporary folder for the whole class, deleted after the last test; the array's folder
	 * and each test's server folder live under it.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static ArrayStandIn array;

	private static int arrayPort;

	/**
	 * Appended to by the handler on whatever thread logs, so every append and read synchronizes on
	 * it.
	 */
	private static final StringBuilder arrayLog = new StringBuilder();

	/**
	 * Set by each test that starts a server, and set to null where a test stops the server itself,
	 * so that stopServer does not stop it again.
	 */
	private StartJWBEMServer server;

	@BeforeClass
	public static void startArray() throws IOException
	{
		// The description is copied so that the class-path resource is never edited.
		Path data = tmp.newFolder("array").toPath().resolve("array.properties");
		Files.copy(resource("array.properties"), data);
		arrayPort = freePort();
		array = ArrayStandIn.start(data, arrayPort);
		Logger.getLogger("lanvivan.stub.array").addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord r)
			{
				synchronized (arrayLog)
				{
					// MessageFormat fills the record's placeholders with its parameters, so whole
					// messages such as the log-off line can be searched for.
					arrayLog.append(new java.text.MessageFormat(r.getMessage()).format(r.getParameters())).append('\n');
				}
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
		// The management user name is what logOffs looks for in the array's log, as "Log-off by
		// tester".
		System.setProperty("sn2.manageUserName", "tester");
		System.setProperty("sn2.managePassword", "test-pw");
	}

	@AfterClass
	public static void stopArray()
	{
		array.stop();
	}

	/** Stops the server and drops the trace handlers the service added, so the next start has its own. */
	@After
	public void stopServer()
	{
		// A test that stops the server itself sets it to null first, as
		// startBuildsCacheAndCloseLogsOff does.
		if (null != server)
		{
			server.stop();
		}
		for (String name : new String[] { "com.elbelio.smis.logger.cache", "com.elbelio.smis.logger.provider",
				"com.elbelio.smis.logger.alert", Cache.class.getName() })
		{
			// getHandlers returns an array, so removing handlers inside the loop does not disturb
			// the iteration.
			for (Handler h : Logger.getLogger(name).getHandlers())
			{
				Logger.getLogger(name).removeHandler(h);
				h.close();
			}
		}
	}

	@Test
	public void startBuildsCacheAndCloseLogsOff() throws Exception
	{
		// CacheCreation=true makes the start build the cache, which the isCached check below
		// relies on.
		File dir = serverDir("start", "CacheCreation=true\nHttpEnabled=false\n", arrayPort);
		// an empty install date is replaced by the date of this start
		Files.write(userDefined(dir), "InstallDate=\n".getBytes(StandardCharsets.ISO_8859_1));
		server = StartJWBEMServer.start(dir);

		File trace = new File(dir, "trace");
		for (String prefix : new String[] { "CacheTrace", "ProviderTrace", "AlertManager" })
		{
			// Each trace prefix gets a file numbered 0 under the trace folder.
			assertTrue(prefix, new File(trace, prefix + "0.log").exists());
		}
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(SERIAL);
		assertNotNull(device);
		assertTrue(device.getRMIObject().smisGetHitachiCacheIF().isCached(GuardRetentionInfo[].class));
		// CU 0, LDEV 1 has a retention term of 1440 in the test description.
		assertEquals(1440, GuardRetentionInfo.find(device.getRMIObject(), (short) 0, (short) 1).getRetentionTerm());
		ChassisInfo chassis = ChassisInfo.getChassisInfo(SERIAL);
		assertTrue(chassis.hasDKC0());
		assertArrayEquals(new String[] { "DKC-0" }, chassis.getDKCIDs());

		// With HttpEnabled=false the HTTP endpoint shows EnabledState and EnabledDefault of 3,
		// unlike the 2 that an absent setting leaves.
		String http = endpoint(server.execute("ei CIM_TCPProtocolEndpoint"), "CIM-XML HTTP");
		assertTrue(http, http.contains("EnabledState=uint16:3"));
		assertTrue(http, http.contains("EnabledDefault=uint16:3"));
		String installDate = installDate(dir);
		assertNotNull(installDate);
		// A completed start writes Ready to the status file; a failed one leaves it at
		// Initializing, as arrayNotRunningFailsTheStart checks.
		assertEquals("Ready(Detail Code 00)", text(dir, "jserver.status"));

		// Counted before the stop, so the assertion below proves that closing logs off exactly
		// once.
		int logOffs = logOffs();
		server.stop();
		server = null;
		String cacheTrace = text(trace, "CacheTrace0.log");
		assertTrue(cacheTrace, cacheTrace.contains("Connected to array " + SERIAL));
		assertTrue(cacheTrace, cacheTrace.contains("RMI class library IF 09_04_00"));
		assertTrue(cacheTrace, cacheTrace.contains("close() complete"));
		assertEquals("close() logs off", logOffs + 1, logOffs());

		// stopServer also clears the loggers' handlers, so the second start writes through
		// handlers of its own.
		stopServer();
		// The second start finds the install date the first one stored and keeps it.
		server = StartJWBEMServer.start(dir);
		assertEquals("the install date is kept", installDate, installDate(dir));

		// the server's install date is not replaced by another stored one
		Files.write(userDefined(dir), "InstallDate=20200101000000.000000+000\n".getBytes(StandardCharsets.ISO_8859_1));
		stopServer();
		server = StartJWBEMServer.start(dir);
		// JServerProperties keeps the date of the first start even though the file now holds
		// another value.
		assertEquals(installDate, JServerProperties.getInstallDate());
	}

	private static int logOffs()
	{
		synchronized (arrayLog)
		{
			// With limit -1, split keeps trailing empty strings, so the piece count minus one is
			// the number of matches: "x Log-off by tester\n" splits into two pieces, giving 1.
			return arrayLog.toString().split("Log-off by tester", -1).length - 1;
		}
	}

	@Test
	public void httpAdapterFollowsHttpEnabled() throws Exception
	{
		// HttpEnabled=true makes the start request a state change on the HTTP adapter, which the
		// JServer trace logs.
		File dir = serverDir("httpTrue", "HttpEnabled=true\n", arrayPort);
		server = StartJWBEMServer.start(dir);
		server.stop();
		assertTrue(text(dir, "trace/JServer0.log").contains("RequestStateChange: EnabledState of"));
		stopServer();

		// Without HttpEnabled the endpoint keeps 2 for both values and no state change is
		// requested.
		dir = serverDir("httpAbsent", "", arrayPort);
		server = StartJWBEMServer.start(dir);
		String http = endpoint(server.execute("ei CIM_TCPProtocolEndpoint"), "CIM-XML HTTP");
		assertTrue(http, http.contains("EnabledState=uint16:2") && http.contains("EnabledDefault=uint16:2"));
		server.stop();
		assertFalse("absent HttpEnabled leaves the adapter", text(dir, "trace/JServer0.log").contains("RequestStateChange"));
	}

	@Test
	public void arrayNotRunningFailsTheStart() throws Exception
	{
		// freePort closes its socket at once, so nothing listens on this RMI port and the cache
		// service cannot connect.
		File dir = serverDir("noArray", "", freePort());
		server = StartJWBEMServer.start(dir);
		server.stop();
		assertTrue(text(dir, "trace/JServer0.log").contains("HitachiCacheMangerService failed to initialize"));
		// The failed start registers no device.
		assertTrue(RMIObjectMapping.getAllRMIObjectMappings().isEmpty());
		assertEquals("Initializing(Detail Code 00)", text(dir, "jserver.status"));
	}

	@Test
	public void guardRetentionPerCUAndWildcard() throws Exception
	{
		server = StartJWBEMServer.start(serverDir("guard", "CacheCreation=true\n", arrayPort));
		RMIObjectCache rmi = RMIObjectMapping.getRMIObjectMapping(SERIAL).getRMIObject();
		// Every lookup runs on both paths, the cached one and the one with uncached set, and both
		// must give the same results.
		for (boolean uncached : new boolean[] { false, true })
		{
			// -1 for both CU and LDEV selects every LDEV of every CU.
			List<GuardRetentionInfo> all = lookup(rmi, -1, -1, uncached);
			assertEquals("2 CUs of 256 LDEVs", 512, all.size());
			List<GuardRetentionInfo> cu2 = lookup(rmi, 2, -1, uncached);
			assertEquals(256, cu2.size());
			for (GuardRetentionInfo info : cu2)
			{
				assertEquals(2, info.getCU());
				// In CU 2 only LDEV 5 has a term, 60; every other LDEV has 0.
				assertEquals(5 == info.getLdev() ? 60 : 0, info.getRetentionTerm());
			}
			List<GuardRetentionInfo> one = lookup(rmi, 0, 1, uncached);
			assertEquals(1, one.size());
			assertEquals(1440, one.get(0).getRetentionTerm());
			// CU 1 holds no LDEVs, so its lookup returns an empty list.
			assertTrue(lookup(rmi, 1, -1, uncached).isEmpty());
		}
		GuardRetentionInfo ldev = lookup(rmi, 2, 5, false).get(0);
		// A comparator without arguments matches any item; with a CU it matches only that CU, and
		// with a CU and an LDEV only that LDEV.
		assertTrue(new GuardRetentionInfoComparator<GuardRetentionInfo>().isMatch(ldev));
		assertTrue(new GuardRetentionInfoComparator<GuardRetentionInfo>((short) 2).isMatch(ldev));
		assertFalse(new GuardRetentionInfoComparator<GuardRetentionInfo>((short) 0).isMatch(ldev));
		assertFalse(new GuardRetentionInfoComparator<GuardRetentionInfo>((short) 2, (short) 4).isMatch(ldev));
		// find returns null rather than an empty result when the CU has no entry.
		assertNull(GuardRetentionInfo.find(rmi, (short) 1, (short) 0));
	}

	@Test
	public void chassisLocationByModel() throws Exception
	{
		server = StartJWBEMServer.start(serverDir("chassis", "", arrayPort));
		ChassisInfo info = ChassisInfo.getChassisInfo(SERIAL);
		// Each VendorAndType has its own limits: for the first one a first value of 8 or a second
		// of 12 gives "UNKNOWN"; for the second, 127 and 95 are the last valid pair; with null, 47
		// and 63 are.
		assertEquals("DB-02", info.getChassisLocation(VendorAndType.HITACHI_HM900, 2, 11));
		assertEquals("DB-02", info.getChassisLocation(VendorAndType.HITACHI_HM900, 6, 0));
		assertEquals("UNKNOWN", info.getChassisLocation(VendorAndType.HITACHI_HM900, 8, 0));
		assertEquals("UNKNOWN", info.getChassisLocation(VendorAndType.HITACHI_HM900, 0, 12));
		assertEquals("DB-127", info.getChassisLocation(VendorAndType.HITACHI_HM850, 127, 95));
		assertEquals("UNKNOWN", info.getChassisLocation(VendorAndType.HITACHI_HM850, 128, 0));
		assertEquals("DB-47", info.getChassisLocation(null, 47, 63));
		assertEquals("UNKNOWN", info.getChassisLocation(null, 48, 0));
		// Only DKC-0 is valid, matching the single ID that getDKCIDs returns.
		assertTrue(info.isValidDKCLocation("DKC-0"));
		assertFalse(info.isValidDKCLocation("DKC-1"));
	}

	private static List<GuardRetentionInfo> lookup(RMIObjectCache rmi, int cu, int ldev, boolean uncached)
			throws Exception
	{
		// Collects the items the lookup hands to the callback; getReturnValue returns them as a
		// list.
		CommonClassAsList<GuardRetentionInfo> callback = new CommonClassAsList<GuardRetentionInfo>();
		// A cu or ldev of -1 stays -1 after the short cast and acts as a wildcard.
		GuardRetentionInfo.getGuardRetentionInfo(rmi, callback, (short) cu, (short) ldev, uncached);
		return callback.getReturnValue();
	}

	/**
	 * A server directory from the test resources, with provider.properties (the given lines and
	 * the array's port) and a free port for the server.
	 */
	private static File serverDir(String name, String providerLines, int rmiPort) throws IOException
	{
		// newFolder fails if the name is already taken, so each call needs a name unique within
		// the class.
		File dir = tmp.newFolder(name);
		for (String f : new String[] { "jserver.properties", "classes.properties", "registration.properties" })
		{
			Files.copy(resource(f), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The server's HTTPS port gets its own free port, separate from the array's.
		Files.write(new File(dir, "tcppe.properties").toPath(),
				("cim-xml.https.portnumber=" + freePort() + "\n").getBytes(StandardCharsets.ISO_8859_1));
		File config = new File(dir, "config");
		config.mkdirs();
		// RMIPortNumber comes first and providerLines follow it; ISO-8859-1 is the encoding
		// Properties.load reads from a stream.
		Files.write(new File(config, "provider.properties").toPath(),
				("RMIPortNumber=" + rmiPort + "\n" + providerLines).getBytes(StandardCharsets.ISO_8859_1));
		ProviderProperties.stop();
		return dir;
	}

	private static Path resource(String name) throws IOException
	{
		try
		{
			return Paths.get(HitachiCacheMangerServiceTest.class.getResource("/service/" + name).toURI());
		}
		catch (URISyntaxException e)
		{
			// Wraps the checked URISyntaxException so that callers declare IOException alone.
			throw new IOException(e);
		}
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			// Port 0 asks the system for any free port; the socket closes on return, so the caller
			// can bind that number.
			return s.getLocalPort();
		}
	}

	private static Path userDefined(File dir) throws IOException
	{
		// createDirectories creates the data folder if needed and returns it, so the writers and
		// the reader of the file both find it.
		return Files.createDirectories(dir.toPath().resolve("data")).resolve("userdefined.properties");
	}

	private static String installDate(File dir) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(userDefined(dir).toFile()))
		{
			p.load(in);
		}
		// Null when the file has no InstallDate key.
		return p.getProperty("InstallDate");
	}

	/** The text of a file under this directory. */
	private static String text(File dir, String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	/** The lines of the endpoint with this Name in the output of "ei". */
	private static String endpoint(String out, String name)
	{
		// The name must be followed by a newline, so a longer name that starts with it does not
		// match.
		int start = out.indexOf("Name=string:" + name + "\n");
		assertTrue(out, start >= 0);
		// The endpoint runs up to the next line that starts with "/", or to the end of the output;
		// e.g. "Name=string:X\nA=1\n/next" gives "Name=string:X\nA=1".
		int end = out.indexOf("\n/", start);
		return out.substring(start, end < 0 ? out.length() : end);
	}

}
