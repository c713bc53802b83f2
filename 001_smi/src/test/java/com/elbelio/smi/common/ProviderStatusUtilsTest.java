/*
 * Checks which status transitions setProviderStatus accepts, and the status text with its
 * two-digit detail code. The checks run against a server properties file loaded from a temporary
 * folder.
 */
package com.elbelio.smi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.common.ProviderStatusUtils.ProviderStatus;
import com.elbelio.smi.common.ProviderStatusUtils.ProviderStatusDetailCode;
import com.ws.wbem.jserver.JServerProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The status rules that SetProviderStatus and the status service rest on. */
public class ProviderStatusUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void serverDirectory() throws Exception
	{
		// An empty properties file is enough for load, and each test gets its own temporary root.
		tmp.newFile(JServerProperties.FILE_NAME);
		JServerProperties.load(tmp.getRoot());
	}

	@Test
	public void suspendedGivesWayOnlyToReadyStoppedOrInitializing() throws Exception
	{
		for (ProviderStatus next : ProviderStatus.values())
		{
			// Each round starts again from Ready, then Suspended, both with a null detail code
			// that reads back as 00, so every status is tried from Suspended.
			assertTrue(ProviderStatusUtils.setProviderStatus(ProviderStatus.Ready, null));
			assertTrue(ProviderStatusUtils.setProviderStatus(ProviderStatus.Suspended, null));
			boolean allowed = next == ProviderStatus.Ready || next == ProviderStatus.Stopped
					|| next == ProviderStatus.Initializing;
			assertEquals(next.name(), allowed, ProviderStatusUtils.setProviderStatus(next, ProviderStatusDetailCode.TIMEOUT));
			// For example, Stopped is accepted and reads Stopped(Detail Code 05) from TIMEOUT.
			// Warning is refused, so the text stays Suspended(Detail Code 00). Suspended itself
			// also counts as refused.
			assertEquals((allowed ? next : ProviderStatus.Suspended) + "(Detail Code " + (allowed ? "05)" : "00)"),
					ProviderStatusUtils.getCurrentStatus());
		}
	}

	@Test
	public void detailCodeIsWrittenAndReadBack() throws Exception
	{
		assertTrue(ProviderStatusUtils.setProviderStatus(ProviderStatus.Warning, ProviderStatusDetailCode.PORTINUSE));
		assertEquals("Warning(Detail Code 01)", ProviderStatusUtils.getCurrentStatus());
		assertEquals(ProviderStatus.Warning, ProviderStatusUtils.getCurrentStatusEnum());
		assertTrue(ProviderStatusUtils.setProviderStatus(ProviderStatus.Ready, ProviderStatusDetailCode.CREDENTIALS));
		assertEquals("Ready(Detail Code 09)", ProviderStatusUtils.getCurrentStatus());
	}
}
