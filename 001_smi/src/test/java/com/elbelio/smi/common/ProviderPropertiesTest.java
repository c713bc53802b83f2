/*
 * Checks how provider.properties values are read, bounded and checked. Each case writes a new
 * server directory through use, then reads the value back through a ProviderProperties getter or
 * through start.
 */
package com.elbelio.smi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ws.wbem.jserver.JServerProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The provider.properties rules: defaults, the job-deletion bounds, HttpEnabled's three states and
 * the cipher suite check at start.
 */
public class ProviderPropertiesTest
{
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/** Writes provider.properties with the given lines into a fresh server directory and rereads it. */
	private void use(String lines) throws IOException
	{
		// A fresh folder per call keeps each case apart from the one before. The server file
		// carries properties.directory=., and provider.properties sits under config.
		// ProviderProperties.stop follows the load, and every check relies on the getters showing
		// this file's values.
		File dir = tmp.newFolder();
		Files.write(new File(dir, JServerProperties.FILE_NAME).toPath(), "properties.directory=.\n".getBytes());
		File config = new File(dir, "config");
		config.mkdirs();
		Files.write(new File(config, "provider.properties").toPath(), lines.getBytes(StandardCharsets.ISO_8859_1));
		JServerProperties.load(dir);
		ProviderProperties.stop();
	}

	@Test
	public void minutesBeforeJobDeletedBounds() throws Exception
	{
		// Each pair is a written value and the expected result: 5 and 300 are kept, while 2, 4 and
		// 301 fall back to 60, as does the non-number ten below.
		int[][] cases = { { 2, 60 }, { 4, 60 }, { 5, 5 }, { 300, 300 }, { 301, 60 } };
		for (int[] c : cases)
		{
			use("MinutesBeforeJobDeleted=" + c[0] + "\n");
			assertEquals("MinutesBeforeJobDeleted=" + c[0], c[1], ProviderProperties.getJobWaitB4Delete());
		}
		use("MinutesBeforeJobDeleted=ten\n");
		assertEquals(60, ProviderProperties.getJobWaitB4Delete());
	}

	@Test
	public void httpEnabledAndOtherValues() throws Exception
	{
		use("HttpEnabled=TRUE\nCacheCreation=true\nOperationMode=unmanaged\nRMIPortNumber=2099\n");
		assertEquals(Boolean.TRUE, ProviderProperties.isHttpEnabled());
		assertTrue(ProviderProperties.getCacheCreation());
		assertFalse(ProviderProperties.isEmbedded());
		assertEquals(2099, ProviderProperties.getRMIPortNumber());
		use("HttpEnabled=false\n");
		assertEquals(Boolean.FALSE, ProviderProperties.isHttpEnabled());
		// TRUE and false give a Boolean, but yes leaves the setting unset, so the getter returns
		// null.
		use("HttpEnabled=yes\n");
		assertNull(ProviderProperties.isHttpEnabled());
	}

	@Test
	public void cipherSuitesMustBeSupported() throws Exception
	{
		// This is the first suite the default SSLContext supports, so the accepted case holds on
		// any JVM. One unknown name, or a space after a comma, makes start return false.
		String supported = javax.net.ssl.SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()[0];
		use("CipherSuites=" + supported + "\n");
		assertTrue(ProviderProperties.start(null));
		use("CipherSuites=" + supported + ",NO_SUCH_SUITE\n");
		assertFalse(ProviderProperties.start(null));
		use("CipherSuites=" + supported + ", " + supported + "\n");
		assertFalse("no spaces allowed", ProviderProperties.start(null));
	}
}
