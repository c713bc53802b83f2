/*
 * Keeps indication filters and their subscriptions active and routes each indication to the
 * listener destinations of matching subscriptions. After initialize, a daemon thread reads filter
 * instances from the provider and then from the backup store. It follows each filter to its
 * subscriptions and registers one FilterActivation per filter Name in filterActivations.
 * addClassFilter and removeClassFilter maintain a table of activations per key, with eight lists
 * indexed by indication type and guarded by a readers-writer lock. deliverEvent queues an
 * IndicationDeliverer on a fixed pool; it sends to the given subscriptions, or matches the
 * indication against that table and each matched filter's subscriptions. Suppress and Delay
 * subscriptions share a table of RepeatNotificationInfo entries, which a looping task in the same
 * pool prunes of gone or disabled subscriptions.
 */
package com.ws.wbem.server.services.indication;

import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.DaemonThreadFactory;
import com.ws.wbem.jserver.IndicationHandler;
import com.ws.wbem.jserver.JServerEventService;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.services.ObjectManagerAdapterService;
import com.ws.wbem.profiles.dmtf.indications.IndicationsBackupStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.query.SelectList;
import org.wbemservices.wbem.repository.ReadersWriter;

/**
 * The constructor publishes the newest instance through getEventService and starts the monitor
 * task. initialize must follow before filters are activated or indications delivered, because
 * mLogger and mProviderHandle stay null until then.
 */
public class EventService implements JServerEventService
{
    /**
     * Lower-case class names used to build the object path for filter enumeration and to name the
     * subscription association class.
     */
    private static final String CN_INDICATIONFILTER = "cim_indicationfilter";
    private static final String CN_INDICATIONSUBSCRIPTION = "cim_indicationsubscription";
    /**
     * Property names read from filter, subscription and handler instances; the getProperty and
     * getPropertyValue lookups below pass these strings as they are.
     */
    public static final String CPN_DESTINATION = "Destination";
    private static final String CPN_FILTER = "Filter";
    private static final String CPN_HANDLER = "Handler";
    private static final String CPN_NAME = "Name";
    public static final String CPN_REPEATNOTIFICATIONCOUNT = "RepeatNotificationCount";
    public static final String CPN_REPEATNOTIFICATIONINTERVAL = "RepeatNotificationInterval";
    public static final String CPN_REPEATNOTIFICATIONGAP = "RepeatNotificationGap";
    private static final String CPN_SOURCENAMESPACE = "SourceNameSpace";
    private static final String CPN_SOURCENAMESPACES = "SourceNameSpaces";
    public static final String CPN_SUBSCRIPTIONSTATE = "SubscriptionState";

    /**
     * Raw int form of the disabled SubscriptionState value. The monitor task compares a
     * subscription state's int value with it, while the other checks compare with
     * SUBSCRIPTION_STATE_DISABLED.
     */
    @SuppressWarnings("unused")
    private final int SUBSCRIPTION_STATE_DISABLE = 4;

    /**
     * Size of the fixed delivery pool. The monitor task holds one of these threads for as long as
     * it loops, so while it runs at most 39 deliveries run at once.
     */
    private static final int INDICATION_THREADS = 40;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long.
     * It is how long a repeat notification entry may go without its subscription being re-checked
     * by the monitor task.
     */
    private static final long MAX_VERIFICATION_TIME = 24 * 60 * 60 * 1000;

    // number of indication type lists kept per class filter entry
    private static final int LCLISTSIZE = 8;

    /**
     * Compared with equals against the SubscriptionState property value, so a missing (null) state
     * never counts as disabled.
     */
    public static final UnsignedInteger16 SUBSCRIPTION_STATE_DISABLED = new UnsignedInteger16(4);

    /**
     * Null until the constructor first runs; each newly constructed instance replaces it.
     */
    private static EventService mEventService = null;

    public static EventService getEventService()
    {
        return mEventService;
    }

    /**
     * Repeat notification state keyed by subscription object path. The map itself is synchronized,
     * but get-then-put sequences also lock on it, so two pool threads delivering to the same new
     * subscription create a single entry.
     */
    protected final Map<CIMObjectPath, RepeatNotificationInfo> mRepeatNotificationInfoHash;

    /**
     * Readers-writer lock guarding classFilterMap: additions and removals take the write lock,
     * lookups take the read lock.
     */
    private final ReadersWriter cfl = new ReadersWriter();

    // This map is used to keep track of the mapping of subscriptions to
    // indication classes.
    private final Map<String, ArrayList<ArrayList<SubActivation>>> classFilterMap = new HashMap<String, ArrayList<ArrayList<SubActivation>>>();

    // This map is used for indexing the FilterActivation instances
    public HashMap<String, FilterActivation> filterActivations = new HashMap<String, FilterActivation>();

    /**
     * Fixed pool of daemon threads that runs the monitor task and one IndicationDeliverer per
     * deliverEvent call; close shuts it down.
     */
    private final ThreadPoolExecutor indicationExecutor;

    /**
     * Created and submitted in the constructor; close stops its loop before the pool threads are
     * interrupted.
     */
    private final RepeatNotificationMonitorTask repeatNotificationMonitorTask;

    private final String mInteropNamespace;

    private Logger mLogger;

    /**
     * Used for every instance, association and class request in this class; null until initialize
     * assigns it.
     */
    protected ProviderHandle mProviderHandle = null;

    public WBEMServer mServer;

    /**
     * Order matters here: the pool must exist before the monitor task is submitted to it, and the
     * task reads the map, so the map is created first. The static instance is published last,
     * after every final field is set.
     */
    public EventService()
    {
        mInteropNamespace = JServerProperties.getInteropNamespace();
        indicationExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(INDICATION_THREADS,
                                                                               new DaemonThreadFactory());
        mRepeatNotificationInfoHash = Collections.synchronizedMap(new HashMap<CIMObjectPath, RepeatNotificationInfo>());
        repeatNotificationMonitorTask = new RepeatNotificationMonitorTask();
        indicationExecutor.execute(repeatNotificationMonitorTask);
        EventService.mEventService = this;
    }

