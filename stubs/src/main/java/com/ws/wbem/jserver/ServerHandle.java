/*
 * Stand-in for the WBEM server (host program): the handle through which providers and services
 * call back into the server.
 */
package com.ws.wbem.jserver;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.ProviderHandle;

/** Passes each call on to the server's dispatch; keeps the open pulled enumerations. */
class ServerHandle implements ProviderHandle
{
    private final StartJWBEMServer mServer;
    private final Map<String, List<CIMInstance>> mEnumerations = new ConcurrentHashMap<>();

    ServerHandle(StartJWBEMServer server)
    {
        mServer = server;
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList)
            throws WBEMException
    {
        return RepositoryProvider.iterator(mServer.enumerateInstances(path, propertyList));
    }

    @Override
    public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String filterQueryLanguage, String filterQuery, UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjects) throws WBEMException
    {
        // Ignores filterQueryLanguage, filterQuery, timeout and continueOnError and takes the
        // whole result at open; in the DMTF pull operations the filter query selects the instances
        // returned and the timeout closes an idle context.
        String context = UUID.randomUUID().toString();
        mEnumerations.put(context, mServer.enumerateInstances(path, propertyList));
        return getInstances(path, context, maxObjects);
    }

    @Override
    public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath path, String context,
            UnsignedInteger32 maxObjects) throws WBEMException
    {
        List<CIMInstance> rest = mEnumerations.get(context);
        if (null == rest) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "No enumeration context " + context);
        }
        List<CIMInstance> block = rest.subList(0, Math.min(rest.size(), maxObjects.intValue()));
        CloseableIterator<CIMInstance> it = RepositoryProvider.iterator(block);
        block.clear();
        boolean end = rest.isEmpty();
        if (end) {
            mEnumerations.remove(context);
        }
        return new EnumerateResponse<>(context, it, end);
    }

    @Override
    public void closeEnumeration(CIMObjectPath path, String context)
    {
        mEnumerations.remove(context);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException
    {
        return mServer.getInstance(path, propertyList);
    }

    @Override
    public void modifyInstance(CIMInstance inst, String[] propertyList) throws WBEMException
    {
        mServer.modifyInstance(inst, propertyList);
    }

    @Override
    public void deleteInstance(CIMObjectPath path) throws WBEMException
    {
        mServer.deleteInstance(path);
    }

    @Override
    public CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath path, String resultClass, String role,
            String[] propertyList) throws WBEMException
    {
        return RepositoryProvider.iterator(mServer.referenceInstances(path, resultClass, role, propertyList));
    }

    @Override
    public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep, boolean includeQualifiers,
            boolean includeClassOrigin) throws WBEMException
    {
        // Ignores includeQualifiers and includeClassOrigin and returns bare classes built from
        // hierarchy names only, unlike CIM EnumerateClasses, which returns the class definitions.
        return RepositoryProvider.iterator(mServer.enumerateClasses(path, deep));
    }

    @Override
    public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException
    {
        return mServer.invokeMethod(path, methodName, inArgs, outArgs);
    }

    @Override
    public void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions)
    {
        mServer.deliverEvent(indication, subscriptions);
    }

    /** Knows "javax.wbem.provider.Principal": the name of the user the current request runs for. */
    @Override
    public Object getProperty(String name)
    {
        return StartJWBEMServer.PRINCIPAL.equals(name) ? mServer.getPrincipal() : null;
    }
}
