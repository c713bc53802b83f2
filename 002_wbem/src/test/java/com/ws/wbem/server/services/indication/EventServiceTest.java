/*
 * Exercises the event service inside a running server. Each test starts a server with no backup
 * and creates filters, CIM-XML destinations that write to NAME.txt in the server directory, and
 * subscriptions. It then feeds instance-creation indications in through the service's provider
 * handle and reads the files to see what was delivered. VolumeProvider records the start and stop
 * calls the service makes for queries on its class, and filterActivations, keyed by filter name,
 * shows which filters are active. The tests cover activation and deactivation, WHERE clauses,
 * subscription state, repeat suppression, subscriptions added during delivery, failing
 * destinations and removal of transient destinations at start-up.
 */
package com.ws.wbem.server.services.indication;

import static com.ws.wbem.jserver.StartJWBEMServer.instance;
import static com.ws.wbem.jserver.StartJWBEMServer.key;
import static com.ws.wbem.jserver.StartJWBEMServer.str;
import static com.ws.wbem.jserver.StartJWBEMServer.u16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ws.wbem.TestServer;
import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.JServerProvider;
import com.ws.wbem.jserver.StartJWBEMServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.wbemservices.wbem.repository.PSRlogImpl;

/** The event service as the server runs it: activation of subscriptions and delivery rules. */
public class EventServiceTest
{
    /** Registered for HITACHI_StorageVolume: records what the event service tells it. */
    public static class VolumeProvider implements JServerProvider
    {
        /**
         * Static and synchronized because the test never holds the provider instance the server
         * calls; startServer clears it so each test sees only its own calls.
         */
        static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void initialize(ProviderHandle handle)
        {
        }

        @Override
        public void processIndicationFilter(String query, boolean startListening)
        {
            // A call is recorded as "true QUERY" when listening starts and "false QUERY" when it
            // stops.
            CALLS.add(startListening + " " + query);
        }
    }

    private static final String INTEROP = "root/interop", IMPL = "root/hitachi/smis";
    private static final String CN_SUBSCRIPTION = "CIM_IndicationSubscription";
    private static final String QUERY = "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume";

    private StartJWBEMServer mServer;
    private EventService mService;
    private CIMRepository mRepository;

    @Before
    public void startServer() throws Exception
    {
        // Starting fresh deletes the backup file, so no subscription from an earlier test is
        // restored.
        mServer = TestServer.start(true);
        mService = EventService.getEventService();
        mRepository = PSRlogImpl.getRepository();
        VolumeProvider.CALLS.clear();
    }

    @After
    public void stopServer()
    {
        mServer.stop();
    }

    /**
     * Stores a filter and a CIM-XML destination (file NAME.txt) in the repository and returns a
     * subscription to them, not yet created.
     */
    private CIMInstance subscription(String name, String query, int persistenceType, CIMProperty<?>... props)
        throws WBEMException
    {
        // Each subscription gets its own filter, named like its destination, whose source
        // namespace is the one the volumes are created in.
        return subscription(mRepository.createInstance(instance(INTEROP, "CIM_IndicationFilter", key("Name", name),
            str("Query", query), str("QueryLanguage", "WQL"), str("SourceNamespace", IMPL))), name, persistenceType, props);
    }

    /** The same, to a filter that exists. */
    private CIMInstance subscription(CIMObjectPath filter, String name, int persistenceType, CIMProperty<?>... props)
        throws WBEMException
    {
        // The persistence type is passed through; the transient test uses 3 for a destination it
        // expects the service to remove.
        CIMObjectPath destination = mRepository.createInstance(instance(INTEROP, "CIM_ListenerDestinationCIMXML",
            key("Name", name), u16("Protocol", 2), str("Destination", name + ".txt"), u16("PersistenceType", persistenceType)));
        // A file left from an earlier run would add lines to the counts that delivered reads.
        file(name).delete();
        List<CIMProperty<?>> all = new ArrayList<CIMProperty<?>>();
        // Filter and Handler are key properties, so the path createInstance returns carries them,
        // and tests read the filter back from it.
        all.add(new CIMProperty<CIMObjectPath>("Filter", new CIMDataType("CIM_IndicationFilter"), filter, true));
        all.add(new CIMProperty<CIMObjectPath>("Handler", new CIMDataType("CIM_ListenerDestination"), destination, true));
        Collections.addAll(all, props);
        return instance(INTEROP, CN_SUBSCRIPTION, all.toArray(new CIMProperty<?>[0]));
    }

