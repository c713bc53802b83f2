/*
 * Stand-in for the WBEM server (host program): the server's settings, read from the settings
 * file jserver.properties in the server directory.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The server's settings. {@link #load(File)} reads {@value #FILE_NAME} from the server directory;
 * until then the settings of the working directory are read on first use. Directory settings
 * are resolved against the server directory.
 */
public final class JServerProperties
{
    public static final String FILE_NAME = "jserver.properties";

    private static File sDir = new File(".");
    private static Properties sProps;

    /** Reads the settings file of the given server directory. */
    public static synchronized void load(File dir) throws IOException
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, FILE_NAME))) {
            p.load(in);
        }
        sDir = dir.getAbsoluteFile();
        sProps = p;
    }

    /** The server directory: the one whose settings were loaded. */
    public static synchronized File getServerDirectory()
    {
        return sDir;
    }

    /** A trimmed setting, or def when it is absent or blank. */
    static synchronized String get(String key, String def)
    {
        if (null == sProps) {
            try {
                load(sDir);
            } catch (IOException e) {
                StartJWBEMServer.mLogger.log(Level.WARNING, "Cannot read " + FILE_NAME, e);
                sProps = new Properties();
            }
        }
        String v = sProps.getProperty(key);
        return null == v || v.trim().isEmpty() ? def : v.trim();
    }

    /** A directory setting resolved against the server directory, or null when it is not set. */
    static String getDirectory(String key, String def)
    {
        String v = get(key, def);
        return null == v ? null : getServerDirectory().toPath().resolve(v).normalize().toString();
    }

    public static String getInteropNamespace()
    {
        return get("interop.namespace", "root/interop");
    }

    public static String getImplementationNamespace()
    {
        return get("implementation.namespace", "root/cimv2");
    }

    public static String getPropertiesDirectory()
    {
        return getDirectory("properties.directory", ".");
    }

    /** The directory of the indication subscription backup; null when backup is off. */
    public static String getIndicationBackupDir()
    {
        return getDirectory("indication.backup.directory", null);
    }

    /** The name of this host as it appears in object paths. */
    public static String getServerHost()
    {
        String host = get("server.host", null);
        if (null == host) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                host = "localhost";
            }
        }
        return host;
    }

    /** The installation date (DMTF datetime text), or null if not recorded yet. */
    public static String getInstallDate()
    {
        return get("install.date", null);
    }

    /** Records the installation date and writes it back to the settings file. */
    public static synchronized void setInstallDate(String date)
    {
        get("install.date", null);
        sProps.setProperty("install.date", date);
        File f = new File(getServerDirectory(), FILE_NAME);
        try {
            List<String> lines = f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)
                    : new ArrayList<>();
            String line = "install.date=" + date;
            int i = 0;
            while (i < lines.size() && !lines.get(i).trim().startsWith("install.date")) {
                i++;
            }
            if (i < lines.size()) {
                lines.set(i, line);
            } else {
                lines.add(line);
            }
            Files.write(f.toPath(), lines, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            StartJWBEMServer.mLogger.log(Level.WARNING, "Cannot write install date to " + f, e);
        }
    }
}
