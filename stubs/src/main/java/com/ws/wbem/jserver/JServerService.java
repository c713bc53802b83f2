/*
 * Stand-in for the WBEM server (host program): the contract of a service that the server starts
 * at start-up and closes at shutdown, in registration order and the reverse.
 */
package com.ws.wbem.jserver;

import java.util.logging.Logger;

import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public interface JServerService
{
    /** Called once the server is ready to serve requests. */
    void initialize(WBEMServer server, ProviderHandle handle, Logger logger);

    /** Called when the server shuts down. */
    void close();

    /** Restarts the service. */
    void reset() throws WBEMException;
}
