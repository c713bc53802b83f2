/*
 * Drives ModifyReplicaSynchronization jobs against the VolumeFixture array and a server started
 * from it. Results are checked three ways: the job instance the server prints, the provider
 * logger's messages that HANDLER copies into log, and pair statuses read back through
 * SnapshotInfo2. Class setup adds LDEVs 0.1.52 and 0.1.53, the latter blocked, and six snapshot
 * pairs with PVol 0.1.47 whose SVols 48 to 53 take the statuses in svolStatus.
 */
package com.elbelio.smi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CommonClassAsList;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.SnapshotInfo2;
import com.elbelio.smi.jobs.AbstractJobImpl;
import com.elbelio.smi.jobs.CoalescedModifyReplicaSynchronization;
import com.elbelio.smi.jobs.ModifyReplicaSynchronization;
import com.ws.wbem.jserver.StartJWBEMServer;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ModifyReplicaSynchronization jobs submitted together run as one coalesced job against the test
 * array, and the branches it rests on: a child job of another type, no valid pair, a nonzero
 * result from the array.
 */
public class ModifyReplicaSynchronizationTest
{
	private static final CIMObjectPath SERVICE = new CIMObjectPath("/" + VolumeFixture.NS
			+ ":HITACHI_ReplicationService.CreationClassName=\"HITACHI_ReplicationService\",Name=\"ReplicationService\","
			+ "SystemCreationClassName=\"HITACHI_StorageSystem\",SystemName=\"HITACHI." + VolumeFixture.SERIAL + "\"");

