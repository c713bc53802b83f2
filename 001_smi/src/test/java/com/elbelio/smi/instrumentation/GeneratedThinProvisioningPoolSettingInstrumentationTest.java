/*
 * Tests the provider of the generated thin provisioning pool settings by calling it directly
 * rather than through a server. Class setup writes a temporary server directory whose
 * array.properties describes array 410007, and points provider.properties at a free RMI port in
 * embedded mode. It then sets the sn2 system properties, starts the in-process array on that port
 * and builds the RMI mapping. Both tests share that array and the one provider instance. One test
 * covers enumerate, get, modify and delete of the settings; the other covers the value checks of
 * GeneratedStorageSettingsIMPL.
 */
package com.elbelio.smi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.GeneratedStorageSettingsIMPL;
import com.elbelio.smi.common.ProviderProperties;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.jserver.JServerProperties;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

import lanvivan.stub.ArrayStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HITACHI_GeneratedThinProvisioningPoolSetting through its provider, against the in-process array
 * stand-in (array 410007: thin pools 0 and 1, snapshot pool 2), and the value rules of the settings.
 */
public class GeneratedThinProvisioningPoolSettingInstrumentationTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static ArrayStandIn array;

    /**
     * There is one provider for the whole class, so a setting modified or deleted in one test
     * stays that way for the other.
     */
    private static final GeneratedThinProvisioningPoolSettingInstrumentation provider = new GeneratedThinProvisioningPoolSettingInstrumentation();

    private static final CIMObjectPath CLASS = new CIMObjectPath("root/hitachi/smis:HITACHI_GeneratedThinProvisioningPoolSetting");

    @BeforeClass
    public static void connect() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // The port is found by binding port 0 and closing the socket at once. The same number goes
        // into the RMIPortNumber line and into the array's start.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.write(dir.resolve("array.properties"), ("serialNumber=410007\nstorageType=Raid700\nvendor=false\nuser=maintenance\n"
                + "password=raid-maint\nldkc.0=\ncu.0.0=ssid=4\ncu.0.2=ssid=6\npdev.0=pg=1-1;raid=RAID5(3D+1P)\nldev.0.0.0=pg=1-1\n"
                + "ldev.0.2.1=pool=0\npool.0=type=DP;poolVols=0.0.0\npool.1=type=DP\npool.2=type=SNAPSHOT\n").getBytes());
        Files.write(dir.resolve(JServerProperties.FILE_NAME), "properties.directory=.\n".getBytes());
        Files.write(Files.createDirectory(dir.resolve("config")).resolve("provider.properties"),
                ("OperationMode=embedded\nRMIPortNumber=" + port + "\nCacheCreation=false\nVersionCheckInterval=3600\n").getBytes());
        System.setProperty("sn2.home", dir.toString());
        System.setProperty("sn2.manageUserName", "maintenance");
        System.setProperty("sn2.managePassword", "raid-maint");
        JServerProperties.load(dir.toFile());
        ProviderProperties.stop();
        array = ArrayStandIn.start(dir.resolve("array.properties"), port);
        RMIObjectMapping.initializeRMIMapping(null);
    }

    @AfterClass
    public static void disconnect() {
        array.stop();
    }

    /**
     * Drains the provider's iterator into a list so callers can count and index the settings. No
     * filtering arguments are given.
     */
    private static List<CIMInstance> enumerate() throws WBEMException {
        List<CIMInstance> ret = new ArrayList<CIMInstance>();
        for (CloseableIterator<CIMInstance> it = provider.enumerateInstances(CLASS, null, null, null, false); it.hasNext();) {
            ret.add(it.next());
        }
        return ret;
    }

    private static CIMInstance with(CIMInstance inst, String name, Object value) {
        // Returns a copy of the instance with one property replaced, its type left null. The
        // original stays as it was, which lets the test reuse pool0 after each change.
        return inst.deriveInstance(new CIMProperty<?>[] { new CIMProperty<Object>(name, null, value, false) });
    }

    /**
     * Passes only when modifyInstance throws a WBEMException with this ID. A normal return fails
     * the test, and on a wrong ID the exception message is shown.
     */
    private static void assertFails(int id, CIMInstance inst, String... propertyList) {
        try {
            provider.modifyInstance(inst, propertyList);
            fail("modified " + inst);
        } catch (WBEMException e) {
            assertEquals(e.getMessage(), id, e.getID());
        }
    }

    @Test
    public void settingPerThinPoolEnumerateGetModifyDelete() throws Exception {
        List<CIMInstance> all = enumerate();
        // Pools 0 and 1 are of type DP and get one setting each; snapshot pool 2 gets none.
        assertEquals("one setting per thin (DP) pool: " + all, 2, all.size());
        CIMInstance pool0 = all.get(0);
        CIMObjectPath path = pool0.getObjectPath();
        assertEquals("HITACHI.410007.0-0", path.getKeyValue("InstanceID"));
        // from the pool's volume 00:02:01 on RAID5(3D+1P)
        assertEquals("02", pool0.getPropertyValue("CUImage"));
        // CU 0.2 carries ssid=6, written as four digits. 3D+1P gives a stripe length of 3 + 1 = 4.
        assertEquals("0006", pool0.getPropertyValue("SubsystemID"));
        assertEquals(new UnsignedInteger16(4), pool0.getPropertyValue("ExtentStripeLength"));
        assertEquals(new UnsignedInteger16(2), pool0.getPropertyValue("ParityLayout"));
        assertEquals("HITACHI.410007.1", pool0.getPropertyValue("Caption"));
        assertEquals(pool0, provider.getInstance(path, null));

        // an association's expected InstanceID gives that setting only
        CustomCloseableIterator<CIMObjectPath> paths = new CustomCloseableIterator<CIMObjectPath>();
        provider.enumerate(paths, CLASS, null, null, null, false, true, new Hashtable<String, Object>(Map.of("InstanceID", "HITACHI.410007.0-1")), null);
        assertEquals(all.get(1).getObjectPath(), paths.next());
        assertFalse(paths.hasNext());
        // and one of another chassis gives none
        paths = new CustomCloseableIterator<CIMObjectPath>();
        provider.enumerate(paths, CLASS, null, null, null, false, true, new Hashtable<String, Object>(Map.of("InstanceID", "HITACHI.410007.1-1")), null);
        assertFalse(paths.hasNext());

        UnsignedInteger8 twenty = new UnsignedInteger8((short) 20);
        // A goal of 20 is accepted and read back. 101 is refused as an invalid parameter, and so
        // is a change of the key InstanceID. The stored goal is still 20 after both refusals.
        provider.modifyInstance(with(pool0, "DeltaReservationGoal", twenty), new String[] { "DeltaReservationGoal" });
        assertEquals(twenty, provider.getInstance(path, null).getPropertyValue("DeltaReservationGoal"));
        assertFails(WBEMException.CIM_ERR_INVALID_PARAMETER, with(pool0, "DeltaReservationGoal", new UnsignedInteger8((short) 101)), "DeltaReservationGoal");
        assertFails(WBEMException.CIM_ERR_INVALID_PARAMETER, with(pool0, "InstanceID", "HITACHI.410007.0-7"), "InstanceID");
        assertEquals(twenty, provider.getInstance(path, null).getPropertyValue("DeltaReservationGoal"));

        // After deletion the setting is gone for get, enumerate and modify alike, each reporting
        // not found, while pool 1's setting remains.
        provider.deleteInstance(path);
        try {
            provider.getInstance(path, null);
            fail("got a deleted setting");
        } catch (WBEMException e) {
            assertEquals(WBEMException.CIM_ERR_NOT_FOUND, e.getID());
        }
        assertEquals(1, enumerate().size());
        assertFails(WBEMException.CIM_ERR_NOT_FOUND, pool0, "DeltaReservationGoal");
    }

    @Test
    public void valueRules() throws Exception {
        // This is pool 1's setting, which the other test neither modifies nor deletes, so the base
        // values hold whichever test runs first.
        GeneratedStorageSettingsIMPL base = GeneratedStorageSettingInstrumentation.getGenSettings(new CIMObjectPath(CLASS + ".InstanceID=\"HITACHI.410007.0-1\""));
        assertNull("no volume, no RAID level: no parity", base.getParityLayout());
        // property, value, whether the rules allow it (the rest of the setting as generated)
        Object[][] cases = { { "CUImage", "fe", true }, { "CUImage", "100", false }, { "SubsystemID", "G001", false },
                { "EmulatedDevice", "3390-A", false }, { "DataRedundancyMax", 7, true },
                { "deltareservationgoal", new UnsignedInteger8((short) 100), true }, { "DeltaReservationMin", new UnsignedInteger8((short) 1), false },
                { "DeltaReservationMax", new UnsignedInteger8((short) 101), false }, { "DeltaReservationGoal", new UnsignedInteger16(5), false },
                { "ExtentStripeLength", new UnsignedInteger16(2), false },
                { "ParityLayout", new UnsignedInteger16(1), true }, { "ParityLayout", new UnsignedInteger16(3), false },
                { "ThinProvisionedInitialReserve", new UnsignedInteger64(1000), false }, { "UserDataStripeDepth", new UnsignedInteger64(0), false } };
        for (Object[] c : cases) {
            // Each case changes its own clone, so a refused value never reaches the next case or
            // base, as the final assertion confirms. The value's type counts as well as its range:
            // a goal given as UnsignedInteger16 is refused.
            GeneratedStorageSettingsIMPL changed = base.clone();
            changed.setValue(new CIMProperty<Object>((String) c[0], null, c[1], false));
            assertEquals(c[0] + "=" + c[1], c[2], changed.checkGeneratedSettings());
        }
        assertEquals("the stored setting is unchanged", true, base.checkGeneratedSettings());
    }
}
