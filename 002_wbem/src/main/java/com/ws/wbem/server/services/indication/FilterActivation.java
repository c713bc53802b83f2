package com.ws.wbem.server.services.indication;

import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.JServerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import org.wbemservices.wbem.query.SelectExp;

/**
 * The activation of one CIM_IndicationFilter. {@link #run()} parses the filter's query and makes a
 * {@link SubActivation} for each source namespace and each class whose indications the filter
 * selects: for an instance indication the class named by "SourceInstance ISA Class" in the query,
 * otherwise the FROM class, each with its subclasses. {@link #activate} registers them as class
 * filters with the event service and tells the providers of those classes through
 * processIndicationFilter; the subscriptions activated through the filter are kept until the last
 * one is deactivated.
 */
public class FilterActivation
{
    private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    private static final Pattern SOURCE_ISA = Pattern.compile("\\bSourceInstance\\s+ISA\\s+(\\w+)",
                                                              Pattern.CASE_INSENSITIVE);

    private final CIMObjectPath mFilterOp;
    private final EventService mService;
    private final String[] mSourceNamespaces;
    private final String mQuery;
    private SelectExp mParsedExp;
    private final List<SubActivation> mSubActivations = new ArrayList<SubActivation>();
    /** Active subscriptions of this filter by path, with their listener destinations. */
    private final Map<CIMObjectPath, CIMInstance> mSubscriptions = new HashMap<CIMObjectPath, CIMInstance>();

    public FilterActivation(CIMObjectPath filterPath, CIMInstance filter, EventService service, String[] sourceNamespaces)
    {
        mFilterOp = filterPath;
        mService = service;
        mSourceNamespaces = sourceNamespaces;
        mQuery = (String) filter.getPropertyValue("Query");
    }

    /**
     * Parses the query and builds the sub activations. A query that cannot be parsed is logged and
     * leaves the filter without sub activations, so it matches no indication.
     */
    public void run()
    {
        try
        {
            mParsedExp = new SelectExp(mQuery, this::isa);
            Matcher sourceIsa = SOURCE_ISA.matcher(mQuery);
            String isaClass = sourceIsa.find() ? sourceIsa.group(1) : null;
            for (String namespace : mSourceNamespaces)
            {
                IndicationType type = mService.determineIndicationType(namespace, mParsedExp.getClassName());
                String sourceClass = type.isInstanceIndication() && null != isaClass ? isaClass : mParsedExp.getClassName();
                for (String className : withSubclasses(namespace, sourceClass))
                {
                    mSubActivations.add(new SubActivation(this, namespace, className, type,
                                                          mParsedExp.getWhereClause()));
                }
            }
        }
        catch (WBEMException e)
        {
            mLogger.log(Level.SEVERE, "Cannot activate indication filter " + mFilterOp, e);
        }
    }

    /**
     * Activates the filter for its first subscription: registers the class filters and tells the
     * provider of each class, with this filter's query.
     */
    public void activate(CIMInstance handler, CIMInstance subscription)
    {
        for (SubActivation subActivation : mSubActivations)
        {
            mService.addClassFilter(subActivation.mKey, subActivation);
            tellProvider(subActivation.mClassName, true);
        }
        activateSubscription(handler, subscription);
    }

    /** Adds a subscription to this (already activated) filter. */
    public void activateSubscription(CIMInstance handler, CIMInstance subscription)
    {
        synchronized (mSubscriptions)
        {
            mSubscriptions.put(subscription.getObjectPath(), handler);
        }
        mLogger.log(Level.INFO, "Activated a subscription of filter \"{0}\"", mQuery);
    }

    /**
     * Removes a subscription. When it was the filter's last one, the class filters are removed and
     * the provider of each class whose last filter of that type this was is told.
     *
     * @return true if the filter has no subscriptions left because of this call
     */
    boolean deactivateSubscription(CIMObjectPath subscriptionPath)
    {
        synchronized (mSubscriptions)
        {
            if (null == mSubscriptions.remove(subscriptionPath) || !mSubscriptions.isEmpty())
            {
                return false;
            }
        }
        for (SubActivation subActivation : mSubActivations)
        {
            if (mService.removeClassFilter(subActivation.mKey, subActivation))
            {
                tellProvider(subActivation.mClassName, false);
            }
        }
        mLogger.log(Level.INFO, "Deactivated filter \"{0}\"", mQuery);
        return true;
    }

    public CIMObjectPath getFilterOp()
    {
        return mFilterOp;
    }

    /** The parsed query; null if it could not be parsed. */
    public SelectExp getParsedExp()
    {
        return mParsedExp;
    }

    private void tellProvider(String className, boolean start)
    {
        JServerProvider provider = null == mService.mServer ? null : mService.mServer.getProvider(className);
        if (null != provider)
        {
            provider.processIndicationFilter(mQuery, start);
        }
    }

    /** The class and the names of all its subclasses in the namespace; only the class if it is unknown there. */
    private List<String> withSubclasses(String namespace, String className)
    {
        List<String> classes = new ArrayList<String>();
        classes.add(className);
        try
        {
            CloseableIterator<CIMClass> subclasses = mService.mProviderHandle.enumerateClasses(
                new CIMObjectPath(null, null, null, namespace, className, null), true, false, true);
            while (subclasses.hasNext())
            {
                classes.add(subclasses.next().getName());
            }
            subclasses.close();
        }
        catch (WBEMException e)
        {
            mLogger.log(Level.FINE, "No subclasses of " + className + " in " + namespace, e);
        }
        return classes;
    }

    /** True when subclass is superclass or one of its subclasses in one of the source namespaces. */
    private boolean isa(String subclass, String superclass)
    {
        for (String namespace : mSourceNamespaces)
        {
            for (String className : withSubclasses(namespace, superclass))
            {
                if (className.equalsIgnoreCase(subclass))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
