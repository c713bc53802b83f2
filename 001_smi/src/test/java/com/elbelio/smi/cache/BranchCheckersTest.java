/*
 * Runs each version checker end to end through CacheFixture. A test starts the device with a
 * one-second poll interval, edits the array description in CacheFixture.data and writes it out. It
 * then waits for the listener events that the poller's checkers raise. The assertions read the
 * event list, the cache logger's messages and the cache contents fetched through the device's
 * cache interface. Events pile up over a test and are cleared only by the next start.
 */
package com.elbelio.smi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.LDevNickname;
import com.elbelio.smi.common.LUSEInfo;
import com.elbelio.smi.common.PDEVInfoEntry;
import com.elbelio.smi.common.PoolNickname;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.common.ThinPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import lanvivan.common.Robj_interface_VerLeaf;

import org.junit.Test;

/**
 * Each version checker as the program runs it: the array file is edited, CacheUpdater's next poll
 * (every second) finds the changed branch, the checker updates the cache and tells the listeners.
 */
public class BranchCheckersTest
{
	/**
	 * The description the array reads; every start reloads it from the test resource, so edits
	 * made here last only until the next test.
	 */
	private static final Properties data()
	{
		return CacheFixture.data;
	}

	/**
	 * Reaches the provider's cache through the device's RMI object, the same path every assertion
	 * on cached arrays of items uses.
	 */
	private static HitachiCacheInterface cache(RMIObjectMapping device)
	{
		return device.getRMIObject().smisGetHitachiCacheIF();
	}

	@Test
	public void physicalDriveAddedAndOneChanged() throws Exception
	{
		// start(1) sets VersionCheckInterval to one second, so the 2.5-second wait at the end of
		// awaitEvents covers at least two more polls after the first events.
		RMIObjectMapping device = CacheFixture.start(1);
		// Drive 4 is new; drive 1 changes only its rpm, from the 10000 that the events report to
		// 15000.
		data().setProperty("pdev.4", "pg=1-2;type=SSD;capacityGB=1920;location=HDD00-04");
		data().setProperty("pdev.1", "pg=1-1;type=SAS;rpm=15000;capacityGB=600;location=HDD00-01");
		// write() stores the description and moves its modification time two seconds past the
		// previous write.
		CacheFixture.write();
		// The drive summary MODIFY comes first, then one event per drive; a MODIFY carries the
		// drive as it was before the edit (rpm=10000), while the cache below holds the new rpm.
		assertEquals(Arrays.asList("PDEVINFO MODIFY PDEVInfo [410001, drives=5]",
				"PDEVINFOENTRY ADD PDEVInfoEntry [pdev=4, location=HDD00-04, type=SSD, rpm=0, capacityGB=1920, pg=1-2]",
				"PDEVINFOENTRY MODIFY PDEVInfoEntry [pdev=1, location=HDD00-01, type=SAS, rpm=10000, capacityGB=600, pg=1-1]"),
				CacheFixture.awaitEvents(3));
		assertTrue(CacheFixture.logged("PDEVInfoEntry Modified: 1, Added: 1, Removed: 0"));
		// Five drives: the four the summary counted before plus drive 4; index 1 holds drive 1, as
		// its rpm check shows.
		PDEVInfoEntry[] cached = cache(device).getCachedObject(PDEVInfoEntry[].class);
		assertEquals(5, cached.length);
		assertTrue(cached[1].toString(), cached[1].toString().contains("rpm=15000"));
		// Only the BASIC branch changed, so the LOCAL_COPY checker logged nothing.
		assertFalse(CacheFixture.logged("LOCAL_COPY version of"));
	}