    private CIMObjectPath subscribe(String name, String query, CIMProperty<?>... props) throws WBEMException
    {
        // Creating through the subscription provider rather than the repository makes the event
        // service activate the filter at once.
        return mServer.getProvider(CN_SUBSCRIPTION).createInstance(subscription(name, query, 2, props));
    }

    private static File file(String name)
    {
        return new File(TestServer.dir(), name + ".txt");
    }

    /** The delivered indications, after the delivery threads had time to write them. */
    private static List<String> delivered(String name, int expected) throws Exception
    {
        // With 0 expected nothing is awaited; otherwise the wait ends once the file has at least
        // that many lines.
        TestServer.await(expected + " indications", () -> expected == 0 || file(name).exists()
            && Files.readAllLines(file(name).toPath()).size() >= expected);
        // The pause lets any surplus deliveries arrive, so tests asserting an exact size catch
        // duplicates.
        Thread.sleep(300);
        return file(name).exists() ? Files.readAllLines(file(name).toPath()) : Collections.<String>emptyList();
    }

    /** A provider delivers the creation of volume NAME through the server. */
    private void deliverCreation(String volumeName)
    {
        CIMInstance volume = instance(IMPL, "HITACHI_StorageVolume", key("DeviceID", volumeName));
        // The indication carries only SourceInstance, which is all the queries test with ISA and
        // DeviceID.
        mService.mProviderHandle.deliverEvent(new CIMInstance(new CIMObjectPath(null, null, null, IMPL, "CIM_InstCreation", null),
            new CIMProperty<?>[]{new CIMProperty<CIMInstance>("SourceInstance", null, volume, false)}), null);
    }

    @Test
    public void activatesTellsProvidersAndAppliesWhereClause() throws Exception
    {
        // the class's first filter has another query; the provider is told of each filter's own query
        String other = QUERY + " AND SourceInstance.DeviceID = 'v9'";
        CIMObjectPath first = subscribe("other", other);
        String query = QUERY + " AND SourceInstance.DeviceID <> 'v2'";
        CIMObjectPath sub = subscribe("where", query);
        // Both filters are on the same class, yet the provider hears a start call for each query,
        // in creation order.
        assertEquals(Arrays.asList("true " + other, "true " + query), VolumeProvider.CALLS);

        deliverCreation("v1");
        deliverCreation("v2");
        // v2 fails this filter's DeviceID <> 'v2', so the where destination gets exactly one line,
        // for v1.
        List<String> lines = delivered("where", 1);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("\"v1\""));

