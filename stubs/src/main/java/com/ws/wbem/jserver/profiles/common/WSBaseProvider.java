/*
 * Stand-in for the WBEM server (host program): the base of the server's own providers.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.jserver.JServerProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMProperty;

/** Base of the server's providers. */
public abstract class WSBaseProvider implements JServerProvider
{
    /** A copy of inst in which the given properties replace (or are added to) its own. */
    public CIMInstance deriveInstance(CIMInstance inst, CIMProperty<?>[] props)
    {
        return inst.deriveInstance(props);
    }
}
