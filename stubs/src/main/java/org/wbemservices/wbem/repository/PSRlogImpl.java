/*
 * Stand-in for the WBEM server (host program): access to the server's instance repository.
 */
package org.wbemservices.wbem.repository;

import com.ws.wbem.jserver.CIMRepository;

/** Holds the repository of the running server. */
public final class PSRlogImpl
{
    private static CIMRepository sRepository;

    /** The running server's repository; an empty one if no server has set one. */
    public static synchronized CIMRepository getRepository()
    {
        if (null == sRepository) {
            sRepository = new CIMRepository();
        }
        return sRepository;
    }

    /** Called by the server at start-up. */
    public static synchronized void setRepository(CIMRepository repository)
    {
        sRepository = repository;
    }
}
