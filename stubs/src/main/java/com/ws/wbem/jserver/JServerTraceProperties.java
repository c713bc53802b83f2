/*
 * Stand-in for the WBEM server (host program): the trace (log file) settings.
 */
package com.ws.wbem.jserver;

import java.util.logging.Level;

/** Trace settings from the settings file; each may be null when not set. */
public final class JServerTraceProperties
{
    /** The trace directory, resolved against the server directory. */
    public static String getLogFileDirectory()
    {
        return JServerProperties.getDirectory("trace.directory", null);
    }

    /** The trace level, or null when not set or not a level name. */
    public static Level getLogLevel()
    {
        String v = JServerProperties.get("trace.level", null);
        try {
            return null == v ? null : Level.parse(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Maximum size of one trace file in bytes, as text. */
    public static String getMaxLogFileSize()
    {
        return JServerProperties.get("trace.maxfilesize", null);
    }

    /** Number of rotated trace files, as text. */
    public static String getNumberOfLogs()
    {
        return JServerProperties.get("trace.numberoflogs", null);
    }
}
