/*
 * Stand-in for the WBEM server (host program): the default instance provider, which serves a
 * class from the repository.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/** Serves the instances of exactly the class named in a path from the repository. */
public class RepositoryProvider implements JServerProvider
{
    private final CIMRepository mRepository;

    public RepositoryProvider(CIMRepository repository)
    {
        mRepository = repository;
    }

    @Override
    public void initialize(ProviderHandle handle)
    {
    }

    /** A finished iterator over the given items. */
    static <T> CloseableIterator<T> iterator(Collection<T> items)
    {
        CloseableAddableIterator<T> it = new CloseableAddableIterator<>();
        for (T item : items) {
            it.add(item);
        }
        it.done();
        return it;
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String resultClass, String role, boolean localOnly)
    {
        List<CIMInstance> result = new ArrayList<>();
        for (CIMInstance inst : mRepository.enumerateInstances(path.getNamespace(), path.getObjectName(), false)) {
            result.add(inst.filterProperties(propertyList));
        }
        return iterator(result);
    }

    @Override
    public CIMObjectPath createInstance(CIMInstance inst) throws WBEMException
    {
        return mRepository.createInstance(inst);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException
    {
        return mRepository.getInstance(path).filterProperties(propertyList);
    }

    @Override
    public void modifyInstance(CIMInstance inst, String[] propertyList) throws WBEMException
    {
        mRepository.modifyInstance(inst, propertyList);
    }

    @Override
    public void deleteInstance(CIMObjectPath path) throws WBEMException
    {
        mRepository.deleteInstance(path);
    }
}
