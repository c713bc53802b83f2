/*
 * Stand-in for the JSR 48 WBEM API: makes clients for a protocol.
 */
package javax.wbem.client;

import javax.wbem.WBEMException;

/** Only "CIM-XML" is known; its client talks to the server stand-in over a local socket. */
public final class WBEMClientFactory
{
    public static WBEMClient getClient(String protocol) throws WBEMException
    {
        if (!"CIM-XML".equalsIgnoreCase(protocol)) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Protocol " + protocol);
        }
        return new WBEMClient();
    }
}
