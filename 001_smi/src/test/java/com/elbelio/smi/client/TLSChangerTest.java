/*
 * Checks the TLSChanger tool, run in a child JVM in a temporary directory, against a copy of the
 * J_Server_start.bat resource. It covers the protocol list written into the start line and the
 * exit codes for bad arguments or a missing file.
 */
package com.elbelio.smi.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TLSChanger (in a child JVM) on a copy of J_Server_start.bat: the rewritten line and the exit codes. */
public class TLSChangerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File copyOfStartFile() throws Exception
	{
		File bat = new File(tmp.getRoot(), "J_Server_start.bat");
		try (InputStream in = getClass().getResourceAsStream("/tlschanger/J_Server_start.bat"))
		{
			Files.copy(in, bat.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return bat;
	}

	@Test
	public void rewritesProtocolsAndKeepsTheRestOfTheLine() throws Exception
	{
		File bat = copyOfStartFile();
		// The versions are given in ascending order, but the written list puts the highest first:
		// 1.1 and 1.2 become TLSv1.2,TLSv1.1. The first line and the rest of the java line stay as
		// they were.
		ChildJvm run = new ChildJvm(tmp.getRoot(), TLSChanger.class, "1.1", "1.2");
		assertEquals(run.output, 0, run.exitCode);
		List<String> lines = Files.readAllLines(bat.toPath(), StandardCharsets.UTF_8);
		assertEquals("@echo off", lines.get(0));
		assertEquals("start javaw -Dhttps.protocols=TLSv1.2,TLSv1.1 -cp lib\\* com.ws.wbem.jserver.StartJWBEMServer %~dp0",
				lines.get(1));
	}

	@Test
	public void exitCodes() throws Exception
	{
		assertEquals(1, new ChildJvm(tmp.getRoot(), TLSChanger.class).exitCode);
		assertEquals(2, new ChildJvm(tmp.getRoot(), TLSChanger.class, "1.3").exitCode);
		// no J_Server_start.bat: readFile reports 2 for the first file, plus 10
		assertEquals(12, new ChildJvm(tmp.getRoot(), TLSChanger.class, "1.2").exitCode);
	}
}
