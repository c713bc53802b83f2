/*
 * The tests call a checker's checkVersionDetails(current, previous) directly, with leaf arrays
 * taken from the device's version tree. edit captures a branch's children, applies key edits and
 * writes the description; the test then reads the children again. Before and after thus come from
 * the same device and differ only by the edit. Events are read from CacheFixture after each call.
 */
package com.elbelio.smi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ResourceGroupInfo.SearchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import lanvivan.common.Robj_interface_VerLeaf;

import org.junit.Test;

/**
 * The comparison rules of the checkers, driven by hand with the version trees of the array before
 * and after an edit (the poll interval is an hour, so only these calls run the checkers): equal
 * versions change nothing, a side that is missing counts as added or removed, and each checker
 * reports in its own order.
 */
public class VersionRulesTest
{
	/**
	 * Set by each test from CacheFixture.start; children reads the version tree through it.
	 */
	private RMIObjectMapping device;

	private Robj_interface_VerLeaf[] children(String branch) throws Exception
	{
		// Called before and after an edit, it gives the two sides the checkers compare.
		return device.getRMIObject().getConfVersion(branch).getObjChildren();
	}

	/** Edits the array and returns the children of the branch before the edit. */
	private Robj_interface_VerLeaf[] edit(String branch, String... setAndRemove) throws Exception
	{
		Robj_interface_VerLeaf[] before = children(branch);
		for (String s : setAndRemove)
		{
			// An argument with "=" sets the key before the first "=" to the rest, e.g.
			// "pdev.0=pg=1-1;..." sets pdev.0 to "pg=1-1;..."; an argument without one removes
			// that key.
			int eq = s.indexOf('=');
			if (eq < 0)
			{
				CacheFixture.data.remove(s);
			}
			else
			{
				CacheFixture.data.setProperty(s.substring(0, eq), s.substring(eq + 1));
			}
		}
		CacheFixture.write();
		return before;
	}

	@Test
	public void physicalDrives() throws Exception
	{
		device = CacheFixture.start(3600);
		PDEVInfoChecker checker = new PDEVInfoChecker(CacheFixture.SERIAL);
		// Removes drive 3, changes drive 0's capacity and adds drive 5, so the count stays at
		// four.
		Robj_interface_VerLeaf[] before = edit("BASIC", "pdev.3",
				"pdev.0=pg=1-1;type=SAS;rpm=10000;capacityGB=1200;location=HDD00-00",
				"pdev.5=pg=1-2;type=SSD;capacityGB=960;location=HDD00-05");
		Robj_interface_VerLeaf[] after = children("BASIC");
		// Equal sides raise no event.
		checker.checkVersionDetails(after, after);
		assertEquals(Collections.emptyList(), CacheFixture.events());
		// Current side first, previous second; the PDEV checker reports the summary, then
		// deletions, additions and changes.
		checker.checkVersionDetails(after, before);
		assertEquals(Arrays.asList("PDEVINFO MODIFY PDEVInfo [410001, drives=4]",
				"PDEVINFOENTRY DELETE PDEVInfoEntry [pdev=3, location=HDD00-03, type=SSD, rpm=0, capacityGB=960, pg=1-2]",
				"PDEVINFOENTRY ADD PDEVInfoEntry [pdev=5, location=HDD00-05, type=SSD, rpm=0, capacityGB=960, pg=1-2]",
				"PDEVINFOENTRY MODIFY PDEVInfoEntry [pdev=0, location=HDD00-00, type=SAS, rpm=10000, capacityGB=600, pg=1-1]"),
				CacheFixture.events());
	}

	@Test
	public void snapshotsPerCU() throws Exception
	{
		device = CacheFixture.start(3600);
		LocalCopyBranchChecker checker = new LocalCopyBranchChecker(CacheFixture.SERIAL);
		// CU 2 has no pairs before: its child is missing on the previous side
		Robj_interface_VerLeaf[] before = edit("LOCAL_COPY", "cu.0.2=ssid=6", "ldev.0.2.0=emulation=OPEN-V;blocks=2048;pg=1-1",
				"ldev.0.2.1=emulation=OPEN-V;blocks=2048;pool=0",
				"pair.3=pvol=0.2.0;svol=0.2.1;kind=SNAPSHOT;status=COPY", "pair.2",
				"pair.1=pvol=0.0.3;svol=0.1.4;kind=SNAPSHOT;status=PAIR");
		Robj_interface_VerLeaf[] after = children("LOCAL_COPY");
		assertEquals(null, before[0].getObjChildren()[2]);
		checker.checkVersionDetails(after, after);
		assertEquals(Collections.emptyList(), CacheFixture.events());
		// The snapshot checker reports changes, then additions, then deletions; pvol 0.2.0 shows
		// as 512, that is 2*256+0.
		checker.checkVersionDetails(after, before);
		assertEquals(Arrays.asList("SNAPSHOT MODIFY SnapshotInfo2 [pvol=3, svol=260, status=0x230]",
				"SNAPSHOT ADD SnapshotInfo2 [pvol=512, svol=513, status=0x201]",
				"SNAPSHOT DELETE SnapshotInfo2 [pvol=0, svol=256, status=0x220]"), CacheFixture.events());

		// now CU 2 has no pairs: its child is missing on the current side
		before = after;
		// Removing pair.3 leaves CU 2 without pairs again.
		edit("LOCAL_COPY", "pair.3");
		after = children("LOCAL_COPY");
		assertEquals(null, after[0].getObjChildren()[2]);
		checker.checkVersionDetails(after, before);
		// Events are not cleared, so the new DELETE is the fourth, after the three above.
		assertEquals("SNAPSHOT DELETE SnapshotInfo2 [pvol=512, svol=513, status=0x201]",
				CacheFixture.events().get(3));
	}

