/*
 * Sends Protect calls to the storage protection service through the console commands of a server
 * started by VolumeFixture, which both tests share. One test follows the returned job until it
 * completes, then reads the array file. The other checks the result code of each refused request.
 */
package com.elbelio.smi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ws.wbem.jserver.StartJWBEMServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * StorageProtectionService.Protect through the server stand-in: the job it submits sets the
 * LDEV's guard and retention on the array, and the argument rules that refuse a request.
 */
public class StorageProtectionServiceInstrumentationTest
{
	private static final String SERVICE = "/" + VolumeFixture.NS + ":HITACHI_StorageProtectionService.CreationClassName="
			+ "\"HITACHI_StorageProtectionService\",Name=\"StorageProtectionService\",SystemCreationClassName="
			+ "\"HITACHI_StorageSystem\",SystemName=\"HITACHI." + VolumeFixture.SERIAL + "\"";

	private static StartJWBEMServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = VolumeFixture.start();
	}

	@AfterClass
	public static void stop()
	{
		VolumeFixture.stop(server);
	}

	private static String protect(String args)
	{
		// cm invokes the method on the service path, and the answer is the console text starting
		// with RESULT.
		return server.execute("cm " + SERVICE + " Protect " + args);
	}

	@Test
	public void protectJobSetsGuardAndRetention() throws Exception
	{
		String out = protect("Element=ref:" + VolumeFixture.path("303")
				+ " ElementType=uint16:2 Access=uint16:2 TimePeriod=datetime:00000003120000.000000:000");
		// 4096 comes with a Job reference. The text after ref: is taken as the job path and polled
		// with gi for up to 10 s.
		assertTrue(out, out.startsWith("RESULT uint32:4096\n  Job=ref:"));
		String job = out.substring(out.indexOf("ref:") + 4).trim();
		String state = "";
		for (long end = System.currentTimeMillis() + 10000; !state.contains("JobState=uint16:7")
				&& System.currentTimeMillis() < end; Thread.sleep(100))
		{
			state = server.execute("gi " + job);
		}
		assertTrue(state, state.contains("\n  JobState=uint16:7\n") && state.contains("\n  PercentComplete=uint16:100\n"));
		// Device 303 is LDEV 0.1.47, so the retention entry in the array file is keyed 0.1.47.
		assertTrue(VolumeFixture.arrayFile(), VolumeFixture.arrayFile().contains("retention.0.1.47=term=5760;guard=READ_ONLY"));
	}

	@Test
	public void argumentRules() throws Exception
	{
		String element = "Element=ref:" + VolumeFixture.path("303") + " ElementType=uint16:2 ";
		String[][] rules = { { "1", element + "Access=uint16:3" }, { "5", "ElementType=uint16:2 Access=uint16:2" },
				{ "5", element + "Access=uint16:2 Colour=string:red" },
				{ "5", element + "Access=uint16:2 TimePeriod=datetime:00021901000000.000000:000" },
				{ "1", element + "Access=uint16:4 DenyAsCopyTarget=boolean:false" },
				{ "5", "Element=ref:" + VolumeFixture.path("307") + " ElementType=uint16:2 Access=uint16:2" },
				{ "5", "Element=ref:" + VolumeFixture.path("99999") + " ElementType=uint16:2 Access=uint16:2" } };
		for (String[] rule : rules)
		{
			// A refused request answers with the result line alone and no Job, so the whole output
			// is compared. Examples include a missing Element, an unknown parameter Colour, and
			// LDEVs 307 and 99999.
			assertEquals(rule[1], "RESULT uint32:" + rule[0] + "\n", protect(rule[1]));
		}
	}
}