	/**
	 * Static and shared by both tests, so clearLog empties it before each one. The handler adds to
	 * it while jobs run, hence the synchronized list.
	 */
	private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private static final Handler HANDLER = new Handler()
	{
		@Override
		public void publish(LogRecord r)
		{
			// formatMessage fills in the record's parameters without level or time, so tests can
			// match on the message text alone.
			log.add(new SimpleFormatter().formatMessage(r));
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

	private static StartJWBEMServer server;

	private static RMIObjectCache rmiObj;

	@BeforeClass
	public static void start() throws Exception
	{
		server = VolumeFixture.start();
		VolumeFixture.edit(p -> {
			p.setProperty("ldev.0.1.52", "emulation=OPEN-V;blocks=2097152;pool=0");
			p.setProperty("ldev.0.1.53", "emulation=OPEN-V;blocks=2097152;pool=0;status=BLOCKED");
			String[] svolStatus = { "48:PAIR", "49:PSUS", "50:PAIR", "51:PSUE", "52:PAIR", "53:PAIR" };
			for (int i = 0; i < svolStatus.length; i++)
			{
				String[] s = svolStatus[i].split(":");
				// Pairs are numbered 10 to 15, so pair.10 is 47 to 48 in PAIR and pair.13 is 47 to
				// 51 in PSUE.
				p.setProperty("pair." + (10 + i), "pvol=0.1.47;svol=0.1." + s[0] + ";kind=SNAPSHOT;status=" + s[1]);
			}
		});
		rmiObj = RMIObjectMapping.getRMIObjectMapping(VolumeFixture.SERIAL).getRMIObject();
		Logger.getLogger("com.elbelio.smis.logger.provider").addHandler(HANDLER);
	}

	@AfterClass
	public static void stop()
	{
		Logger.getLogger("com.elbelio.smis.logger.provider").removeHandler(HANDLER);
		VolumeFixture.stop(server);
	}

	private static DeviceNumber dn(int ldev) throws WBEMException
	{
		// DeviceIDs are the decimal text of 0x100 plus the LDEV number, so LDEV 47 is 256 + 47 =
		// 303 and 48 is 304.
		return DeviceNumber.find(Integer.toString(0x100 + ldev), true, rmiObj);
	}

	private static CIM_ConcreteJob submit(int pVol, int sVol) throws WBEMException
	{
		return new ModifyReplicaSynchronization(null, "localhost", SERVICE, dn(pVol), dn(sVol)).submitJob();
	}

	/** Waits until the job ended; returns its instance as the server prints it. */
	private static String await(CIM_ConcreteJob job) throws InterruptedException
	{
		String state = "";
		// Loops until JobState reads 7 or 10, or 20 s pass. The empty start value forces at least
		// one query, and on a timeout the last output is returned, so the caller's assertion fails
		// showing it.
		for (long end = System.currentTimeMillis() + 20000; !state.matches("(?s).*JobState=uint16:(7|10)\n.*")
				&& System.currentTimeMillis() < end; Thread.sleep(100))
		{
			state = server.execute("gi " + job.getCIMObjectPath(SERVICE));
		}
		return state;
	}

	private static int status(int sVol) throws Exception
	{
		CommonClassAsList<SnapshotInfo2> found = new CommonClassAsList<SnapshotInfo2>();
		ArrayList<DeviceNumber> sVols = new ArrayList<DeviceNumber>();
		sVols.add(dn(sVol));
		SnapshotInfo2.getSnapshotInfo2(rmiObj, found, sVols, Boolean.FALSE);
		return found.getReturnValue().getFirst().getPairStatus();
	}

	private static List<String> logged(String text)
	{
		synchronized (log)
		{
			// A synchronized list does not lock its own stream, so the list is locked here while
			// the handler may still be adding to it.
			return log.stream().filter(m -> m.contains(text)).collect(Collectors.toList());
		}
	}

	@Before
	public void clearLog()
	{
		log.clear();
	}

	@Test
	public void coalescedJob() throws Exception
	{
		// All five are submitted back to back, and the single created line checked below shows
		// they ran as one coalesced job. The first three are valid, 47 to 51 has status 0x2FF, and
		// 48 to 52 names a PVol that is not its pair's.
		CIM_ConcreteJob[] jobs = { submit(47, 48), submit(47, 49), submit(47, 50), submit(47, 51), submit(48, 52) };
		for (int i = 0; i < 3; i++)
		{
			String state = await(jobs[i]);
			assertTrue(state, state.contains("JobState=uint16:7\n") && state.contains("PercentComplete=uint16:100\n"));
			// The completed message names the SVol path 0x130 + i, that is 304, 305 and 306 for
			// LDEVs 48 to 50.
			assertEquals(1, logged("Job " + jobs[i].getInstanceID() + " completed, affected elements: ["
					+ new CIMObjectPath(VolumeFixture.path(Integer.toString(0x130 + i))) + "]").size());
			assertEquals(0, status(48 + i));
		}
		String state = await(jobs[3]);
		assertTrue(state, state.contains("JobState=uint16:10\n") && state.contains("should have a value  of 0x220 or 0x230 but is has a value of 2ff"));
		state = await(jobs[4]);
		assertTrue(state, state.contains("JobState=uint16:10\n") && state.contains("Invalid Synchroniation property"));
		assertEquals(0x2FF, status(51));
		assertEquals(0x220, status(52));
		List<String> created = logged(" created for ");
		assertEquals(1, created.size());
		// 0x130 to 0x134 are 304 to 308, the SVols of all five jobs, each printed in decimal in
		// the one creation message.
		for (int sVol = 0x130; sVol <= 0x134; sVol++)
		{
			assertTrue(created.get(0), created.get(0).contains("SVol " + sVol));
		}
	}

	@Test
	public void branches() throws Exception
	{
		CIM_ConcreteJob foreign = new Foreign().submitJob();
		String state = await(foreign);
		assertTrue(state, state.contains("JobState=uint16:10\n") && state.contains("however at least one instance was a Foreign"));

		state = await(submit(47, 51));
		assertTrue(state, state.contains("JobState=uint16:10\n") && state.contains("has a value of 2ff"));
		assertEquals(2, logged("could not validate any of the Pair Attributes").size());
		assertEquals(0x2FF, status(51));

		// a lone child whose PVol is not its pair's fails, and its coalesced job sends nothing
		state = await(submit(48, 52));
		assertTrue(state, state.contains("JobState=uint16:10\n") && state.contains("Invalid Synchroniation property"));
		// await returns on the job state alone, so this polls for up to 5 s until three lines with
		// an empty children list have been logged.
		for (long end = System.currentTimeMillis() + 5000; logged("children left: []").size() < 3 && System.currentTimeMillis() < end;)
		{
			Thread.sleep(100);
		}
		assertEquals(3, logged("children left: []").size());

		state = await(submit(47, 53));
		// LDEV 53 is blocked on the array. The array returns 4, the job fails and the pair keeps
		// 0x220.
		assertTrue(state, state.contains("JobState=uint16:10\n") && state.contains("Result from apply2 method was: 4"));
		assertEquals(0x220, status(53));
	}

	/** A job of another type that joins a coalesced ModifyReplicaSynchronization. */
	private static final class Foreign extends AbstractJobImpl
	{
		Foreign()
		{
			super("Foreign", null, "localhost", SERVICE, null);
		}

		@Override
		protected void execute() throws WBEMException
		{
			Joiner.join(this);
		}
	}

	/**
	 * Lets Foreign call coalesce with this array's serial and the coalesced job's constructor.
	 */
	private static final class Joiner extends CoalescedModifyReplicaSynchronization
	{
		static void join(AbstractJobImpl job) throws WBEMException
		{
			coalesce(job, VolumeFixture.SERIAL, CoalescedModifyReplicaSynchronization::new);
		}
	}
}
