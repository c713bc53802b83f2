/*
 * Stand-in for the WBEM server (host program): naming settings of the server's own CIM schema.
 */
package com.ws.wbem.jserver;

/** The server names its own classes WS_xxx; an installation renames them with its schema prefix. */
public final class JServerSettings
{
    /**
     * Replaces the leading "WS_" of a class name with the installation's schema prefix
     * (setting schema.prefix); other names are returned unchanged.
     */
    public static String replaceSchemaClassName(String className)
    {
        String prefix = JServerProperties.get("schema.prefix", "WS");
        return className.startsWith("WS_") ? prefix + className.substring(2) : className;
    }
}
