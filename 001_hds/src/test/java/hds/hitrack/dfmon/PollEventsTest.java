/*
 * Unit checks with no monitor running. They cover how PollStateMap turns poll results into poller
 * cases, how DfArray judges a reply page and its status bytes and reports changes, how
 * ClusterEvent parses log lines and orders them, and how EventRecord parses an event node and
 * keeps a newest-first list without duplicates.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules that carry an SNMP poll result and a device's events to its status and reports. */
class PollEventsTest
{
	@Test
	void pollResultsMapToSnmpPollerCases()
	{
		// 1 keeps the poll going, 3 ends it as a success (RETRY too: a record's last table ended), 4 as a failure
		assertEquals(1, PollStateMap.codes[PollResult.OK - 1]);
		// codes is indexed by result minus one, so the PollResult values count from 1.
		assertEquals(3, PollStateMap.codes[PollResult.RETRY - 1]);
		assertEquals(3, PollStateMap.codes[PollResult.done - 1]);
		assertEquals(4, PollStateMap.codes[PollResult.FAILED - 1]);
		assertEquals(3, PollStateMap.codes[PollResult.DEFAULT_TYPE - 1]);
	}

	@Test
	void arrayStatusPageFailuresMakeThePollResult()
	{
		byte[] reply = new byte[96];
		// Byte 16 holds 51, which is 0x33, the page the reply must be. A 40-byte copy of the same
		// reply is too short to count as a whole page.
		reply[16] = 51;
		reply[18] = 64;
		DfArray result = new DfArray(reply);
		assertTrue(result.isComplete());
		assertFalse(new DfArray(Arrays.copyOf(reply, 40)).isComplete(), "a short reply is not a whole page 0x33");

		// power supplies 1x2 (1-byte cells): ok, failed; drives 1x3 (2-byte cells): ok, failed with
		// the multi-drive bit, ok
		byte[] status = {4, 1, 2, 1, 0x01, 0x02, 7, 1, 3, 2, 0, 1, 0x10, 0x02, 0, 1, 0};
		// analyze returns true when the failures differ from the previous result, which is null
		// here.
		assertTrue(result.analyze(null, null, null, status));
		assertEquals("2 Failures", result.getStatus());
		assertEquals("Power Supply 0-1, Drive 0-1", result.getMessage());
		DfArray next = new DfArray(reply);
		// Comparing against the earlier result with identical status bytes gives false.
		assertFalse(next.analyze(result, null, null, status), "the same failures again are no change");
		// Setting the second power-supply cell from 0x02 to 0x01 marks it ok, leaving only the
		// drive failure, so the status names that failure alone.
		status[5] = 0x01;
		assertTrue(next.analyze(result, null, null, status));
		assertEquals("Drive 0-1 Failure", next.getStatus());
		// setData reads the same bytes and sets multiDriveErrors from the drive cell carrying the
		// multi-drive bit.
		next.setData(status);
		assertTrue(next.multiDriveErrors);
	}

	@Test
	void clusterEventLinesParseAndSortNewestFirst()
	{
		// Format 0 accepts a line with or without a zone offset. Field 1 is the number, field 7
		// the text and field 8 the node.
		ClusterEvent a = new ClusterEvent("node1 1234 Severe 2024-03-01 10:00:00 +01:00 Disk failed", 0);
		ClusterEvent b = new ClusterEvent("node2 77 Info 2024-03-01 11:00:00 Link up", 0);
		assertTrue(a.valid);
		assertEquals("1234", a.getField(1));
		assertEquals("Disk failed", a.getField(7));
		assertEquals("node1", a.getField(8));
		assertTrue(a.isDiagnostic());
		assertFalse(b.isDiagnostic());
		assertFalse(new ClusterEvent("node1 1234 Severe 2024-03-01 10:00:00 x", 1).valid, "compact format has no node column");
		assertFalse(new ClusterEvent("[event-log] header", 0).valid);

		// flatten takes lists keyed by time in milliseconds and returns the events newest first,
		// so b, from 11:00, comes before a.
		HashMap byTime = new HashMap();
		byTime.put(a.timestamp.getTime(), new LinkedList(List.of(a)));
		byTime.put(b.timestamp.getTime(), new LinkedList(List.of(b)));
		List sorted = ClusterEvent.flatten(byTime);
		assertEquals(b, sorted.get(0));
		assertTrue(b.isAfter(a.timestamp));
	}

	@Test
	void chassisEventsParseAndInsertNewestFirstOnce()
	{
		EventRecord older = new EventRecord(event(7, "2024/01/02 03:04:05", "Error"));
		assertTrue(older.isValid());
		assertEquals(7, older.eventId);
		assertTrue(older.isAlarm());
		EventRecord newer = new EventRecord(event(8, "2024/01/03 00:00:00", "Info"));
		assertFalse(newer.isAlarm());
		assertFalse(new EventRecord(event(9, "not a date", "Error")).isValid());

		// Inserting the older event a second time adds nothing, so the list holds two records with
		// the newer one first.
		List list = new LinkedList();
		EventRecord.insert(list, older);
		EventRecord.insert(list, newer);
		EventRecord.insert(list, older);
		assertEquals(2, list.size());
		assertEquals(newer, list.get(0));
	}

	/**
	 * Builds an eventDetail node with four child elements: eventId, dateTime, eventCode and
	 * severity.
	 */
	private static XmlNode event(int id, String time, String severity)
	{
		XmlNode node = new XmlNode("eventDetail");
		String[][] children = {{"eventId", "" + id}, {"dateTime", time}, {"eventCode", "E1"}, {"severity", severity}};
		for (String[] c : children) {
			XmlNode child = new XmlNode(c[0]);
			child.setText(c[1]);
			node.add(child);
		}
		return node;
	}
}
