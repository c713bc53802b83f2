/*
 * Runs the SetProviderStatus tool in a child JVM against a server started in this JVM from a
 * temporary directory. Each test then checks the tool's exit code, its output and the status text
 * the server writes to jserver.status. Before each test the three properties files are copied from
 * the providerstatus resources, and tcppe.properties gets a free port. The server is stopped after
 * every test.
 */
package com.elbelio.smi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ws.wbem.jserver.StartJWBEMServer;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SetProviderStatus (in a child JVM) against the server stand-in started in this JVM. */
public class SetProviderStatusTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private StartJWBEMServer server;

	@Before
	public void startServer() throws Exception
	{
		dir = tmp.getRoot();
		for (String name : new String[] {"jserver.properties", "registration.properties", "classes.properties"})
		{
			try (InputStream in = getClass().getResourceAsStream("/providerstatus/" + name))
			{
				Files.copy(in, new File(dir, name).toPath());
			}
		}
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed again so the
		// server can bind that number.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		Files.write(new File(dir, "tcppe.properties").toPath(),
				("cim-xml.https.portnumber=" + port + "\n").getBytes(StandardCharsets.ISO_8859_1));
		server = StartJWBEMServer.start(dir);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private String status() throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, "jserver.status").toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void suspendThenShutdown() throws Exception
	{
		ChildJvm run = new ChildJvm(dir, SetProviderStatus.class, "-m", "suspend", "-u", "u", "-p", "p");
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("HITACHI_ProviderStatusService.SuspendService returned 0"));
		assertEquals("Suspended(Detail Code 00)", status());

		run = new ChildJvm(dir, SetProviderStatus.class, "-m", "shutdown");
		assertEquals(run.output, 0, run.exitCode);
		assertEquals("Stopped(Detail Code 00)", status());
		// The server may still be stopping when the tool exits, so this polls up to 100 times at
		// 50 ms, 5 s in all, before asserting that it stopped.
		for (int i = 0; i < 100 && !server.isStopped(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(server.isStopped());
	}

	@Test
	public void unknownMethodPrintsUsage() throws Exception
	{
		ChildJvm run = new ChildJvm(dir, SetProviderStatus.class, "-m", "x");
		assertEquals(254, run.exitCode);
		assertTrue(run.output, run.output.contains("Usage: SetProviderStatus"));
	}
}
