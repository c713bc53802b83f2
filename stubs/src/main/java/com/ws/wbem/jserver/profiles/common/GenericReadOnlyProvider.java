/*
 * Stand-in for the WBEM server (host program): a provider that serves its class read-only from
 * the server's repository.
 */
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProvider;
import com.ws.wbem.jserver.RepositoryProvider;

import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * Serves enumerate and get from the repository (through {@link #mInternalProvider}); changes are
 * not supported.
 */
public class GenericReadOnlyProvider extends WSBaseProvider
{
    protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    /** The server's handle, set by initialize. */
    protected ProviderHandle mHandle;

    /** The default instance provider: the repository, class by class. */
    protected final JServerProvider mInternalProvider = new RepositoryProvider(PSRlogImpl.getRepository());

    @Override
    public void initialize(ProviderHandle handle)
    {
        mHandle = handle;
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String resultClass, String role, boolean localOnly) throws WBEMException
    {
        CloseableAddableIterator<CIMInstance> result = new CloseableAddableIterator<>();
        CloseableIterator<CIMInstance> it = mInternalProvider.enumerateInstances(path, propertyList, resultClass, role,
                localOnly);
        while (it.hasNext()) {
            result.add(cleanInstance(path, it.next()));
        }
        result.done();
        return result;
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath path, String[] propList) throws WBEMException
    {
        CIMObjectPath p = cleanPath(path);
        return cleanInstance(p, mInternalProvider.getInstance(p, propList));
    }

    /** The path as the repository keys it: without scheme, host and port. */
    public CIMObjectPath cleanPath(CIMObjectPath path)
    {
        return new CIMObjectPath(null, null, null, path.getNamespace(), path.getObjectName(), path.getKeys());
    }

    /**
     * The instance as the caller of a request for path sees it: its path takes the scheme, host,
     * port and (if given) namespace of the request path.
     */
    public CIMInstance cleanInstance(CIMObjectPath path, CIMInstance inst)
    {
        if (null == inst) {
            return null;
        }
        CIMObjectPath op = inst.getObjectPath();
        String ns = null == path.getNamespace() ? op.getNamespace() : path.getNamespace();
        return new CIMInstance(new CIMObjectPath(path.getScheme(), path.getHost(), path.getPort(), ns,
                op.getObjectName(), op.getKeys(), path.getXmlSchemaName()), inst.getProperties());
    }
}
