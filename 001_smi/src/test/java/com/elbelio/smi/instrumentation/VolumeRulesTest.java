package com.elbelio.smi.instrumentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.VirtualLDEV;
import com.ws.wbem.jserver.StartJWBEMServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the volume provider rests on, against the test array (serial 42): the volume names
 * of each naming branch, ExtentDiscriminator by Usage and the expected values of an association
 * call to enumerate.
 */
public class VolumeRulesTest
{
	private static StartJWBEMServer server;

	private static StorageVolumeInstrumentation provider;

	@BeforeClass
	public static void start() throws Exception
	{
		server = VolumeFixture.start();
		provider = (StorageVolumeInstrumentation) server.getProvider("HITACHI_StorageVolume");
	}

	@AfterClass
	public static void stop()
	{
		VolumeFixture.stop(server);
	}

	private static DeviceNumber dn(RMIObjectMapping device, String deviceID) throws WBEMException
	{
		return DeviceNumber.find(deviceID, device.getRMIObject());
	}

	/** The array as storage type / vendor flag with the host mode of LDEV 0x2F's port, logged on again. */
	private static RMIObjectMapping array(String storageType, boolean vendor, int hostMode) throws Exception
	{
		VolumeFixture.edit(p -> {
			p.setProperty("storageType", storageType);
			p.setProperty("vendor", Boolean.toString(vendor));
			p.setProperty("hostgroup.CL1-A.0", "hostMode=" + hostMode + ";luns=0:0.1.47");
		});
		return VolumeFixture.relogOn();
	}

	private static String virtualName(String storageType, boolean vendor, int hostMode) throws Exception
	{
		RMIObjectMapping device = array(storageType, vendor, hostMode);
		return StorageVolumeInstrumentation.getVirtualVolumeName(dn(device, "303"), null);
	}

	@Test
	public void volumeNamesForEachNamingBranch() throws Exception
	{
		try
		{
			// the physical form: serial 42 = 0x2A, CU 1, LDEV 0x2F
			RMIObjectMapping device = array("Raid700", false, 5);
			assertEquals("60060E8012002A005040002A0000012F", StorageVolumeInstrumentation.getVolumeName(dn(device, "303")));
			device = array("Raid700", false, 7);
			assertEquals("60060E8012002A0000090000002A012F", StorageVolumeInstrumentation.getVolumeName(dn(device, "303")));
			device = array("Raid700", false, 0);
			assertEquals("HITACHI 5040002A012F", StorageVolumeInstrumentation.getVolumeName(dn(device, "303")));

			// the R50 form by model, and for an array under another label
			assertEquals("HITACHI R500002A012F", virtualName("Raid700", false, 0));
			assertEquals("R500  00000042000303 ", virtualName("Raid700", true, 0));
			assertEquals("HITACHI 5040002A012F", virtualName("HM800 (M Model)", false, 0));
			assertEquals("HITACHI 00000042012F", virtualName("HUS110", false, 0));

			// the VMS (host mode 5) and Tru64 (host mode 7) forms
			assertEquals("60060E8006002A000002A0000012F", virtualName("Raid700", false, 5));
			assertEquals("60060E80100002A00000002A0000012F", virtualName("HUS150", false, 5));
			assertEquals("60060E8008002A0000090000002A012F", virtualName("Raid900", false, 7));
			assertEquals("60060E8012002A0000090000002A012F", virtualName("HM800 (M Model)", false, 7));
			for (String[] noName : new String[][] { { "VSP G1000/G1500 and VSP F1500", "5" }, { "Raid999", "0" } })
			{
				try
				{
					fail(virtualName(noName[0], false, Integer.parseInt(noName[1])));
				}
				catch (WBEMException e)
				{
					assertTrue(e.getMessage(), e.getMessage().contains(noName[0]));
				}
			}

			// a mainframe LDEV (volume flag 1): CU + DeviceID
			device = array("Raid700", false, 0);
			assertEquals("1+307", StorageVolumeInstrumentation.getVirtualVolumeName(dn(device, "307"), null));

			// a virtual LDEV: serial 420123, model 0x0400 (Raid800), LDEV 0:0x10:02
			DeviceNumber real = dn(device, "305");
			VirtualLDEV virtual = VirtualLDEV.find(device.getRMIObject(), real.getDNAsString());
			assertEquals("Raid800", virtual.getVModelNameType());
			assertEquals("HITACHI 50304E9B1002", StorageVolumeInstrumentation.getVirtualVolumeName(real, virtual));
		}
		finally
		{
			VolumeFixture.reset();
			VolumeFixture.relogOn();
		}
	}

