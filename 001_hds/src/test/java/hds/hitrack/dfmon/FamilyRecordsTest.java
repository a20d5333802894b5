/*
 * Tests three record helpers directly, with no running monitor. SymphonyMarInfoRecord reads a
 * stored slot table through a RandomAccessFile and renders the slots written since the last poll.
 * Ds7000Record sorts severity and status strings into failed or unmonitored. PortRecord's natural
 * order sorts collector rows by date, then by port index.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the device family records that the Symphony report, DS7000 status and collector CSVs rest on. */
class FamilyRecordsTest
{
	@TempDir
	File dir;

	@Test
	void marLogReportsTheSlotsWrittenSinceTheLastPollAcrossTheWrap() throws Exception
	{
		assertEquals(12, SymphonyMarInfoRecord.parseCount(" 12 2024-01-01"));
		assertEquals(0, SymphonyMarInfoRecord.parseCount("x"));
		assertEquals(0, SymphonyMarInfoRecord.parseCount("40"));
		// A stored table: entry n + 1 holds log slot n.
		File file = new File(dir, "mar.dat");
		// Table layout: an 8-byte long and a 4-byte count of 33, then 33 entries. Each entry is a
		// boolean byte plus 128 chars, and writeChars puts each char in two bytes, so each entry
		// is 1 + 256 = 257 bytes.
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			out.writeLong(0L);
			out.writeInt(33);
			for (int entry = 1; entry <= 33; entry++)
			{
				out.writeBoolean(true);
				out.writeChars(String.format("%-128s", "slot" + (entry - 1)).replace(' ', '\0')); // 128 characters, null-padded
			}
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			SymphonyMarInfoRecord mar = new SymphonyMarInfoRecord(in);
			// From 30 to 2 the walk expects slots 31 and 32, then a wrap past slot 0 to slots 1
			// and 2. That makes four entries, as entryCount confirms, in that order.
			String xml = mar.renderInfo(30, 2);
			assertEquals(4, mar.entryCount);
			assertTrue(xml.indexOf("index=\"31\">slot31") < xml.indexOf("index=\"32\">slot32"));
			assertTrue(xml.indexOf("index=\"32\">slot32") < xml.indexOf("index=\"1\">slot1<"));
			assertTrue(xml.endsWith("index=\"2\">slot2</MARinfo>\r\n"));
			// From 0 to 3 expects slots 1, 2 and 3, so three entries.
			mar.renderInfo(0, 3);
			assertEquals(3, mar.entryCount);
			// A current slot of 0 after last slot 5 is expected to yield an empty string.
			assertEquals("", mar.renderInfo(5, 0));
		}
	}

	@Test
	void ds7000SensorSeverityDecidesFailure()
	{
		assertTrue(Ds7000Record.isFailedSeverity("Critical"));
		assertTrue(Ds7000Record.isFailedSeverity("Non-Recoverable"));
		assertFalse(Ds7000Record.isFailedSeverity("Non Critical"));
		assertFalse(Ds7000Record.isFailedSeverity(null));
		assertTrue(Ds7000Record.isUnmonitoredStatus("Disabled"));
		assertFalse(Ds7000Record.isUnmonitoredStatus("Enabled"));
	}

	@Test
	void collectorRowsSortByTimeThenPort()
	{
		List<PortRecord> rows = new ArrayList<PortRecord>();
		// Times 2000, 1000 and 2000 ms: the 1000 row (port 7) comes first, then the two 2000 rows
		// by port, 0 before 1.
		int[][] rowSpecs = { { 2000, 1 }, { 1000, 7 }, { 2000, 0 } };
		for (int[] spec : rowSpecs)
		{
			PortRecord row = new PortRecord();
			row.date = new Date(spec[0]);
			row.portIndex = spec[1];
			rows.add(row);
		}
		// No comparator is passed, so the order comes from PortRecord's own compareTo.
		Collections.sort((List) rows);
		assertEquals(7, rows.get(0).portIndex);
		assertEquals(0, rows.get(1).portIndex);
		assertEquals(1, rows.get(2).portIndex);
	}
}
