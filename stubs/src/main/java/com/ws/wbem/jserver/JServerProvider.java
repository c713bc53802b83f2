/*
 * Stand-in for the WBEM server (host program): the contract of a provider registered for a CIM
 * class. The server creates the provider, calls initialize with its handle, and sends the
 * operations on that class to it. An operation a provider does not serve fails with
 * CIM_ERR_NOT_SUPPORTED.
 */
package com.ws.wbem.jserver;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public interface JServerProvider
{
    /** Hands the provider the server's handle; called once, before any operation. */
    void initialize(ProviderHandle handle);

    default CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String resultClass, String role, boolean localOnly) throws WBEMException
    {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "enumerateInstances");
    }

    default CIMObjectPath createInstance(CIMInstance inst) throws WBEMException
    {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "createInstance");
    }

    default CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException
    {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "getInstance");
    }

    default void modifyInstance(CIMInstance inst, String[] propertyList) throws WBEMException
    {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "modifyInstance");
    }

    default void deleteInstance(CIMObjectPath path) throws WBEMException
    {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "deleteInstance");
    }

    default Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, methodName);
    }

    /**
     * Tells the provider that an indication filter whose source is its class was activated
     * (startListening true) or deactivated.
     */
    default void processIndicationFilter(String query, boolean startListening)
    {
    }
}
