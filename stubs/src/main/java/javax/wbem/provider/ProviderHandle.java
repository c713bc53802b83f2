/*
 * Stand-in for the JSR 48 WBEM API: the handle through which providers and services call back
 * into the WBEM server. The server stand-in implements it.
 */
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

public interface ProviderHandle
{
    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList)
            throws WBEMException;

    /** Pulled enumeration: the first block of at most maxObjects instances. */
    EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String filterQueryLanguage, String filterQuery, UnsignedInteger32 timeout,
            boolean continueOnError, UnsignedInteger32 maxObjects) throws WBEMException;

    /** The next block of a pulled enumeration. */
    EnumerateResponse<CIMInstance> getInstances(CIMObjectPath path, String context,
            UnsignedInteger32 maxObjects) throws WBEMException;

    void closeEnumeration(CIMObjectPath path, String context) throws WBEMException;

    CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

    void modifyInstance(CIMInstance inst, String[] propertyList) throws WBEMException;

    void deleteInstance(CIMObjectPath path) throws WBEMException;

    CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath path, String resultClass,
            String role, String[] propertyList) throws WBEMException;

    CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep,
            boolean includeQualifiers, boolean includeClassOrigin) throws WBEMException;

    Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs,
            CIMArgument<?>[] outArgs) throws WBEMException;

    /** Hands an indication to the server's event service. */
    void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions);

    /** A property of the calling context, such as "javax.wbem.provider.Principal"; null if unset. */
    Object getProperty(String name);
}
