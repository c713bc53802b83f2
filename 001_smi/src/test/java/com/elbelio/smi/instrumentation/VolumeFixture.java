package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.StartJWBEMServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Logger;

import lanvivan.stub.ArrayStandIn;

/**
 * Runs the array stand-in in-process (on a free port) with the test array
 * volume/array.properties, and the server stand-in on a test server directory whose registration
 * has the volume provider, the provider service and {@link RecordingEventService}. Each start
 * begins with the test array as the resource gives it; stop ends both.
 */
final class VolumeFixture
{
	static final String SERIAL = "42";

	static final String NS = "root/hitachi/smis";

	private static Path dir;

	private static Path dataFile;

	private static ArrayStandIn array;

	private static long mtime = System.currentTimeMillis();

	/** Starts the array and a server on it. */
	static synchronized StartJWBEMServer start() throws Exception
	{
		if (null == dir)
		{
			dir = Files.createTempDirectory("volumetest");
			dataFile = dir.resolve("array.properties");
			for (String f : new String[] { "jserver.properties", "classes.properties", "registration.properties" })
			{
				try (InputStream in = VolumeFixture.class.getResourceAsStream("/volume/" + f))
				{
					Files.copy(in, dir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			Files.write(dir.resolve("tcppe.properties"), ("cim-xml.https.portnumber=" + freePort() + "\n").getBytes());
			Files.createDirectories(dir.resolve("config"));
		}
		reset();
		int arrayPort = freePort();
		array = ArrayStandIn.start(dataFile, arrayPort);
		Files.write(dir.resolve("config").resolve("provider.properties"), ("OperationMode=embedded\nRMIPortNumber=" + arrayPort
				+ "\nCacheCreation=true\nVersionCheckInterval=1\n").getBytes());
		System.setProperty("sn2.manageUserName", "maintenance");
		System.setProperty("sn2.managePassword", "raid-maint");
		RecordingEventService.clear();
		// the provider's settings are read again, from this server directory
		JServerProperties.load(dir.toFile());
		ProviderProperties.stop();
		return StartJWBEMServer.start(dir.toFile());
	}

	/** Stops the server and the array, and drops the trace handlers the provider service added. */
	static void stop(StartJWBEMServer server)
	{
		server.stop();
		array.stop();
		for (String name : new String[] { "com.elbelio.smis.logger.cache", "com.elbelio.smis.logger.provider",
				"com.elbelio.smis.logger.alert", "net.sf.ehcache.Cache" })
		{
			for (Handler h : Logger.getLogger(name).getHandlers())
			{
				Logger.getLogger(name).removeHandler(h);
				h.close();
			}
		}
	}

	/**
	 * Changes the array description: the test resource on the first call, the current file after,
	 * with a newer modification time so the array reloads it.
	 */
	static synchronized void edit(Consumer<Properties> change) throws Exception
	{
		Properties p = new Properties();
		try (InputStream in = Files.exists(dataFile) ? Files.newInputStream(dataFile)
				: VolumeFixture.class.getResourceAsStream("/volume/array.properties"))
		{
			p.load(in);
		}
		change.accept(p);
		try (OutputStream out = Files.newOutputStream(dataFile))
		{
			p.store(out, null);
		}
		mtime = Math.max(mtime + 2000, System.currentTimeMillis());
		Files.setLastModifiedTime(dataFile, FileTime.fromMillis(mtime));
	}

	/** Sets the array description back to the test resource. */
	static void reset() throws Exception
	{
		Files.deleteIfExists(dataFile);
		edit(p -> { });
	}

	/** The array description file as text. */
	static String arrayFile() throws Exception
	{
		return new String(Files.readAllBytes(dataFile));
	}

	/** Logs on again, so that a changed storage type or vendor flag is read. */
	static RMIObjectMapping relogOn() throws Exception
	{
		JServerProperties.load(dir.toFile());
		ProviderProperties.stop();
		RMIObjectMapping.initializeRMIMapping(null);
		return RMIObjectMapping.getRMIObjectMapping(SERIAL);
	}

	/** The path of the volume with this DeviceID. */
	static String path(String deviceID)
	{
		return "/" + NS + ":HITACHI_StorageVolume.CreationClassName=\"HITACHI_StorageVolume\",SystemCreationClassName="
				+ "\"HITACHI_StorageSystem\",SystemName=\"HITACHI." + SERIAL + "\",DeviceID=\"" + deviceID + "\"";
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}
}