	@Test
	public void snapshotAddedToOneCUAndOneRemoved() throws Exception
	{
		RMIObjectMapping device = CacheFixture.start(1);
		// The parts 0.1.1 and 0.1.2 appear in the events as 257 and 258, that is CU times 256 plus
		// LDEV, e.g. 1*256+1=257.
		data().setProperty("pair.3", "pvol=0.1.1;svol=0.1.2;kind=SNAPSHOT;status=PAIR");
		// Removing pair.2 deletes the pair whose svol is 256, CU 1 LDEV 0.
		data().remove("pair.2");
		CacheFixture.write();
		assertEquals(Arrays.asList("SNAPSHOT ADD SnapshotInfo2 [pvol=257, svol=258, status=0x220]",
				"SNAPSHOT DELETE SnapshotInfo2 [pvol=0, svol=256, status=0x220]"), CacheFixture.awaitEvents(2));
		assertTrue(CacheFixture.logged("added: 1, modified: 0, removed: 1"));
		// The keys "258" and "256" are the svols of the added and the removed pair; only the added
		// one is still found.
		assertNotNull(cache(device).getCachedObject("258", SnapshotInfo2[].class));
		assertNull(cache(device).getCachedObject("256", SnapshotInfo2[].class));
		assertEquals(2, cache(device).getCachedObject(SnapshotInfo2[].class).length);
		// only the LOCAL_COPY branch changed, so no checker of another branch ran
		assertFalse(CacheFixture.logged("BASIC version of"));
		assertFalse(CacheFixture.logged("Detected change in PDEVInfoEntry"));
	}

	@Test
	public void luseAddedModifiesItsHeadLDEV() throws Exception
	{
		RMIObjectMapping device = CacheFixture.start(1);
		data().setProperty("luse.0.0.0", "members=0.0.3");
		CacheFixture.write();
		// awaitEvents(4) returns at least four events and may return more when other types also
		// fire; only() keeps the LDEV and LUSE ones, and there must be exactly four.
		List<String> events = only(CacheFixture.awaitEvents(4), "LDEV ", "LUSE ");
		assertEquals(4, events.size());
		// The member LDEV 0.0.3 is deleted and added again before its head LDEV 0.0.0 is modified,
		// and the LUSE itself is reported last.
		assertTrue(events.get(0), events.get(0).startsWith("LDEV DELETE 410001:00:00:03"));
		assertTrue(events.get(1), events.get(1).startsWith("LDEV ADD 410001:00:00:03"));
		assertTrue(events.get(2), events.get(2).startsWith("LDEV MODIFY 410001:00:00:00"));
		// The LUSE is given by its LDEV numbers, head first: 0.0.0 gives 0 and the member 0.0.3
		// gives 3.
		assertEquals("LUSE ADD LUSEInfo [0, 3]", events.get(3));
		assertTrue(CacheFixture.logged("Detected change in ALL LUSE version on 410001"));
		// The new LUSE is listed before the one already in the description, [257, 258].
		assertEquals("[LUSEInfo [0, 3], LUSEInfo [257, 258]]",
				Arrays.toString(cache(device).getCachedObject(LUSEInfo[].class)));
	}

	/** @return the events that start with one of the prefixes */
	static List<String> only(List<String> events, String... prefixes)
	{
		// Keeps the events in their order; an event that matches more than one prefix is added
		// once per matching prefix.
		List<String> ret = new ArrayList<String>();
		for (String e : events)
		{
			for (String p : prefixes)
			{
				if (e.startsWith(p))
				{
					ret.add(e);
				}
			}
		}
		return ret;
	}

	@Test
	public void ldevAndPoolNicknameChanged() throws Exception
	{
		RMIObjectMapping device = CacheFixture.start(1);
		// Renames LDEV 0.0.1 and pool 0, and names pool 1, which had no nickname before.
		data().setProperty("ldevNickname.0.0.1", "name=DB_LOGS");
		data().setProperty("poolNickname.0", "name=SILVER_POOL");
		data().setProperty("poolNickname.1", "name=BRONZE_POOL");
		CacheFixture.write();
		// Each MODIFY carries the previous name (DB_DATA, GOLD_POOL); the cache below holds the
		// new names.
		assertEquals(Arrays.asList("LDEVNICKNAME MODIFY LDevNickname [410001:1=DB_DATA]",
				"POOLNICKNAME MODIFY PoolNickname [pool=0, nickname=GOLD_POOL]",
				"POOLNICKNAME ADD PoolNickname [pool=1, nickname=BRONZE_POOL]"), CacheFixture.awaitEvents(3));
		assertEquals("[LDevNickname [410001:1=DB_LOGS]]",
				Arrays.toString(cache(device).getCachedObject(LDevNickname[].class)));
		assertEquals("[PoolNickname [pool=0, nickname=SILVER_POOL], PoolNickname [pool=1, nickname=BRONZE_POOL]]",
				Arrays.toString(cache(device).getCachedObject(PoolNickname[].class)));
		// a missing leaf is only logged
		new NicknameVersionChecker(CacheFixture.SERIAL).checkVersionDetails(new Robj_interface_VerLeaf[2],
				device.getRMIObject().getConfVersion("NICKNAME").getObjChildren());
		// The call whose current side has two null leaves raised no event, so the count stays at
		// the three above.
		assertEquals(3, CacheFixture.events().size());
	}

