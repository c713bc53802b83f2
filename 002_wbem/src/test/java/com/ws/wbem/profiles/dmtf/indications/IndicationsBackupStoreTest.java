/*
 * Checks that subscriptions made on the server console survive a restart. The test starts a server
 * with no backup file and subscribes twice, then waits until the backup file holds two of each
 * list. After a restart it finds both filter activations and unsubscribes one, and after another
 * restart it finds only the other. saved() reads the backup file directly, so each wait polls the
 * file until the event service has written the expected counts.
 */
package com.ws.wbem.profiles.dmtf.indications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ws.wbem.TestServer;
import com.ws.wbem.jserver.StartJWBEMServer;
import com.ws.wbem.server.services.indication.EventService;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Subscriptions made on the server console are saved, and restored and active after a restart. */
public class IndicationsBackupStoreTest
{
    private static final String QUERY = " \"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume\" ";

    /** "filters/destinations/subscriptions" in the backup file, or "" if it cannot be read (yet). */
    private static String saved()
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(TestServer.dir(),
            "backup/indicationsBackup.ser"))))
        {
            // The backup is one serialized list whose entries, at the store's INDEX_ constants,
            // are the filter, destination and subscription lists; two subscriptions yield "2/2/2".
            List<?> lists = (List<?>) in.readObject();
            return ((List<?>) lists.get(IndicationsBackupStore.INDEX_FILTER_LIST)).size() + "/"
                + ((List<?>) lists.get(IndicationsBackupStore.INDEX_HANDLER_LIST)).size() + "/"
                + ((List<?>) lists.get(IndicationsBackupStore.INDEX_SUBSCRIPTION_LIST)).size();
        }
        catch (Exception e)
        {
            // A missing or half-written file lands here, and the empty result makes await keep
            // polling instead of failing the test.
            return "";
        }
    }

    @Test
    public void subscriptionsComeBackAfterRestartUntilUnsubscribed() throws Exception
    {
        StartJWBEMServer server = TestServer.start(true);
        try
        {
            assertTrue(server.execute("sub b1" + QUERY + "b1.txt").contains("CIM_IndicationSubscription"));
            assertTrue(server.execute("sub b2" + QUERY + "b2.txt").contains("CIM_IndicationSubscription"));
            TestServer.await("backup of two", () -> "2/2/2".equals(saved()));
        }
        finally
        {
            server.stop();
        }

        server = TestServer.start(false);
        try
        {
            // Activations are keyed by filter name, and sub names the filter after its first
            // argument, so restored subscriptions show up as "b1" and "b2".
            assertEquals(Set.of("b1", "b2"), EventService.getEventService().filterActivations.keySet());
            assertEquals("OK\n", server.execute("unsub b1"));
            TestServer.await("backup of one", () -> "1/1/1".equals(saved()));
        }
        finally
        {
            server.stop();
        }

        server = TestServer.start(false);
        try
        {
            assertEquals(Set.of("b2"), EventService.getEventService().filterActivations.keySet());
        }
        finally
        {
            server.stop();
        }
    }
}