	@Test
	public void luses() throws Exception
	{
		device = CacheFixture.start(3600);
		LUSEBranchChecker checker = new LUSEBranchChecker(CacheFixture.SERIAL);
		edit("BASIC", "luse.0.1.1", "luse.0.0.0=members=0.0.3,0.0.4");
		Robj_interface_VerLeaf[] after = children("BASIC");
		checker.checkVersionDetails(after, after);
		// A copy, so that nulling index 4 leaves after unchanged.
		Robj_interface_VerLeaf[] none = after.clone();
		// With index 4 null on both sides the checker reports nothing.
		none[4] = null;
		checker.checkVersionDetails(none, none);
		assertEquals(Collections.emptyList(), CacheFixture.events());
		// a missing previous side counts as a change; additions are told before removals
		checker.checkVersionDetails(after, none);
		// only() drops events of other types the call may raise; [0, 3, 4] is luse.0.0.0 with its
		// two members.
		assertEquals(Arrays.asList("LUSE ADD LUSEInfo [0, 3, 4]", "LUSE DELETE LUSEInfo [257, 258]"),
				BranchCheckersTest.only(CacheFixture.events(), "LUSE "));
	}

	@Test
	public void resourceGroupElements() throws Exception
	{
		device = CacheFixture.start(3600);
		ResourceGroupInfoVersionChecker checker = new ResourceGroupInfoVersionChecker(CacheFixture.SERIAL);
		final List<String> calls = new ArrayList<String>();
		// Records each call as its type, then the added and the removed set.
		ResourceGroupInfoVersionChecker.RSGUpdateCallback recorder = (type, added, removed) -> {
			synchronized (calls)
			{
				calls.add(type + " +" + added + " -" + removed);
			}
		};
		// Registered for the two kinds of elements the assertion below expects, LDEV and PHGI.
		ResourceGroupInfoVersionChecker.registerForRSGUpdates(SearchType.LDEV, recorder);
		ResourceGroupInfoVersionChecker.registerForRSGUpdates(SearchType.PHGI, recorder);
		edit("RSG", "rsg.0=name=meta_resource;ports=CL1-A,CL2-A,CL4-A;hostgroups=CL1-A.0,CL2-A.0;ldevs=0.0.2",
				"rsg.1=name=vbox1_rsg;ports=CL3-A;hostgroups=CL3-A.0,CL3-A.1",
				"rsg.2=name=new_rsg;hostgroups=CL2-A.1;ldevs=0.1.5");
		Robj_interface_VerLeaf[] after = children("RSG");
		checker.checkVersionDetails(after, after);
		// One null leaf on each side raises no call.
		checker.checkVersionDetails(new Robj_interface_VerLeaf[1], new Robj_interface_VerLeaf[1]);
		assertEquals(Collections.emptyList(), calls);
		// a missing previous side counts as a change
		checker.checkVersionDetails(after, new Robj_interface_VerLeaf[1]);
		// LDEV elements are numbered CU*256+LDEV: 0.0.2 gives 2 and 0.1.5 gives 261.
		assertEquals(Arrays.asList("LDEV +[2, 261] -[2]", "PHGI +[CL2-A.1] -[]"), calls);
	}

	@Test
	public void iscsiPortsInTheirOrder() throws Exception
	{
		device = CacheFixture.start(3600);
		// Removes port CL4-A, adds CL5-A and moves CL3-A to TCP port 3261.
		edit("BASIC", "iscsi.CL4-A", "iscsi.CL5-A=iqn=iqn.x:5;tcpPort=3260",
				"iscsi.CL3-A=iqn=iqn.1994-04.jp.example:rsd.410001.t.00003;tcpPort=3261");
		// Empty added and removed sets raise no event even though the ports changed.
		ISCSITargetPortChecker.getISCSITargetPortChecker(CacheFixture.SERIAL).RSGUpdated(SearchType.PHGI,
				new TreeSet<String>(), new TreeSet<String>());
		assertEquals(Collections.emptyList(), CacheFixture.events());
		// A non-empty added set makes the checker compare its ports again; it reports the change,
		// then the addition, then the deletion.
		ISCSITargetPortChecker.getISCSITargetPortChecker(CacheFixture.SERIAL).RSGUpdated(SearchType.PHGI,
				new TreeSet<String>(Arrays.asList("CL9-A.0")), new TreeSet<String>());
		List<String> events = CacheFixture.events();
		assertEquals(3, events.size());
		assertTrue(events.get(0).startsWith("PORTHOSTGROUP MODIFY ISCSITargetPort [port=CL3-A, "));
		// The MODIFY carries CL3-A as it was before the edit, with TCP port 3260.
		assertTrue(events.get(0).contains("tcpPort=3260"));
		assertTrue(events.get(1).startsWith("PORTHOSTGROUP ADD ISCSITargetPort [port=CL5-A, "));
		assertTrue(events.get(2).startsWith("PORTHOSTGROUP DELETE ISCSITargetPort [port=CL4-A, "));
	}
}
