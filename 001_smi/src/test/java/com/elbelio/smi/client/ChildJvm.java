/*
 * Runs a main class in a separate java process, using the java of the running JVM's java.home, the
 * same class path and the given directory as working directory. It keeps the child's exit code and
 * its combined stdout and stderr for the assertions.
 */
package com.elbelio.smi.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main class in a child JVM with the test class path; the tools end with System.exit. */
final class ChildJvm
{
	final int exitCode;
	final String output;

	ChildJvm(File dir, Class<?> mainClass, String... args) throws IOException, InterruptedException
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = File.createTempFile("child", ".log");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// This runs even after a normal end. After a timeout it is what stops the child, and the
		// waitFor makes sure the process is gone before its log is read.
		p.destroyForcibly().waitFor();
		output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		log.delete();
		if (!ended)
		{
			throw new AssertionError("timed out: " + output);
		}
		exitCode = p.exitValue();
	}
}
