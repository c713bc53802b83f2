package com.elbelio.smi.cache;

import static org.junit.Assert.assertTrue;

import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.jserver.JServerProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import lanvivan.stub.ArrayStandIn;

/**
 * Runs the array stand-in in-process (once per JVM) on a free port and connects the provider to
 * it the way the service does: {@link RMIObjectMapping#initializeRMIMapping} builds the cache,
 * creates the version checkers and starts {@link CacheUpdater}'s polling. Each {@link #start}
 * begins with a fresh cache and the test array description (cache/array.properties).
 */
final class CacheFixture
{
	static final String SERIAL = "410001";

	private static Path dir;

	private static Path dataFile;

	private static int port;

	private static long mtime = System.currentTimeMillis();

	/** The array description of the current test; change it and call {@link #write()}. */
	static Properties data;

	/** The listeners' calls in order, as "TYPE OP item". */
	static final List<String> events = new ArrayList<String>();

	private static final SimpleFormatter FORMAT = new SimpleFormatter();

	/** The messages logged to the cache logger. */
	static final List<String> messages = new ArrayList<String>();

	/**
	 * Connects to the array with the test description and listens to every kind of item.
	 *
	 * @param interval VersionCheckInterval in seconds
	 * @return the device
	 */
	static synchronized RMIObjectMapping start(int interval) throws Exception
	{
		if (null == dir)
		{
			dir = Files.createTempDirectory("cachetest");
			dataFile = dir.resolve("array.properties");
			Files.createDirectories(dir.resolve("config"));
			Files.write(dir.resolve(JServerProperties.FILE_NAME), "properties.directory=.\n".getBytes());
			System.setProperty("sn2.home", dir.toString());
			System.setProperty("sn2.manageUserName", "maintenance");
			System.setProperty("sn2.managePassword", "raid-maint");
			Logger.getLogger("com.elbelio.smis.logger.cache").addHandler(new Handler()
			{
				@Override
				public void publish(LogRecord r)
				{
					synchronized (messages)
					{
						messages.add(FORMAT.formatMessage(r));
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
			data = load();
			write();
			ArrayStandIn.start(dataFile, freePort());
		}
		JServerProperties.load(dir.toFile());
		Files.write(dir.resolve("config").resolve("provider.properties"), ("OperationMode=embedded\nRMIPortNumber="
				+ port + "\nCacheCreation=true\nVersionCheckInterval=" + interval + "\n").getBytes());
		ProviderProperties.stop();
		// the one ISCSITargetPortChecker of the process may have been made for another array
		if (null != ISCSITargetPortChecker.singleton && !SERIAL.equals(ISCSITargetPortChecker.singleton.getSerialNumber()))
		{
			ISCSITargetPortChecker.singleton = null;
		}
		data = load();
		write();
		RMIObjectMapping.initializeRMIMapping(null);
		synchronized (events)
		{
			events.clear();
		}
		synchronized (messages)
		{
			messages.clear();
		}
		for (CacheUpdater.CallBackType type : CacheUpdater.CallBackType.values())
		{
			CacheUpdater.registerUpdateCallback(type, new Listener(type), SERIAL);
		}
		return RMIObjectMapping.getRMIObjectMapping(SERIAL);
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		return port;
	}

	private static Properties load() throws Exception
	{
		Properties p = new Properties();
		try (InputStream in = CacheFixture.class.getResourceAsStream("/cache/array.properties"))
		{
			p.load(in);
		}
		return p;
	}

	/** Writes {@link #data} to the array's file with a newer modification time. */
	static void write() throws Exception
	{
		try (OutputStream out = Files.newOutputStream(dataFile))
		{
			data.store(out, null);
		}
		mtime += 2000;
		Files.setLastModifiedTime(dataFile, FileTime.fromMillis(mtime));
	}

	/** @return the events so far */
	static List<String> events()
	{
		synchronized (events)
		{
			return new ArrayList<String>(events);
		}
	}

	/** @return true if a message logged so far contains the text */
	static boolean logged(String text)
	{
		synchronized (messages)
		{
			for (String m : messages)
			{
				if (m.contains(text))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Waits until at least count events arrived, then one more poll interval for any that follow.
	 *
	 * @return the events
	 */
	static List<String> awaitEvents(int count) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (events().size() < count && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		Thread.sleep(2500);
		List<String> ret = events();
		assertTrue("expected " + count + " events: " + ret, ret.size() >= count);
		return ret;
	}

	/** Records each call as "TYPE OP item". */
	private static final class Listener implements CacheUpdateNotifier
	{
		private final CacheUpdater.CallBackType type;

		Listener(CacheUpdater.CallBackType type)
		{
			this.type = type;
		}

		private void add(String op, Object item)
		{
			synchronized (events)
			{
				events.add(type + " " + op + " " + item);
			}
		}

		@Override
		public <T extends Serializable> void cacheItemAdded(T pObj)
		{
			add("ADD", pObj);
		}

		@Override
		public <T extends Serializable> void cacheItemDeleted(T pObj)
		{
			add("DELETE", pObj);
		}

		@Override
		public <T extends Serializable> void cacheItemModified(T pObj)
		{
			add("MODIFY", pObj);
		}
	}
}