	@Test
	public void thinPoolAddedChangedAndRemoved() throws Exception
	{
		RMIObjectMapping device = CacheFixture.start(1);
		// Pool 2 is added, pool 0 gets another pool volume and a tier control of 128, and pool 1
		// is removed.
		data().setProperty("pool.2", "type=DP;poolVols=0.1.3");
		data().setProperty("pool.0", "type=DP;poolVols=0.0.4;tierControl=128");
		data().remove("pool.1");
		CacheFixture.write();
		// The thin pool checker reports the deletion first, then the addition, then the change;
		// the MODIFY shows the tier control from before the edit.
		assertEquals(Arrays.asList("THINPOOL DELETE ThinPool [410001:1 AOU, tier control 0x0]",
				"THINPOOL ADD ThinPool [410001:2 AOU, tier control 0x0]",
				"THINPOOL MODIFY ThinPool [410001:0 AOU, tier control 0x0]"), CacheFixture.awaitEvents(3));
		ThinPool[] pools = cache(device).getCachedObject(ThinPool[].class);
		assertEquals(2, pools.length);
		// The decimal 128 from the description shows as 0x80 once cached.
		assertTrue(Arrays.asList(pools).toString().contains("ThinPool [410001:0 AOU, tier control 0x80]"));
	}

	@Test
	public void editWithoutChangeTriggersNoChecker() throws Exception
	{
		CacheFixture.start(1);
		// Writes the unchanged description; only the modification time is newer.
		CacheFixture.write();
		// Three seconds is about three polls at the one-second interval, any of which would have
		// reported a change.
		Thread.sleep(3000);
		assertEquals(Collections.emptyList(), CacheFixture.events());
		assertFalse(CacheFixture.logged("version of 410001 changed"));
	}

	@Test
	public void iscsiPortAddedAndHostGroupMovedToAnotherResourceGroup() throws Exception
	{
		RMIObjectMapping device = CacheFixture.start(1);
		// Adds a fifth iSCSI port, CL5-A, with no resource group and no host groups, as the event
		// shows.
		data().setProperty("iscsi.CL5-A", "iqn=iqn.1994-04.jp.example:rsd.410001.t.00005;tcpPort=3260");
		CacheFixture.write();
		assertEquals(Arrays.asList("PORTHOSTGROUP ADD ISCSITargetPort [port=CL5-A, "
				+ "iscsiName=iqn.1994-04.jp.example:rsd.410001.t.00005, tcpPort=3260, rsg=-1, hostGroups={}]"),
				CacheFixture.awaitEvents(1));
		assertTrue(CacheFixture.logged("ISCSITargetPort added: 1, modified 0, removed 0"));

		// The second edit rewrites both resource groups: rsg.0 now lists CL3-A.1, and rsg.1 lists
		// CL3-A.0 and LDEV 0.0.2.
		data().setProperty("rsg.0", "name=meta_resource;ports=CL1-A,CL2-A,CL4-A;hostgroups=CL1-A.0,CL2-A.0,CL3-A.1");
		data().setProperty("rsg.1", "name=vbox1_rsg;ports=CL3-A;hostgroups=CL3-A.0;ldevs=0.0.2");
		CacheFixture.write();
		// Events are not cleared between the two edits, so index 1 is the MODIFY that follows the
		// earlier ADD.
		assertEquals("PORTHOSTGROUP MODIFY ISCSITargetPort [port=CL3-A, "
				+ "iscsiName=iqn.1994-04.jp.example:rsd.410001.t.00003, tcpPort=3260, rsg=1, "
				+ "hostGroups={CL3-A.0=1, CL3-A.1=1}]", CacheFixture.awaitEvents(2).get(1));
		assertTrue(CacheFixture.logged("Resource group PHGI elements added: [CL3-A.1], removed: [CL3-A.1]"));
		String cached = Arrays.toString(cache(device).getCachedObject(ISCSITargetPort[].class));
		assertTrue(cached, cached.contains("hostGroups={CL3-A.0=1, CL3-A.1=0}"));
	}
}
