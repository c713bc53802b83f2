/*
 * Queries and changes storage volumes through a server started by VolumeFixture, using its console
 * commands ei, gi and mi, and compares the printed instances line by line. Indications are checked
 * through RecordingEventService, which collects what providers deliver. The provider the server
 * made is registered for creation and modification queries; array edits, renames and direct
 * CacheUpdater callbacks then show which indications arrive. The server, its array file and the
 * recorded indications are static and shared by the three tests.
 */
package com.elbelio.smi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.cache.CacheUpdateType;
import com.elbelio.smi.cache.CacheUpdater;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.RMIObjectMapping;
import com.ws.wbem.jserver.StartJWBEMServer;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HITACHI_StorageVolume through the server stand-in as a client uses it: the volumes of the test
 * array with their properties, getting one, changing ElementName (the LDEV's nickname on the
 * array), the volume indications while the indication service listens, and
 * processIndicationFilter registering the cache callbacks once.
 */
public class StorageVolumeInstrumentationTest
{
	/**
	 * Both queries name CIM_StorageVolume; the last test shows that a query for another class
	 * registers nothing.
	 */
	private static final String CREATION = "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume";

	private static final String MODIFICATION = "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageVolume";

	private static StartJWBEMServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = VolumeFixture.start();
	}

	@AfterClass
	public static void stop()
	{
		VolumeFixture.stop(server);
	}

	/**
	 * The provider the server made. Its nickname listener is shared by all instances and tied to
	 * the first that made it, so the tests that listen use this one provider.
	 */
	private static BaseInstrumentation provider()
	{
		return (BaseInstrumentation) server.getProvider("HITACHI_StorageVolume");
	}

	/** The lines of the instance with this DeviceID in console output. */
	private static String volume(String out, String deviceID)
	{
		// Finds this device's path line and ends at the next line starting with /, which is the
		// next instance, or at the end of the output. The block keeps its trailing newline, so it
		// can equal what gi prints.
		int start = out.indexOf(VolumeFixture.path(deviceID) + "\n");
		assertTrue(deviceID + " in " + out, start >= 0);
		int end = out.indexOf("\n/", start);
		return out.substring(start, end < 0 ? out.length() : end + 1);
	}

	private static void assertHas(String volume, String... lines)
	{
		for (String line : lines)
		{
			// The two leading spaces and the newlines on both sides make each check match a whole
			// property line, so DeviceID=string:30 would not match 303.
			assertTrue(line + " in " + volume, volume.contains("\n  " + line + "\n"));
		}
	}

	@Test
	public void enumerateGetAndModifyVolumes() throws Exception
	{
		String all = server.execute("ei HITACHI_StorageVolume");
		// Counts lines starting with ldev. in the array file by splitting on them, and counts
		// instances by the newline before each path. ldevNickname lines do not match, because a
		// dot must follow ldev.
		assertEquals("every LDEV of the array: " + all, VolumeFixture.arrayFile().split("\nldev\\.").length - 1,
				all.split("\n/").length);

		String plain = volume(all, "303");
		assertHas(plain, "CreationClassName=string:HITACHI_StorageVolume", "SystemCreationClassName=string:HITACHI_StorageSystem",
				"SystemName=string:HITACHI.42", "DeviceID=string:303", "Name=string:HITACHI R500002A012F",
				"ElementName=string:StorageVolume:HITACHI.42.00:01:2F", "Caption=string:StorageVolume:HITACHI.42.00:01:2F",
				"NumberOfBlocks=uint64:2097152", "BlockSize=uint64:512", "ThinlyProvisioned=boolean:false",
				"StorageTieringSelection=uint16:2", "ErrorMethodology=string:RAID1(1D+1D)", "DataRedundancy=uint16:2",
				"VirtualModel=string:-", "VirtualSN=string:42", "VirtualCU=uint16:1", "VirtualLDEV=uint16:47",
				"OtherIdentifyingInfo=string[]:HITACHI 5040002A012F,00:01:2F", "SubsystemID=string:1234");

		String thin = volume(all, "304");
		assertHas(thin, "ElementName=string:DB_DATA", "Label=string:DB_DATA", "ThinlyProvisioned=boolean:true",
				"StorageTieringSelection=uint16:3", "NumberOfBlocks=uint64:4194304", "Consumed=uint64:524288",
				"ErrorMethodology=string:RAID6(6D+2P)", "PackageRedundancy=uint16:2");

		String virtual = volume(all, "305");
		assertHas(virtual, "VirtualSN=string:420123", "VirtualLDKC=uint16:0", "VirtualCU=uint16:16", "VirtualLDEV=uint16:2",
				"Name=string:HITACHI 50304E9B1002", "OtherIdentifyingInfo=string[]:HITACHI 5040002A0131,420123:00:10:02");
		assertTrue(virtual, virtual.contains("\n  VirtualModel=string:VSP G1000/G1500 and VSP F1500"));

		assertHas(volume(all, "306"), "Usage=uint16:14", "ExtentDiscriminator=string[]:SNIA:Reserved,SNIA:Allocated");
		assertHas(volume(all, "307"), "Name=string:1+307", "NameFormat=uint16:1", "OtherNameFormat=string:CU+DeviceID",
				"DataOrganization=uint16:4", "EmulatedDevice=string:3390-V");

		// gi prints the same block that ei printed for 304. Both an unknown number and a
		// non-number DeviceID end in not found.
		assertEquals(thin, server.execute("gi " + VolumeFixture.path("304")));
		assertTrue(server.execute("gi " + VolumeFixture.path("99999")).startsWith("ERROR CIM_ERR_NOT_FOUND"));
		assertTrue(server.execute("gi " + VolumeFixture.path("x")).startsWith("ERROR CIM_ERR_NOT_FOUND"));

		// The new ElementName is stored as the nickname of LDEV 0.1.48, device 304, and reads back
		// as both ElementName and Label. Label cannot be set directly, and 303 keeps its default
		// name.
		assertEquals("OK\n", server.execute("mi " + VolumeFixture.path("304") + " ElementName=string:NewName"));
		assertTrue(VolumeFixture.arrayFile(), VolumeFixture.arrayFile().contains("ldevNickname.0.1.48=name=NewName"));
		assertHas(server.execute("gi " + VolumeFixture.path("304")), "ElementName=string:NewName", "Label=string:NewName");
		String other = server.execute("mi " + VolumeFixture.path("304") + " Label=string:Other");
		assertTrue(other, other.startsWith("ERROR CIM_ERR_FAILED") && other.contains("can not modify Label"));
		assertHas(server.execute("gi " + VolumeFixture.path("303")), "ElementName=string:StorageVolume:HITACHI.42.00:01:2F");
	}

	@Test
	public void indicationsWhileListening() throws Exception
	{
		BaseInstrumentation provider = provider();
		provider.processIndicationFilter(CREATION, true);
		provider.processIndicationFilter(MODIFICATION, true);
		try
		{
			// Adding LDEV 0.1.52 creates device 308, that is 256 + 52, with the 1024 blocks
			// written here.
			VolumeFixture.edit(p -> p.setProperty("ldev.0.1.52", "emulation=OPEN-V;blocks=1024;pg=1-1"));
			// await waits 2 s beyond the count it reaches, so the exact size check also catches
			// any extra indication.
			List<CIMInstance> got = RecordingEventService.await(1, 20000);
			assertEquals(got.toString(), 1, got.size());
			assertEquals("CIM_InstCreation", got.get(0).getClassName());
			CIMInstance source = (CIMInstance) got.get(0).getPropertyValue("SourceInstance");
			assertEquals("308", source.getPropertyValue("DeviceID"));
			assertEquals(1024L, ((Number) source.getPropertyValue("NumberOfBlocks")).longValue());

			assertEquals("OK\n", server.execute("mi " + VolumeFixture.path("306") + " ElementName=string:Renamed"));
			got = RecordingEventService.await(2, 20000);
			assertEquals(got.toString(), 2, got.size());
			CIMInstance modification = got.get(1);
			assertEquals("CIM_InstModification", modification.getClassName());
			CIMObjectPath path = ((CIMInstance) modification.getPropertyValue("SourceInstance")).getObjectPath();
			assertEquals("306", path.getKeyValue("DeviceID"));
			assertEquals("Renamed", ((CIMInstance) modification.getPropertyValue("SourceInstance")).getPropertyValue("Label"));
			assertEquals("POOL_VOL", ((CIMInstance) modification.getPropertyValue("PreviousInstance")).getPropertyValue("Label"));
		}
		finally
		{
			provider.processIndicationFilter(CREATION, false);
			provider.processIndicationFilter(MODIFICATION, false);
		}
		// Once both filters are dropped, a new LDEV and another rename must deliver nothing more,
		// so the list stays at the two indications from above.
		VolumeFixture.edit(p -> p.setProperty("ldev.0.1.53", "emulation=OPEN-V;blocks=1024;pg=1-1"));
		assertEquals("OK\n", server.execute("mi " + VolumeFixture.path("306") + " ElementName=string:Again"));
		assertEquals(2, RecordingEventService.await(3, 2000).size());
	}

	@Test
	public void processIndicationFilterRegistersTheCallbacksOnce() throws Exception
	{
		String modification = MODIFICATION.toLowerCase();
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(VolumeFixture.SERIAL);
		DeviceNumber[] added = { DeviceNumber.find("303", device.getRMIObject()) };
		LDevNickname[] renamed = { LDevNickname.find(DeviceNumber.find("304", device.getRMIObject())) };
		// Starts from an empty list, since the other indication test leaves its indications in it.
		RecordingEventService.clear();

		provider().processIndicationFilter("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_Foo", true);
		// Callbacks are driven directly through CacheUpdater with LDEV 303 and the nickname of
		// 304, so no array edit or polling is needed.
		CacheUpdater.doCallback(VolumeFixture.SERIAL, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV, added);
		assertEquals("another query registers nothing", 0, RecordingEventService.delivered().size());

		provider().processIndicationFilter(CREATION, true);
		// The lower-case query still matches, and CREATION given twice still yields one indication
		// per callback.
		provider().processIndicationFilter(modification, true);
		provider().processIndicationFilter(CREATION, true);
		CacheUpdater.doCallback(VolumeFixture.SERIAL, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV, added);
		CacheUpdater.doCallback(VolumeFixture.SERIAL, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEVNICKNAME, renamed);
		assertEquals("one indication per change", List.of("CIM_InstCreation", "CIM_InstModification"), classes());

		provider().processIndicationFilter(CREATION, false);
		// With only the modification filter left, an LDEV add still delivers one indication, so
		// the count rises from 2 to 3.
		CacheUpdater.doCallback(VolumeFixture.SERIAL, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV, added);
		assertEquals("still listening for modifications", 3, classes().size());

		provider().processIndicationFilter(modification, false);
		// With both filters gone, neither callback delivers anything.
		CacheUpdater.doCallback(VolumeFixture.SERIAL, CacheUpdateType.ADD, CacheUpdater.CallBackType.LDEV, added);
		CacheUpdater.doCallback(VolumeFixture.SERIAL, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEVNICKNAME, renamed);
		assertEquals("unregistered", 3, classes().size());

		// Registering again after removal works once more: one nickname change gives the fourth
		// indication.
		provider().processIndicationFilter(modification, true);
		CacheUpdater.doCallback(VolumeFixture.SERIAL, CacheUpdateType.MODIFY, CacheUpdater.CallBackType.LDEVNICKNAME, renamed);
		provider().processIndicationFilter(modification, false);
		assertEquals("registered again, once", 4, classes().size());
	}

	private static List<String> classes()
	{
		// Collects the class names of the recorded indications in delivery order.
		List<String> ret = new ArrayList<String>();
		for (CIMInstance ind : RecordingEventService.delivered())
		{
			ret.add(ind.getClassName());
		}
		return ret;
	}
}
