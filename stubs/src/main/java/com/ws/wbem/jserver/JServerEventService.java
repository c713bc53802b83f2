/*
 * Stand-in for the WBEM server (host program): the contract of the server's indication
 * (event) service. The server hands every indication a provider delivers to deliverEvent.
 */
package com.ws.wbem.jserver;

import javax.cim.CIMInstance;

public interface JServerEventService extends JServerService
{
    /**
     * Delivers an indication to the matching subscriptions.
     *
     * @param indication the indication instance
     * @param subscriptions the subscriptions to deliver to, or null for all that match
     */
    void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions);
}