    /**
     * Runs filter activation on a separate daemon thread named ActivateFilters, so initialize
     * returns without waiting for provider enumeration. Provider filters go first and pass through
     * the persistence check; backup store entries follow with the check bypassed. A WBEMException
     * from either step is logged and ends the thread, so a failed provider enumeration also skips
     * the backup.
     */
    private void activateFilters()
    {
        Thread activateFiltersThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // Keyless path that selects all CIM_IndicationFilter instances in the interop
                    // namespace.
                    CIMObjectPath clEnumerateInstances = new CIMObjectPath(null,
                                                                       null,
                                                                       null,
                                                                       JServerProperties.getInteropNamespace(),
                                                                       EventService.CN_INDICATIONFILTER,
                                                                       null);
                    
                    Iterator<CIMInstance> instanceIter = mProviderHandle.enumerateInstances(clEnumerateInstances, null);
                    // An empty enumeration skips the call entirely.
                    if (instanceIter.hasNext())
                    {
                        activateFilters(instanceIter, false);
                    }
                    
                    // Backup instances are passed with fromBackup true, so their subscriptions are
                    // activated even when the handler is transient, and they are never deleted
                    // here.
                    Iterator<CIMInstance> backupInstances = IndicationsBackupStore.readData();
					if (backupInstances.hasNext())
					{
						activateFilters(backupInstances, true);
					}

                }
                catch (WBEMException e)
                {
                    mLogger.log(Level.SEVERE, "Indication Service failed to activate filters", e);
                }
            }
        }, "ActivateFilters");
        activateFiltersThread.setDaemon(true);
        activateFiltersThread.start();
    }

    /**
     * For each filter, finds its subscriptions through the provider's references and activates
     * those whose state is not disabled. For provider filters it also deletes transient
     * subscriptions together with their handlers. A filter whose references cannot be fetched is
     * skipped. A WBEMException while handling one subscription is logged, and only that
     * subscription is skipped.
     */
    protected void activateFilters(Iterator<CIMInstance> filterIter, boolean fromBackup)
                                                                                        throws WBEMException
 
 {
        // Only the namespace of this path is used below, for the filter and subscription paths.
        CIMObjectPath clEnumerateInstances = new CIMObjectPath(null,
                                                           null,
                                                           null,
                                                           JServerProperties.getInteropNamespace(),
                                                           EventService.CN_INDICATIONFILTER,
                                                           null);
        // Only its object name is used, as the association class passed to referenceInstances.
        CIMObjectPath indSubsRefPath = new CIMObjectPath(null,
                                                         null,
                                                         null,
                                                         clEnumerateInstances.getNamespace(),
                                                         EventService.CN_INDICATIONSUBSCRIPTION,
                                                         null);
            while(filterIter.hasNext())
            {
                CIMInstance inst = filterIter.next();
                // Rebuilds the filter path in the interop namespace from the instance's class name
                // and keys rather than taking the instance's own object path, so backup instances
                // are looked up there too.
                CIMObjectPath refpath = new CIMObjectPath(null,
                                                          null,
                                                          null,
                                                          clEnumerateInstances.getNamespace(),
                                                          inst.getClassName(),
                                                          inst.getKeys());
                Iterator<CIMInstance> refInstIter = null;
                try
                {
                    // The empty string is passed as the role argument.
                    refInstIter = mProviderHandle.referenceInstances(refpath,
                                                                     indSubsRefPath.getObjectName(),
                                                                     "",
                                                                     null);
                }
                catch (WBEMException e)
                {
                    // do not care on any others than filter, there maybe no subs to activate
                    continue;
                }
                // Each element is a subscription instance, but only its object path is used; the
                // subscription is fetched again with getInstance once it passes the persistence
                // check.
                while(refInstIter.hasNext())
                {
                  try
                  {
                    // Filled only when the subscription is to be activated: handler first, then
                    // subscription, which is the order read back further down.
                    List<CIMInstance> activations = new ArrayList<CIMInstance>();
                    boolean activate = false;
                	CIMObjectPath subPath = refInstIter.next().getObjectPath();
                    // get the handler
                    CIMObjectPath hdlrPath = null;
                    // Scans the subscription path's keys for Handler, case-insensitively; if no
                    // key matches, hdlrPath stays null and is passed on as it is.
                    for(int ii=0;ii<subPath.getKeys().length;++ii)
                    {
                    	CIMProperty prop = subPath.getKeys()[ii];
                        if(prop.getName().equalsIgnoreCase(CPN_HANDLER))
                        {
                        	try
                        	{
                        		hdlrPath = (CIMObjectPath)prop.getValue();
                        	}
                        	catch (NullPointerException ex)
                        	{
                        		// do nothing
                        	}
                        }
                    }
                    // checkPersist runs for backup entries too, but its result only matters for
                    // provider entries. A disabled subscription is left in place but not
                    // activated.
                    if (checkPersist(hdlrPath) || fromBackup)
                    {
                        CIMInstance sub = mProviderHandle.getInstance(subPath, null);
                        if (!SUBSCRIPTION_STATE_DISABLED.equals(sub.getPropertyValue(CPN_SUBSCRIPTIONSTATE)))
                            {
                                activate = true;
                                activations.add(mProviderHandle.getInstance(hdlrPath, null));
                                activations.add(sub);
                        }
                    }
					else
					{
						// transient subscription: remove it and its handler
						mProviderHandle.deleteInstance(subPath);
						// Deleting the handler is best effort and a failure is ignored, whereas a
						// failure deleting the subscription above goes to the outer catch and is
						// logged.
						try 
						{
						    mProviderHandle.deleteInstance(hdlrPath);
						} catch (WBEMException ex) { /* ignore */ }
					}
                    // Disabled or deleted subscriptions stop here, before any namespace work.
                    if(!activate)
                    {
                        continue;
                    }
                    // get the correct namespace of the filter
                    String sourceNS = null;
                    String[] sourceNSList = null;
                    // SourceNameSpace and SourceNameSpaces are both optional. For a missing
                    // property getProperty returns null, and the NullPointerException from
                    // getValue is swallowed, leaving the variable null.
                    try
                    {
                        sourceNS = (String)inst.getProperty(CPN_SOURCENAMESPACE).getValue();
                    }
                    catch (NullPointerException e)
                    {
                        // do nothing
                    }
                    try
                    {
                        sourceNSList = (String[])inst.getProperty(CPN_SOURCENAMESPACES).getValue();
                    }
                    catch (NullPointerException e)
                    {
                        // do nothing
                    }
                    // With neither property set, the filter's own namespace, the interop
                    // namespace, is the source. With only SourceNameSpace set it becomes a
                    // one-element list, so "root/a" gives {"root/a"}. Whenever SourceNameSpaces is
                    // set, that list is used as it is.
                    if (null == sourceNS && null == sourceNSList)
                    {
                        sourceNSList = new String[]{refpath.getNamespace()};
                    }
                    else if (null == sourceNSList)
                    {
                        sourceNSList = new String[]{sourceNS};
                    }
                    else if (null != sourceNS)
                    {
                        if (!Arrays.asList(sourceNSList).contains(sourceNS))
                        {
                        }
                    }
                    // checkNamespaces (namespaces defined on server)
                    if (sourceNSList.length > 1 || !sourceNSList[0].equalsIgnoreCase(refpath.getNamespace()))
                    {
                        // only check whens spanning namespaces
                        Set<String> validNS = new HashSet<String>();
                        CIMObjectPath nsClassRef = new CIMObjectPath(null,
                                                                     null,
                                                                     null,
                                                                     mInteropNamespace, 
                                                                     "CIM_Namespace", null);
                        Iterator<CIMInstance> instIter = mProviderHandle.enumerateInstances(nsClassRef, null);
                        while (instIter.hasNext())
                        {
                            CIMInstance nsInst = instIter.next();
                            validNS.add(((String)(nsInst.getObjectPath().getKey("Name")).getValue()).toLowerCase());
                        }
                        
                        for (String namespace : sourceNSList)
                        {
                            if (!validNS.contains(namespace.toLowerCase()))
                            {
                                
                            }
                        }
                    }
                    // now activate it
                    CIMInstance hdlr, subInst;
                    // The activations list holds this subscription's handler, then the subscription.
                    Iterator<CIMInstance> iter = activations.iterator();
                    // Both next calls succeed because activate is true only after two elements
                    // were added.
                    hdlr = iter.next();
                    subInst = iter.next();
                    // The filter's Name value keys filterActivations. A later filter with an equal
                    // Name, including the same filter read again from the backup store, adds its
                    // subscription to the existing activation instead of creating another.
                    String fName = (String)inst.getPropertyValue(CPN_NAME);
                    FilterActivation fa = filterActivations.get(fName);
                    if (null == fa) 
                    {
                        // create a new filter activation
                        fa = new FilterActivation(refpath, inst, this, sourceNSList);
                        // The new activation is run, then given its first subscription, and only
                        // afterwards stored. If either call throws a WBEMException the map gets no
                        // entry, so the next subscription of this filter builds a fresh
                        // activation.
                        fa.run();
                        fa.activate(hdlr, subInst);
                        filterActivations.put(fName, fa);
                    }
                    else
                    {
                        // this does not deactivate
                        fa.activateSubscription(hdlr, subInst);
                    }
                  }
                  catch (WBEMException e)
                  {
                    // only this subscription is skipped
                    mLogger.log(Level.SEVERE, "Indication Service failed to activate a subscription of filter " + refpath, e);
                  }
                }
            }
    }

    /**
     * Adds the given sub activation to the class filter map entry denoted by
     * the given key, in the list selected by the offset of its indication
     * type. If no entry exists yet, a new entry with one empty list per
     * indication type is created first.
     * 
     * @return true if the selected list was empty before the activation was
     *         added
     */
    boolean addClassFilter(String sourcens, SubActivation subA)
    {
        boolean notfound = false;
        // The write lock is taken before the lookup, so checking for a missing entry and inserting
        // it happen as one step; the finally block releases it on every path.
        cfl.writeLock();
        try
        {
            // Keys are stored with one leading slash removed, matching the lookups in
            // getClassFilters and removeClassFilter.
            ArrayList<ArrayList<SubActivation>> classList = classFilterMap.get(fixNamespace(sourcens));
            // The offset must be below LCLISTSIZE (8) for the list access below; a negative offset
            // is moved to list 0.
            int offset = subA.getIndicationType().getOffset();
            // unknown offsets go into the first list
            if (offset < 0) offset = 0;
            if (null == classList)
            {
                // A new entry gets all eight lists at once so any offset can be indexed; the
                // result is true because the chosen list started empty.
                classList = new ArrayList<ArrayList<SubActivation>>();
                // intialize all indication types
                for (int ii=0;ii<LCLISTSIZE;++ii)
                {
                    classList.add(new ArrayList<SubActivation>());
                }
                classList.get(offset).add(subA);
                classFilterMap.put(fixNamespace(sourcens), classList);
                notfound = true;
            }
            else
            {
                ArrayList<SubActivation> activations = classList.get(offset);
                // True only for the first activation placed in this list; a second or later one
                // returns false.
                if (activations.size() == 0) notfound = true;
                activations.add(subA);
            }
        }
        finally
        {
            cfl.writeUnlock();
        }
        
        return notfound;
    }

    /**
     * Returns false only when the handler's PersistenceType property holds 3. A missing property
     * or null value keeps the default 2 and returns true. Any exception, such as a failed
     * getInstance or a value that is not an UnsignedInteger16, is logged and also returns true.
     * Each call fetches the handler instance once.
     */
    private boolean checkPersist(CIMObjectPath handler)
    {
    	boolean validate = true;
    	// 2 = permanent, 3 = transient
    	int persistenceType = 2;
    	try {
			CIMProperty persistenceProperty = mProviderHandle.getInstance(handler, null).getProperty("PersistenceType");
            Object value = null;
            if (null != persistenceProperty && null != (value = persistenceProperty.getValue()))
            {
            	persistenceType = ((UnsignedInteger16) value).intValue();
            }
            if (3 == persistenceType)
            {

            	mLogger.info("Persistence type is TRANSIENT ");
    			validate = false;
            }
			else
			{

            	// falling through to true at bottom
				mLogger.info("Request to remove permanent subscription ignored");
			}
    	} catch (Exception e)
    	{
            mLogger.log(Level.SEVERE, "Exception checking PersistenceType, using PERMANENT", e);
    	}
    	return validate;
    }
    
    /**
     * Shutdown the event service
     */
    public void close()
    {
        // The flag is set before shutdownNow interrupts the pool, so the monitor loop, woken from
        // its sleep, sees it and exits. Queued deliverers that have not started yet are dropped by
        // shutdownNow.
        repeatNotificationMonitorTask.done();
        indicationExecutor.shutdownNow();
    }

    /**
     * Delivers the given indication to any indication subscriptions who
     * filter's match the indication.
     * 
     * @param indication
     *            The indication which is to be delivered
     */
    public void deliverEvent(CIMInstance indication,
                             CIMInstance[] indicationSubscriptions)
    {
        // A null indication is logged and dropped; any other is handed to the pool and this call
        // returns at once. A null or empty subscription array makes the deliverer match the
        // indication against class filters instead.
        if (null == indication)
        {
            mLogger.severe("Event service cannot deliver indication because "
                + "specified indication is null");
            return;
        }
        indicationExecutor.execute(new IndicationDeliverer(indication,
                                                           indicationSubscriptions));
    }

    /**
     * Final hand-off point for every delivery path; when no handler is given, the indication is
     * logged and dropped.
     */
    private void deliverEventToIndicationHandler(CIMInstance indication,
                                                 CIMInstance listenerDestination,
                                                 CIMInstance indicationSubscription,
                                                 IndicationHandler indicationHandler)
    {
        if (indicationHandler != null)
        {
            indicationHandler.deliverEvent(indication,
                                           listenerDestination,
                                           indicationSubscription);
        }
        else
        {
            mLogger.log(Level.SEVERE, "Provider trying to deliver event but "
                + "there is no IndicationHandlers registered to "
                + "indication service");
        }
    }

	/**
	 * A class registered with IndicationType by name is returned directly. Otherwise the class is
	 * tested against the instance and class indication types in a fixed order, the first match
	 * wins, and Process is the result when none match. Each test may ask the provider for one
	 * type's classes, so an unregistered class can cost up to eight class enumerations per call.
	 */
	public IndicationType determineIndicationType(String namespace,
			String indicationClass)
	{
		IndicationType indType = IndicationType.getIndicationTypeByClassName(indicationClass);
        if (null == indType)
        {
        	indType = IndicationType.Process;
            if (isTypeOf(namespace, indicationClass, IndicationType.InstanceModification.getClassName()))
            {
            	indType = IndicationType.InstanceModification;
            }
            else if (isTypeOf(namespace, indicationClass, IndicationType.InstanceDeletion.getClassName()))
            {
            	indType = IndicationType.InstanceDeletion;
            }
            else if (isTypeOf(namespace, indicationClass, IndicationType.InstanceCreation.getClassName()))
            {
            	indType = IndicationType.InstanceCreation;
            }
            else if (isTypeOf(namespace, indicationClass, IndicationType.InstanceMethodCall.getClassName()))
            {
            	indType = IndicationType.InstanceMethodCall;
            }
            else if (isTypeOf(namespace, indicationClass, IndicationType.InstanceRead.getClassName()))
            {
            	indType = IndicationType.InstanceRead;
            }
            else if (isTypeOf(namespace, indicationClass, IndicationType.ClassCreation.getClassName()))
            {
            	indType = IndicationType.ClassCreation;
            }
            else if (isTypeOf(namespace, indicationClass, IndicationType.ClassDeletion.getClassName()))
            {
            	indType = IndicationType.ClassDeletion;
            }
            else if (isTypeOf(namespace, indicationClass, IndicationType.ClassModification.getClassName()))
            {
            	indType = IndicationType.ClassModification;
            }
	    }
	    return indType;
	}

	/**
	 * Removes exactly one leading slash: "/root/a" becomes "root/a", and "root/a" comes back
	 * unchanged. A null namespace throws NullPointerException.
	 */
	private String fixNamespace(String namespace)
    {
        if (namespace.startsWith("/"))
        {
            return namespace.substring(1, namespace.length());
        }
        return namespace;
    }

    /**
     * Returns a copy of the activations stored under the namespace and key value, from the list
     * for indClass's indication type, or null when the key has no entry.
     */
    List<SubActivation> getClassFilters(String sourcens,
            String keyPropertyValue, String indClass)
    {
        /*
         * This is used to get a list of subscriptions who match the passed in
         * key and className.
         */
    	cfl.readLock();
        // The key is the namespace and the key value, both lower-cased and joined by a colon, then
        // stripped of a leading slash: "/root/a" and "CIM_Foo" give "root/a:cim_foo". The read
        // lock is already held while determineIndicationType runs, so its provider class lookups
        // happen under it.
        String key = sourcens.toLowerCase() + ":" + keyPropertyValue.toLowerCase();
    	IndicationType indType = determineIndicationType(sourcens, indClass);

        try 
        {
        	ArrayList<ArrayList<SubActivation>> arrayList = classFilterMap.get(fixNamespace(key));
        	if (arrayList == null)
        	{
	        	mLogger.log(Level.WARNING, "Could not find class filter list for class: " + fixNamespace(key));
	        	// Null means the key has no entry at all, which callers must tell apart from an
	        	// empty list.
	        	return null;
	        }
	        // a copy of the list selected by the IndicationType offset, iterated outside the lock
    		return new ArrayList<SubActivation>(arrayList.get(indType.getOffset()));
        }
        finally
        {
        	cfl.readUnlock();
        }
    }

    /**
     * Manages repeat notifications for the specified indication. The first
     * indication for a subscription creates an entry in the table of repeat
     * notification information (and is delivered right away when the policy
     * is Suppress); later indications are passed to the existing entry.
     * 
     * @param policy
     *            Repeat notification policy of the subscription.
     * @param indication
     *            The indication to deliver.
     * @param listenerDestination
     *            Instance of CIM_ListenerDesintation or sub class thereof which
     *            denotes the destination of the indication.
     * @param indicationSubscription
     *            Instance of CIM_IndicationSubscription or a sub class thereof
     *            which describes requirements of the specified subscription
     *            such as repeat notification count and interval.
     * @param ihaHandle
     *            Indication handler which will be used to actually deliver the
     *            specified indication.
     */
    public void handleRepeatNotification(RepeatNotificationPolicy policy,
                                         CIMInstance indication,
                                         CIMInstance listenerDestination,
                                         CIMInstance indicationSubscription,
                                         IndicationHandler ihaHandle)
    {
        boolean newInfo = false;
        long currentTimeMillis = System.currentTimeMillis();
        RepeatNotificationInfo repeatNotificationInfo = null;
        // The entry is found or created under the map lock, so each subscription path has one
        // entry; delivery happens after the lock is released.
        synchronized (mRepeatNotificationInfoHash)
        {
            repeatNotificationInfo = mRepeatNotificationInfoHash.get(indicationSubscription.getObjectPath());
            if (null == repeatNotificationInfo)
            {
                repeatNotificationInfo = new RepeatNotificationInfo(policy,
                                                                    indication,
                                                                    listenerDestination,
                                                                    indicationSubscription,
                                                                    ihaHandle,
                                                                    currentTimeMillis);
                mRepeatNotificationInfoHash.put(indicationSubscription.getObjectPath(),
                                                repeatNotificationInfo);
                newInfo = true;
            }
        }
        if (newInfo)
        {
            // For a new entry, Suppress delivers this first indication at once. Delay and None
            // deliver nothing in this call, and the indication stays stored as the entry's first
            // instance.
            if (policy == RepeatNotificationPolicy.Suppress)
            {
                deliverEventToIndicationHandler(indication,
                                                listenerDestination,
                                                indicationSubscription,
                                                ihaHandle);
            }
        }
        else
        {
            // An existing entry decides delivery itself; indicationTriggered is synchronized on
            // the entry.
            repeatNotificationInfo.indicationTriggered(indication,
                                                       currentTimeMillis);
        }
    }

    /**
     * The fields are assigned before activateFilters starts its thread, because that thread uses
     * mProviderHandle and mLogger right away.
     */
    public void initialize(WBEMServer server, ProviderHandle pview, Logger logger)
    {
        logger.info("Initializing Event Service");
        mLogger = logger;
        mProviderHandle = pview;
        mServer = server;
        activateFilters();
    }

    /**
     * Returns true on a case-insensitive name match, or when className appears among the classes
     * the provider enumerates for superClassName in the given namespace. A WBEMException yields
     * false.
     */
    private boolean isTypeOf(String namespace, String className,
            String superClassName)
    {
		/*
		 * First Handle The most common scenario of a user asking for a subclass
		 * of indication and the Indication type of Instance{Mod|Del|Crea}
		 */
        if (className.equalsIgnoreCase(superClassName))
        {
            return true;
        }

        /*
		 * Otherwise determine whether className is a subclass of
		 * superClassName
		 */
        try
		{
        	CIMObjectPath opClass = new CIMObjectPath(null, null, null,
        			namespace, superClassName, null);
        	// The iterator is closed on both the match return and the no-match return.
        	CloseableIterator<CIMClass> children = mProviderHandle.enumerateClasses(opClass, true, false, true);
			while(children.hasNext())
			{
                if (className.equalsIgnoreCase(children.next().getName()))
                {
                	children.close();
                	return true;
                }
			}
			children.close();
		}
		catch (WBEMException e)
		{
		    return false;
		}
        return false;
    }

    /**
     * Removes the activation from the list for its indication type and returns true when that list
     * is left empty. If all eight lists for the key are then empty, the key is removed, so a later
     * addClassFilter rebuilds it. A key with no entry returns false with no change; an activation
     * not in the list changes nothing, but the result still reflects the list's size.
     */
    boolean removeClassFilter(String namespace, SubActivation subA)
    {
        boolean listEmpty = false;
        cfl.writeLock();
        try
        {
            int offset = subA.getIndicationType().getOffset();
            ArrayList<ArrayList<SubActivation>> classList = classFilterMap.get(fixNamespace(namespace));
            if (null == classList) return false;
            ArrayList<SubActivation> activations = classList.get(offset);
            activations.remove(subA);
            if (activations.size() == 0)
            {
                listEmpty = true;
            }
            // check all lists for empty
            int temp;
            // Counts the leading empty lists and stops at the first non-empty one, so temp reaches
            // 8 only when all are empty; with only list 3 filled it stops at 3 and the key stays.
            for(temp = 0; temp < LCLISTSIZE && classList.get(temp).size() == 0; ++temp);
            if (temp == LCLISTSIZE) // all lists are empty
            {
                classFilterMap.remove(fixNamespace(namespace));
            }
        }
        finally
        {
            cfl.writeUnlock();
        }
        
        return listEmpty;
    }

    public void reset() throws WBEMException
    {
    }

    /**
     * RepeatNotificationMonitorTask
     * 
     * This monitor task is started by the event service via the indication
     * executor thread pool. This method loops constantly unless event service
     * is shut down the event service. While looping there will be checks to see
     * if a repeat notification information instance should be flushed from the
     * table of tracked repeat notification information
     * 
     */
    public class RepeatNotificationMonitorTask implements Runnable
    {
        /**
         * Checked once per pass of the loop; set through done, which close calls.
         */
        Boolean mDone = false;

        public void done()
        {
            mDone = true;
        }

        /**
         * Loop == while done is false
         *  ** reset verified time if needed 
         *  ** if subscription does not exist, then remove information
         */
        @Override
        public void run()
        {
            // Renames the pool thread to its group name followed by
            // ":RepeatNotificationMonitorTask".
            Thread currentThread = Thread.currentThread();
            String groupName = currentThread.getThreadGroup().getName();
            String newName = groupName + ":" + "RepeatNotificationMonitorTask";
            currentThread.setName(newName);
            while ( mDone != true )
            {
                long currentTimeMillis = System.currentTimeMillis();
                Map<CIMObjectPath, RepeatNotificationInfo> repeatNotificationInfoMap = null;
                // Each pass works on a copy, so entries that delivery threads add during the pass
                // do not disturb the iteration; those entries are seen on the next pass.
                repeatNotificationInfoMap = new HashMap<CIMObjectPath, RepeatNotificationInfo>(mRepeatNotificationInfoHash);
                Iterator<Map.Entry<CIMObjectPath, RepeatNotificationInfo>> entrysets = repeatNotificationInfoMap.entrySet().iterator();
                while (entrysets.hasNext())
                {
                    Map.Entry<CIMObjectPath, RepeatNotificationInfo> entry = entrysets.next();
                    RepeatNotificationInfo info = entry.getValue();
                    // Only entries unverified for more than a day are checked against the
                    // provider; all others are written back as they are. An entry created at time
                    // T is first checked on the first pass after T + 86,400,000 ms.
                    if (currentTimeMillis - info.getVerifiedTime() > MAX_VERIFICATION_TIME)
                    {
                        try
                        {
                            // A subscription whose state is 4 (disabled), or which the provider
                            // reports as not found, has its entry removed and skipped. Any other
                            // WBEMException, or a state that is not 4, resets the verified time,
                            // so the next check comes a day later.
                            CIMInstance subscriptionInst = mProviderHandle.getInstance(info.getSubscriptionObjectPath(), null);
                            if (null != subscriptionInst.getPropertyValue(CPN_SUBSCRIPTIONSTATE))
                            {
                                if ( ( (UnsignedInteger16)subscriptionInst.getPropertyValue(CPN_SUBSCRIPTIONSTATE) ).intValue() == SUBSCRIPTION_STATE_DISABLE )
                                {
                                    synchronized(mRepeatNotificationInfoHash)
                                    {
                                        mRepeatNotificationInfoHash.remove(entry.getKey());
                                    }
                                    continue;
                                }
                            }
                        }
                        catch (WBEMException e)
                        {
                            // subscription not found
                            if(e.getID() == WBEMException.CIM_ERR_NOT_FOUND)
                            {
                                synchronized(mRepeatNotificationInfoHash)
                                {
                                    mRepeatNotificationInfoHash.remove(entry.getKey());
                                }
                                continue;
                            }
                        }
                        info.resetVerifiedTime();
                    }
                    // Every entry that was not removed is put back into the live map under its
                    // lock.
                    synchronized(mRepeatNotificationInfoHash)
                    {
                        mRepeatNotificationInfoHash.put(entry.getKey(), info);
                    }
                }

                try
                {
                    // One-second pause between passes; an interrupt from close ends the sleep
                    // early, and the loop then re-checks mDone.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * RepeatNotificationInfo
     * 
     * This class is used internally by the event service during the managing of
     * repeat notifications. It maintains the data or the state of the repeat
     * notification for one particular instance of an indication subscription.
     * 
     */
    protected class RepeatNotificationInfo
    {
        /**
         * Set at construction and, under Delay, replaced whenever a new interval starts or a gap
         * ends; Suppress never replaces it.
         */
        private CIMInstance mFirstDeliveryInstance;

        private final CIMInstance mInstListener;

        private final CIMInstance mInstSubscription;

        /**
         * Indications counted in the current interval; it starts at 1 for the indication that
         * created the entry.
         */
        private int mIndicationCount;

        /**
         * Gap and interval are stored in milliseconds, the subscription's values times 1000, so 30
         * becomes 30,000; both are 0 when the property is null.
         */
        private final long mRepeatNotificationGap;

        private final long mRepeatNotificationInterval;

        /**
         * Maximum count from the subscription; 0 when the property is null.
         */
        private final int mRepeatNotificationCount;

        private final RepeatNotificationPolicy mRepeatNotificationPolicy;

        /**
         * 0 means no Delay gap is active; otherwise it holds the time the gap began.
         */
        private long mGapStartTime;

        private long mIntervalStartTime;

        /**
         * Time of creation or of the monitor task's last check that kept the entry.
         */
        private long mVerifiedTime;

        /**
         * Handler chosen from the listener destination's Protocol; every delivery from this entry
         * goes through it.
         */
        private final IndicationHandler mIndicationHandlerOMA;

        public RepeatNotificationInfo(RepeatNotificationPolicy policy,
                                      CIMInstance instIndication,
                                      CIMInstance instListener,
                                      CIMInstance instSubscription,
                                      IndicationHandler indicationHandlerOMA,
                                      long initialIndicationTime)
        {
            mInstSubscription = instSubscription;
            mFirstDeliveryInstance = instIndication;
            mInstListener = instListener;
            mIndicationHandlerOMA = indicationHandlerOMA;
            mRepeatNotificationPolicy = policy;
            // Missing RepeatNotification properties leave 0. With an interval of 0, any later
            // Suppress indication arriving at least one millisecond after the interval start opens
            // a new interval and is delivered.
            UnsignedInteger64 interval = (UnsignedInteger64) instSubscription.getPropertyValue(CPN_REPEATNOTIFICATIONINTERVAL);
            UnsignedInteger64 repeatNotificationGap = (UnsignedInteger64) instSubscription.getPropertyValue(CPN_REPEATNOTIFICATIONGAP);
            UnsignedInteger16 repeatNotificationCount = (UnsignedInteger16) instSubscription.getPropertyValue(CPN_REPEATNOTIFICATIONCOUNT);

            mRepeatNotificationInterval = (null != interval ? interval.longValue() * 1000 : 0);
            mRepeatNotificationGap = (null != repeatNotificationGap ? repeatNotificationGap.longValue() * 1000 : 0);
            mRepeatNotificationCount = (null != repeatNotificationCount ? repeatNotificationCount.intValue() : 0);
            // The creating indication counts as the first of its interval, and the interval starts
            // at its time.
            mIndicationCount = 1;
            mIntervalStartTime = initialIndicationTime;
            mGapStartTime = 0;
            mVerifiedTime = initialIndicationTime;
        }

        /**
         * Afterwards deliverFirstIndication sends nothing, and getIndicationInstance and
         * getIndicationDeliveryInfo see null.
         */
        public void clearFirstInstance()
        {
            mFirstDeliveryInstance = null;
        }

        private void deliverFirstIndication()
        {
            if (null != mFirstDeliveryInstance)
            {
                deliverIndication(mFirstDeliveryInstance);
            }
        }

        private void deliverIndication(CIMInstance instance)
        {
            deliverEventToIndicationHandler(instance, mInstListener, mInstSubscription, mIndicationHandlerOMA);
        }

        public int getIndicationCount()
        {
            return mIndicationCount;
        }

        /**
         * A fresh random UUID string is generated on each call, so each returned info carries its
         * own id.
         */
        public IndicationDeliveryInfo getIndicationDeliveryInfo()
        {
            return new IndicationDeliveryInfo(UUID.randomUUID().toString(),
                                              mFirstDeliveryInstance,
                                              mInstListener,
                                              mInstSubscription);
        }

        public CIMInstance getIndicationInstance()
        {
            return mFirstDeliveryInstance;
        }

        public int getRepeatNotificationCount()
        {
            return mRepeatNotificationCount;
        }

        public long getRepeatNotificationGap()
        {
            return mRepeatNotificationGap;
        }

        public long getRepeatNotificationInterval()
        {
            return mRepeatNotificationInterval;
        }

        public RepeatNotificationPolicy getRepeatNotificationPolicy()
        {
            return mRepeatNotificationPolicy;
        }

        public CIMObjectPath getSubscriptionObjectPath()
        {
            return mInstSubscription.getObjectPath();
        }

        public long getVerifiedTime()
        {
            return mVerifiedTime;
        }

        /**
         * Synchronized on the entry, so concurrent deliverers for one subscription update the
         * count and times one at a time. Under None every indication is delivered, and any other
         * policy value delivers nothing here.
         */
        public synchronized void indicationTriggered(CIMInstance instIndication,
                                        long currentTimeMillis)
        {
            if (mRepeatNotificationPolicy == RepeatNotificationPolicy.Suppress)
            {
                // Suppress delivers up to RepeatNotificationCount indications per interval, the
                // creating one included. With count 3 and interval 60,000 ms, the second and third
                // are delivered (1 < 3, 2 < 3), the fourth fails 3 < 3 and is dropped. Every later
                // one is dropped too, until one arrives more than 60,000 ms after the interval
                // start, which is delivered and restarts the count at 1.
                if (currentTimeMillis - mIntervalStartTime > mRepeatNotificationInterval)
                {
                    mIndicationCount = 1;
                    mIntervalStartTime = currentTimeMillis;
                    deliverIndication(instIndication);
                }
                else
                {
                    // Post-increment: the test uses the count before this indication, and the
                    // count grows even for dropped indications.
                    if (mIndicationCount++ < mRepeatNotificationCount)
                    {
                        deliverIndication(instIndication);
                    }
                }
            }
            else if (mRepeatNotificationPolicy == RepeatNotificationPolicy.Delay)
            {
                // Delay stores the first indication of an interval and sends it only when more
                // than RepeatNotificationCount indications arrive within that interval; then it
                // ignores everything for RepeatNotificationGap ms. With count 2, a count of 3
                // within the interval passes 3 > 2: the count becomes 4, the gap starts and the
                // stored indication is delivered. If the interval passes first, the new indication
                // replaces the stored one and nothing is sent.
                boolean weAreInGapState = false;
                if (0 != mGapStartTime)
                {
                    // The first indication after the gap clears it, becomes the stored instance
                    // and restarts the interval. It then reaches the interval check below with
                    // zero elapsed time, which raises the count from 1 to 2.
                    if (currentTimeMillis - mGapStartTime > mRepeatNotificationGap)
                    {
                        mGapStartTime = 0;
                        mFirstDeliveryInstance = instIndication;
                        mIntervalStartTime = currentTimeMillis;
                        mIndicationCount = 1;
                    }
                    else
                    {
                        weAreInGapState = true;
                    }
                }
                if (!weAreInGapState)
                {
                    // As in the Suppress branch, the count test that follows compares the value
                    // before it is incremented.
                    if (currentTimeMillis - mIntervalStartTime > mRepeatNotificationInterval)
                    {
                        mIntervalStartTime = currentTimeMillis;
                        mFirstDeliveryInstance = instIndication;
                        mIndicationCount = 1;
                    }
                    else if (mIndicationCount++ > mRepeatNotificationCount)
                    {
                        mGapStartTime = currentTimeMillis;
                        deliverFirstIndication();
                    }
                }
            }
            else if (mRepeatNotificationPolicy == RepeatNotificationPolicy.None)
            {
                deliverIndication(instIndication);
            }
        }

        public void resetVerifiedTime()
        {
            mVerifiedTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs one delivery on a pool thread; the namespace is read from the indication's object path
     * when the task is created, on the calling thread.
     */
    private class IndicationDeliverer implements Runnable
    {
        final CIMInstance indication;

        final CIMInstance[] indicationSubscriptions;

        final String namespace;

        IndicationDeliverer(CIMInstance indication,
                            CIMInstance[] indicationSubscription)
        {
            this.indication = indication;
            this.namespace = indication.getObjectPath().getNamespace();
            this.indicationSubscriptions = indicationSubscription;
        }

        /**
         * Delivers to one subscription: skips it when disabled, fetches its listener destination
         * through the Handler property, picks the IndicationHandler registered for the
         * destination's Protocol and applies the subscription's repeat notification policy. A
         * missing Protocol or handler is logged and nothing is sent; provider failures propagate
         * to the caller.
         */
        private void deliverEvent(CIMInstance indication,
                                  CIMInstance indicationSubscription)
                                                                     throws Exception
        {
            // a disabled subscription gets nothing, as it is not activated either
            if (SUBSCRIPTION_STATE_DISABLED.equals(indicationSubscription.getPropertyValue(CPN_SUBSCRIPTIONSTATE)))
            {
                return;
            }
            CIMObjectPath handlerInstPath = (CIMObjectPath) indicationSubscription.getPropertyValue(CPN_HANDLER);
            CIMInstance listenerDestinationInstance = mProviderHandle.getInstance(handlerInstPath, null);
            UnsignedInteger16 protocolType = (UnsignedInteger16) listenerDestinationInstance.getPropertyValue("Protocol");
            IndicationHandler ihaHandle;
            if (null != protocolType)
            {
                ihaHandle = ObjectManagerAdapterService.getIHAHandle(protocolType.intValue());
                if (null != ihaHandle)
                {
                    // Determine what to do based on repeat notification policy
                    RepeatNotificationPolicy repeatNotificationPolicy = RepeatNotificationPolicy.None;
                    try
                    {
                        // If reading the policy fails, the failure is logged and None is kept, so
                        // the indication goes out at once.
                        repeatNotificationPolicy = RepeatNotificationPolicy.getRepeatNotificationPolicy(indicationSubscription);
                    }
                    catch (WBEMException e)
                    {
                        mLogger.log(Level.WARNING, "Caught exception trying to get RepeatNotificationPolicy value.  "
                            + "Will default to 2 (None)", e);
                    }
                    
                    if (repeatNotificationPolicy == RepeatNotificationPolicy.None)
                    {
                        // delivery is immediate
                        deliverEventToIndicationHandler(indication,
                                                        listenerDestinationInstance,
                                                        indicationSubscription,
                                                        ihaHandle);
                    }
                    else
                    {
                        boolean newInfo = false;
                        long currentTimeMillis = System.currentTimeMillis();
                        RepeatNotificationInfo repeatNotificationInfo = null;
                        // Same get-or-create under the map lock as in handleRepeatNotification.
                        synchronized (mRepeatNotificationInfoHash)
                        {
                            repeatNotificationInfo = mRepeatNotificationInfoHash.get(indicationSubscription.getObjectPath());
                            if (null == repeatNotificationInfo)
                            {
                                repeatNotificationInfo = new RepeatNotificationInfo(repeatNotificationPolicy,
                                                                                    indication,
                                                                                    listenerDestinationInstance,
                                                                                    indicationSubscription,
                                                                                    ihaHandle,
                                                                                    currentTimeMillis);
                                mRepeatNotificationInfoHash.put(indicationSubscription.getObjectPath(),
                                                                repeatNotificationInfo);
                                newInfo = true;
                            }
                        }
                        // Here a new Delay entry is passed straight to indicationTriggered with
                        // the same indication, which raises its count from 1 to 2. With a
                        // RepeatNotificationCount of 0, that first indication passes 1 > 0, opens
                        // a gap and is delivered at once. Existing entries of either policy also
                        // go to indicationTriggered.
                        if (newInfo && repeatNotificationPolicy == RepeatNotificationPolicy.Suppress)
                        {
                            deliverEventToIndicationHandler(indication,
                                                            listenerDestinationInstance,
                                                            indicationSubscription,
                                                            ihaHandle);
                        }
                        else
                        {
                            repeatNotificationInfo.indicationTriggered(indication,
                                                                       currentTimeMillis);
                        }
                    }
                }
                else
                {
                    mLogger.log(Level.SEVERE, "Could not deliver indication because Indication "
                        + "Service could not find IndicationHandler for "
                        + "protocol: " + protocolType);
                }
            }
            else
            {
                mLogger.log(Level.SEVERE, "Could not deliver indication because "
                    + "ListenerDestination instance did not have "
                    + "Protocol property value");
            }
        }

        /**
         * Delivers the specified indication by first finding the instances of
         * indication subscriptions which have a filter reference that is the
         * same as one of the filters that are passed in to this method.
         * 
         * Then the association is traversed from the indication subscription to
         * the listener destination. From here we get the specific type of
         * indication handler which can be used to actually deliver the
         * indication.
         * 
         * @param indication
         *            An instance of er CIM_Indication or sub class thereof that
         *            is to be delivered
         * @param filters
         *            Activations of the filters the indication was matched
         *            against and for which we need to find all subscriptions to
         *            determine the destination of the indication
         * @throws Exception
         */
        public void deliverEvent(CIMInstance indication,
                                 List<FilterActivation> filters)
                                                                throws Exception
        {
            mLogger.info ("deliverEvent called");
            // Each filter is handled on its own: its select list is applied, then its
            // subscriptions are found and delivered to.
            Iterator<FilterActivation> iter = filters.iterator();
            while (iter.hasNext())
            {
                FilterActivation fa = iter.next();
                // select list needs to be applied
                SelectList slist = fa.getParsedExp().getSelectList();
                CIMInstance tmpInd = null;
                // When the select list returns null, the error is logged and this filter is
                // skipped; the other filters still run.
                if (slist == null)
                {
                    // Without a select list, the indication is delivered as it is.
                    tmpInd = indication;
                }
                else
                {
                    tmpInd = slist.apply(indication);
                }
                if (null == tmpInd)
                {
                    mLogger.log(Level.SEVERE, "Indication delivery failed.  Indication is null");
                    continue;
                }
                CIMObjectPath filterPath = fa.getFilterOp();
                CloseableIterator<CIMInstance> enumInds = null;
            	try
            	{
            		// Asks the provider for the CIM_IndicationSubscription instances that
            		// reference the filter path, passing Filter as the role. If that fails, the
            		// failure is logged and the next filter is tried.
            		enumInds = mProviderHandle.referenceInstances(filterPath,
            				CN_INDICATIONSUBSCRIPTION, CPN_FILTER, null);
            	}
               	catch (Exception e)
               	{
                    mLogger.log(Level.SEVERE, "Delivery Indication failed.  Caught exception trying to get IndicationSubscription instances "
                                        + "that are associated to filter: {0}\n{1}", new Object[] { filterPath, e });
                    continue;
            	}
            	// An exception from one subscription's delivery propagates out of this method, so
            	// the remaining subscriptions and filters of this call receive nothing; run logs
            	// it.
            	while (enumInds.hasNext())
            	{
            		deliverEvent(tmpInd, enumInds.next());
            	}
            	enumInds.close();
            }
        }

        /***
         * Delivers the indication either to the given subscriptions or, if
         * none were given, to the subscriptions of all class filters whose
         * expression matches the indication.
         * 
         * {@inheritDoc}
         * 
         */
        @Override
        public void run()
        {
            // Given subscriptions bypass filter matching entirely and are tried one at a time; an
            // exception for one is logged and the next is still tried.
            if ( null != indicationSubscriptions && indicationSubscriptions.length > 0 )
            {
                for (CIMInstance indicationSubscription : indicationSubscriptions )
                {
                    try
                    {
                        deliverEvent(indication, indicationSubscription);
                    }
                    catch (Exception e)
                    {
                        mLogger.log(Level.SEVERE, "Deliver event failed", e);
                    }
                }
            }
            else
            {
                // For instance indications, the lookup key is the lower-cased class name of
                // SourceInstance, so filters are found by the class of the affected instance
                // rather than by the indication class.
                String className = indication.getClassName().toLowerCase();
                IndicationType indType = determineIndicationType(namespace, className);
                if (indType.isInstanceIndication())
                {
                    CIMProperty prop = indication.getProperty("SourceInstance");
                    CIMInstance sourceInstance = (CIMInstance)prop.getValue();
                    className = sourceInstance.getClassName().toLowerCase();
                }
                
                // The indication's own class name, in its original case, picks the indication type
                // list within the entry.
                List<SubActivation> filterList = getClassFilters(namespace, className, indication.getClassName());
                if (filterList == null)
                {
                    mLogger.log(Level.WARNING, "!!! Could not deliver indication:\n{0}\n"
                                        + "because indication service could not find "
                                        + "filters that match class {1}",
                                         new Object[] {indication, className});
                    return;
                }
                Iterator<SubActivation> iter = filterList.iterator();
                List<FilterActivation> matchedFilters = new ArrayList<FilterActivation>();
                // Each FilterActivation is kept once, even when several of its SubActivations
                // appear. An activation with no expression matches every indication; one whose
                // expression throws WBEMException is logged and left unmatched.
                while (iter.hasNext())
                {
                    SubActivation sa = iter.next();
                    FilterActivation filterActivation = sa.getParentActivation();
                    if (matchedFilters.contains(filterActivation))
                    {
                        mLogger.finest("EventService:IndicationDeliverer - " + "Parent filter has already been matched");
                        continue;
                    }
                    try
                    {
                        if (sa.getExpression() != null && !sa.getExpression().apply(indication))
                        {
                            mLogger.finest("EventService:IndicationDeliverer - " + "Could NOT matched filter for indication instance:\n" + indication
                                + "\nExpression that could not be matched is \"" + sa.getExpression() + "\"");
                            continue;
                        }
                        mLogger.finest("EventService:IndicationDeliverer - " + "Matched filter for indication instance:\n" + indication);
                        matchedFilters.add(filterActivation);
                    }
                    catch (WBEMException e)
                    {
                        // expression instance mismatch
                        mLogger.log(Level.WARNING, "Expression instance mismatch, check filter", e);
                    }
                }
                try
                {
                    // With no matching filter the list is empty, and nothing is sent beyond the
                    // info log.
                    deliverEvent(indication, matchedFilters);
                }
                catch (Exception e)
                {
                    mLogger.log(Level.SEVERE, "Deliver event failed", e);
                }
            }
        }
    }
}