	@Test
	public void extentDiscriminatorByUsage()
	{
		String[] allocated = { "SNIA:Allocated" };
		String[] reserved = { "SNIA:Reserved", "SNIA:Allocated" };
		assertArrayEquals(allocated, StorageVolumeInstrumentation.getExtentDiscriminator(new UnsignedInteger16(2)));
		assertArrayEquals(allocated, StorageVolumeInstrumentation.getExtentDiscriminator(new UnsignedInteger16(32768)));
		for (int usage : new int[] { 1, 3, 14, 32769 })
		{
			assertArrayEquals("usage " + usage, reserved, StorageVolumeInstrumentation.getExtentDiscriminator(new UnsignedInteger16(usage)));
		}
	}

	/** The DeviceIDs the provider's enumerate gives for an association call's expected values. */
	private static List<String> enumerate(Object... expected) throws WBEMException
	{
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		for (int i = 0; i < expected.length; i += 2)
		{
			values.put((String) expected[i], expected[i + 1]);
		}
		CustomCloseableIterator<CIMObjectPath> iter = new CustomCloseableIterator<CIMObjectPath>();
		provider.enumerate(iter, new CIMObjectPath(null, null, null, VolumeFixture.NS, "HITACHI_StorageVolume", null), null, null,
				null, false, true, values, null);
		List<String> ids = new ArrayList<String>();
		while (iter.hasNext())
		{
			ids.add((String) iter.next().getKeyValue("DeviceID"));
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void enumerateExpectedValues() throws Exception
	{
		assertEquals(List.of("303", "304", "305", "306", "307"), enumerate("SystemName", "HITACHI.42"));
		assertEquals(List.of(), enumerate("SystemName", "HITACHI.99"));
		// PoolID: the volumes that take their space from the pool
		assertEquals(List.of("304", "305"), enumerate("PoolID", "0"));
		assertEquals(List.of(), enumerate("PoolID", "1"));
		// InstanceID of an array group's pool: the volumes carved from the group
		assertEquals(List.of("306", "307"), enumerate("InstanceID", "HITACHI.42.1-2"));
		try
		{
			enumerate("InstanceID", "HITACHI.42.9-9");
			fail("an unknown array group");
		}
		catch (WBEMException e)
		{
			assertEquals(WBEMException.CIM_ERR_FAILED, e.getID());
		}
		// fb4/pg: the parity group fb4-pg, any group of fb4 without pg; PoolID takes precedence
		assertEquals(List.of("303"), enumerate("fb4", 1, "pg", 1));
		assertEquals(List.of("303", "306", "307"), enumerate("fb4", 1));
		assertEquals(List.of(), enumerate("fb4", 2));
		assertEquals(List.of("304", "305"), enumerate("fb4", 1, "pg", 1, "PoolID", "0"));
		// the other filters
		assertEquals(List.of("305"), enumerate("DeviceID", "305"));
		assertEquals(List.of("306"), enumerate("Usage", new UnsignedInteger16(14)));
		assertEquals(List.of("303"), enumerate("HITACHI_StorageVolume", "HITACHI.42.303"));
		assertEquals(List.of("304"), enumerate("PoolID", "0", "DeviceID", "304"));
	}
}
