package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ReferenceInfo;
import com.ws.wbem.jserver.JServerProvider;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Base of the providers. It takes the server's calls for its class and hands them to the
 * provider's own methods: an enumeration runs {@link #enumerate} into an iterator that the server
 * reads, and the other operations go to the overridden methods of the same name. It also keeps
 * which indications are listened for, and one instance per provider class for the code that needs
 * a provider outside a request (jobs that build volume paths).
 */
public abstract class BaseInstrumentation implements JServerProvider {

    protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

    /** The provider instance of each provider class, by fully qualified class name. */
    private static final Map<String, BaseInstrumentation> instances = new ConcurrentHashMap<>();

    /** The server's handle, set by initialize. */
    protected ProviderHandle mHandle;

    private volatile boolean listen4InstAdd;

    private volatile boolean listen4InstDel;

    private volatile boolean listen4InstMod;

    /**
     * Returns the provider instance of the given provider class: the one the server created, or a
     * new one made here when the server has created none.
     *
     * @param className fully qualified name of a BaseInstrumentation subclass
     * @throws WBEMException CIM_ERR_FAILED when the class can not be made into a provider
     */
    public static BaseInstrumentation getInstrumentationInstance(String className) throws WBEMException {
        BaseInstrumentation ret = instances.get(className);
        if (null == ret) {
            try {
                BaseInstrumentation made = Class.forName(className).asSubclass(BaseInstrumentation.class).getDeclaredConstructor()
                        .newInstance();
                ret = instances.putIfAbsent(className, made);
                if (null == ret) {
                    ret = made;
                }
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "No provider " + className, null, e);
            }
        }
        return ret;
    }

    @Override
    public void initialize(ProviderHandle handle) {
        mHandle = handle;
        instances.put(getClass().getName(), this);
    }

    /**
     * Runs {@link #enumerate} for the instances of the path's class and returns them. A failure
     * that the enumeration set on the iterator fails the request.
     */
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList, String resultClass, String role,
            boolean localOnly) throws WBEMException {
        CustomCloseableIterator<CIMInstance> iter = new CustomCloseableIterator<CIMInstance>();
        enumerate(iter, path, propertyList, null, null, false, false, null, null);
        if (null != iter.getWBEMException()) {
            throw iter.getWBEMException();
        }
        return iter;
    }

    /**
     * Produces the provider's objects into iter and finishes it with done(), or with
     * setException() and close() on a failure.
     *
     * @param iter receives CIMInstances, or CIMObjectPaths when isObjectPath is set
     * @param op the path of the request; its host and namespace go into the produced paths
     * @param propertyList the properties to return, null for all
     * @param filterQueryLanguage query language of filterQuery, or null
     * @param filterQuery a query the results must match, or null
     * @param continueOnError go on after the failure of a single object
     * @param isObjectPath produce paths instead of instances
     * @param expectedValues key values an association call asks for, null for a plain enumeration
     * @param refInfo when set, each path is handed to it instead of being added to iter
     */
    public abstract void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError, boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
            throws WBEMException;

    /**
     * Builds the instance of the provider's object o[0], cut down to propList.
     */
    public abstract CIMInstance generateInstance(CIMObjectPath op, String[] propList, Object... o) throws Exception;

    /**
     * Builds the path of the provider's object o[0]; scheme, host, port and namespace come from op.
     */
    public abstract CIMObjectPath generateObjectPath(CIMObjectPath op, Object... o) throws Exception;

    /** True while any instance indication of the provider's class is listened for. */
    public boolean isListening() {
        return listen4InstAdd || listen4InstDel || listen4InstMod;
    }

    public void setListen4InstAdd(boolean b) {
        listen4InstAdd = b;
    }

    public void setListen4InstDel(boolean b) {
        listen4InstDel = b;
    }

    public void setListen4InstMod(boolean b) {
        listen4InstMod = b;
    }
}
