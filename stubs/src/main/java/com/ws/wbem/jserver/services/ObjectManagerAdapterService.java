/*
 * Stand-in for the WBEM server (host program): the protocol adapters' indication handlers.
 */
package com.ws.wbem.jserver.services;

import com.ws.wbem.jserver.IndicationHandler;

/** Knows one protocol: 2 (CIM-XML), served by the file-appending IndicationHandler. */
public final class ObjectManagerAdapterService
{
    private static final IndicationHandler CIMXML = new IndicationHandler();

    /** The handler for a listener destination's Protocol value, or null if none. */
    public static IndicationHandler getIHAHandle(int protocol)
    {
        return protocol == 2 ? CIMXML : null;
    }
}