        // the stop call comes when the class's last filter goes
        mServer.getProvider(CN_SUBSCRIPTION).deleteInstance(sub);
        // Deleting one of the class's two filters adds no call.
        assertEquals(2, VolumeProvider.CALLS.size());
        mServer.getProvider(CN_SUBSCRIPTION).deleteInstance(first);
        assertEquals("false " + other, VolumeProvider.CALLS.get(2));
        // With the last subscription of each filter deleted, no activation remains.
        assertTrue(mService.filterActivations.isEmpty());
    }

    @Test
    public void anActiveFiltersNewSubscriptionActivatesEachOfItsSubscriptions() throws Exception
    {
        // the first is enabled after the second activated the filter; the third one's creation
        // activates it, so it still receives once the others are gone
        CIMObjectPath first = subscribe("first", QUERY, u16("SubscriptionState", 4));
        // The filter reference comes from the key of the returned subscription path, so later
        // subscriptions share it.
        CIMObjectPath filter = (CIMObjectPath) first.getKey("Filter").getValue();
        JServerProvider provider = mServer.getProvider(CN_SUBSCRIPTION);
        CIMObjectPath second = provider.createInstance(subscription(filter, "second", 2));
        mRepository.modifyInstance(new CIMInstance(first, new CIMProperty<?>[]{u16("SubscriptionState", 2)}), null);
        // The third subscription is created and at once deleted, and the second goes next, leaving
        // only the enabled first one on the filter.
        provider.deleteInstance(provider.createInstance(subscription(filter, "third", 2)));
        provider.deleteInstance(second);
        deliverCreation("v1");
        // Exactly one line shows the first subscription receives and does not receive twice.
        assertEquals(1, delivered("first", 1).size());
    }

    @Test
    public void aDisabledSubscriptionOfAnActiveFilterGetsNothing() throws Exception
    {
        CIMObjectPath on = subscribe("on", QUERY);
        mServer.getProvider(CN_SUBSCRIPTION).createInstance(
            subscription((CIMObjectPath) on.getKey("Filter").getValue(), "off", 2, u16("SubscriptionState", 4)));
        deliverCreation("v1");
        assertEquals(1, delivered("on", 1).size());
        // With 0 expected, delivered only waits out the pause, and the off file must be absent or
        // empty.
        assertEquals(0, delivered("off", 0).size());
    }

    @Test
    public void activationGoesOnAfterASubscriptionThatFails() throws Exception
    {
        // a subscription whose destination is gone fails alone
        CIMInstance gone = subscription("gone", QUERY, 2), kept = subscription("kept", QUERY, 2);
        // Written to the repository directly, so the event service does not see them until
        // activateFilters is called.
        mRepository.createInstance(gone);
        mRepository.createInstance(kept);
        // With its destination deleted, the gone subscription cannot be activated.
        mRepository.deleteInstance((CIMObjectPath) gone.getPropertyValue("Handler"));
        // The failing filter comes first, so kept is active only if activation carries on past the
        // failure.
        mService.activateFilters(Arrays.asList(mRepository.getInstance((CIMObjectPath) gone.getPropertyValue("Filter")),
            mRepository.getInstance((CIMObjectPath) kept.getPropertyValue("Filter"))).iterator(), false);
        assertEquals(Collections.singleton("kept"), mService.filterActivations.keySet());
    }

    @Test
    public void deliversWhileASubscriptionIsAdded() throws Exception
    {
        subscribe("busy", QUERY);
        Logger logger = Logger.getLogger("com.ws.wbem.jserver");
        Handler subscriber = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                try
                {
                    // while the class filters are walked
                    if (record.getMessage().contains("Matched filter") && !mService.filterActivations.containsKey("late"))
                    {
                        // Subscribing here adds a class filter while delivery is under way; the
                        // containsKey check limits it to one, since the handler also sees every
                        // later message.
                        subscribe("late", QUERY);
                    }
                }
                catch (WBEMException e)
                {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        // The level is raised so that detailed messages reach the handler, and it is set back to
        // INFO in finally.
        logger.setLevel(Level.FINEST);
        logger.addHandler(subscriber);
        try
        {
            deliverCreation("v1");
            // Exactly one line for busy shows the concurrent change neither stopped nor repeated
            // the delivery.
            assertEquals(1, delivered("busy", 1).size());
        }
        finally
        {
            logger.removeHandler(subscriber);
            logger.setLevel(Level.INFO);
        }
    }

    @Test
    public void suppressDeliversAtMostCountPerInterval() throws Exception
    {
        // Policy 3 with a count of 2 and an interval of 3600 that all five creations fall within:
        // only the first two get through.
        subscribe("suppress", QUERY, u16("RepeatNotificationPolicy", 3), u16("RepeatNotificationCount", 2),
            new CIMProperty<UnsignedInteger64>("RepeatNotificationInterval", CIMDataType.UINT64_T, new UnsignedInteger64("3600"), false));
        for (int i = 0; i < 5; ++i)
        {
            deliverCreation("v" + i);
            // The pause spreads the creations out but keeps them inside one interval.
            Thread.sleep(20);
        }
        assertEquals(2, delivered("suppress", 2).size());
    }

    @Test
    public void disabledSubscriptionIsNotActivated() throws Exception
    {
        subscribe("disabled", QUERY, u16("SubscriptionState", 4));
        // A subscription created disabled activates nothing and sends no start call to the
        // provider.
        assertFalse(mService.filterActivations.containsKey("disabled"));
        assertTrue(VolumeProvider.CALLS.isEmpty());
        deliverCreation("v1");
        assertEquals(0, delivered("disabled", 0).size());
    }

    @Test
    public void transientDestinationIsRemovedAtStart() throws Exception
    {
        mRepository.createInstance(subscription("transient", QUERY, 3));
        // a directory in place of the backup file: nothing is saved or restored, only the live
        // instances count
        File backup = new File(TestServer.dir(), "backup/indicationsBackup.ser");
        // mkdirs returns false if the path already exists, so this also asserts that no backup
        // file was left there.
        assertTrue(backup.mkdirs());
        // the event service of a server starting with these instances in its repository
        EventService restarted = new EventService();
        try
        {
            restarted.initialize(mServer, mService.mProviderHandle, Logger.getLogger("com.ws.wbem.jserver"));
            // Removal may finish after initialize returns, so the test waits until both the
            // subscription and its destination are gone.
            TestServer.await("removal", () -> mRepository.enumerateInstances(INTEROP, CN_SUBSCRIPTION, false).isEmpty()
                && mRepository.enumerateInstances(INTEROP, "CIM_ListenerDestinationCIMXML", false).isEmpty());
            assertTrue(restarted.filterActivations.isEmpty());
        }
        finally
        {
            // Closing the second service and deleting the directory in finally lets later tests
            // write the backup file again.
            restarted.close();
            backup.delete();
        }
    }
}
