/*
 * Stand-in for the WBEM server (host program): what the server's services may ask of the
 * running server.
 */
package com.ws.wbem.jserver;

public interface WBEMServer
{
    /** The provider registered for exactly this class name, or null. */
    JServerProvider getProvider(String className);

    /** Stops the server: closes the services in reverse order and ends the process. */
    void shutdown();
}
