/*
 * Checks the outbound queue end to end against one recording agent, which the static block
 * registers and starts for the whole class. Every test shares that agent, its got list and the
 * queue directory. Files are queued with their type in field 22, which the agent records on each
 * accepted send. Tests wait by polling with await, and tests that stop sending restart it in
 * finally so later tests still send. After all tests the queue directory is removed, but only if
 * it was absent or empty at the start.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Files written into the outbound queue go out through the transport agents. */
class TransportQueueTest
{
	/** An agent that takes (or refuses) every file and records its report type. */
	static final class RecordingAgent extends Transport
	{
		/**
		 * Holds the field 22 value of each accepted entry, in send order.
		 */
		final List<String> got = new ArrayList<>();
		/**
		 * Volatile, so a test that flips it is seen by the thread calling sendReport; false
		 * refuses every send.
		 */
		volatile boolean accept = true;

		@Override boolean connect() { return true; }
		@Override void disconnect() { }
		@Override String getHost() { return "test-host"; }
		@Override String getTypeName() { return "TEST"; }
		@Override void listSettings(Vector report) { report.add("host = test-host"); }

		@Override
		boolean sendReport(DumpWriter entry)
		{
			// Returning false refuses the entry, and the refused file is expected to stay pending.
			if (!accept)
				return false;
			synchronized (got) { got.add(entry.getField(22)); }
			return true;
		}
	}

	/**
	 * Taken before the static block adds the agent, so removeQueueDir deletes only a directory the
	 * tests created.
	 */
	private static final boolean hadDir = DumpWriter.directory().exists() && DumpWriter.directory().list().length > 0;
	private static final RecordingAgent agent = new RecordingAgent();

	static
	{
		// The agent is added before startAll, so it is running before any test queues a file.
		Transport.addChannel(agent);
		Transport.startAll();
	}

	@AfterAll
	static void removeQueueDir()
	{
		if (!hadDir) {
			for (File f : DumpWriter.directory().listFiles())
				f.delete();
			DumpWriter.directory().delete();
		}
	}

	private static DumpWriter queue(String type, char kind) throws Exception
	{
		// The one-letter kind decides the send order: the first test expects 'I' to go before 'P'.
		DumpWriter w = new DumpWriter(null, "t_<unique>_" + type + ".txt", kind);
		w.setProperty(22, type);
		w.write("report " + type);
		return w;
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Polls at most 100 times at 50 ms, about 5 s, and returns quietly on timeout; the
		// assertions that follow report the failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	void sendsQueuedFilesIncidentsFirst() throws Exception
	{
		// Holding the queue keeps both files pending together, so the send order comes from their
		// kind: the periodic file is written first yet is expected second.
		Transport.begin(); // hold while both are written
		DumpWriter periodic = queue("periodic", 'P');
		periodic.close();
		DumpWriter incident = queue("incident", 'I');
		incident.close();
		// The local path is read while the file is still queued, so the test can check afterwards
		// that the sent file was deleted.
		String local = periodic.getField(6);
		Transport.end();
		// The periodic file is the last one sent, so its field 13 turning to deleted ends the
		// wait.
		await(() -> "deleted".equals(periodic.getField(13)));

		// Only the last two entries are checked, because other tests send through the same agent
		// and list.
		assertEquals(List.of("incident", "periodic"), agent.got.subList(agent.got.size() - 2, agent.got.size()));
		assertFalse(new File(local).exists(), "a sent file of the queue is deleted");
		assertEquals("deleted", periodic.getField(13));
		// Expects field 3 to hold the agent's type name and host, joined by a space.
		assertEquals("TEST test-host", periodic.getField(3));
		assertTrue(DumpWriter.pending(false).isEmpty());
	}

	@Test
	void refusedFileStaysQueuedUntilRestarted() throws Exception
	{
		agent.accept = false;
		DumpWriter w = queue("refused", 'P');
		w.close();
		// A status starting with Waiting shows that the refused send left the queue waiting.
		await(() -> Transport.statusText().startsWith("Waiting"));
		assertTrue(DumpWriter.pending(false).contains(w));
		assertTrue(new File(w.getField(6)).exists());

		agent.accept = true;
		// The refused file is expected to stay pending until sending is started again.
		Transport.start();
		await(() -> !w.getField(16).isEmpty() && !DumpWriter.pending(false).contains(w));
		assertTrue(agent.got.contains("refused"));
		assertFalse(DumpWriter.pending(false).contains(w));
	}

	@Test
	void largeFileIsSentInSegments() throws Exception
	{
		// Sending is stopped so the file stays queued while its segments are read.
		Transport.stop();
		try {
			DumpWriter w = new DumpWriter(null, "seg_<unique>.bin", 'D');
			w.write(new byte[60]);
			w.close();
			List<Integer> sizes = new ArrayList<>();
			List<String> names = new ArrayList<>();
			// Each getField(25) call gives the next segment name and its data at the path in field
			// 19, and null after the last. So 60 bytes come out as 25, 25 and 10.
			for (String n; (n = w.getField(25)) != null; ) {
				names.add(n);
				sizes.add(Files.readAllBytes(new File(w.getField(19)).toPath()).length);
			}
			assertEquals(List.of(25, 25, 10), sizes);
			assertEquals(w.getField(4) + ".003", names.get(2));
			// Clearing field 19 rewinds the segments, so the next name is .001 again.
			w.setField(19, ""); // starts over
			assertEquals(w.getField(4) + ".001", w.getField(25));
		} finally {
			Transport.start();
		}
	}

	@Test
	void queueIsReloadedAtStart() throws Exception
	{
		Transport.stop();
		try {
			DumpWriter w = queue("kept", 'P');
			w.setProperty(12, "SITE001");
			w.close();
			// The log lies outside the queue directory and is queued by its own path through
			// setPath.
			File log = File.createTempFile("ahs", ".log"); // a file queued in place, as the device logs are
			log.deleteOnExit();
			Files.writeString(log.toPath(), "device log");
			DumpWriter inPlace = new DumpWriter(null, "inplace_<unique>.log", 'P');
			inPlace.setPath(log.getPath());
			inPlace.setProperty(22, "in place");
			inPlace.close();
			// After the reload, field 4, field 12 and the length are expected to match the file
			// written before.
			DumpWriter.start(); // as after a restart: the queue is read back from the directory
			DumpWriter back = DumpWriter.pending(false).stream()
					.filter(d -> "kept".equals(d.getField(22))).findFirst().orElseThrow();
			assertEquals(w.getField(4), back.getField(4));
			assertEquals("SITE001", back.getField(12));
			assertEquals(w.fileLength, back.fileLength);
			assertTrue(DumpWriter.pending(false).stream().anyMatch(d -> inPlace.getField(4).equals(d.getField(4))), "queued in place");
		} finally {
			Transport.start();
		}
		// Once sending restarts, both reloaded files are expected to reach the agent.
		await(() -> agent.got.contains("kept") && agent.got.contains("in place"));
		assertTrue(agent.got.contains("in place"));
	}
}
