/*
 * Checks byte count parsing and formatting, and the daily call-home limit, on plain values with no
 * queue or agent involved.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules of the byte counts shown on report pages and of the call-home throttle. */
class TransportRulesTest
{
	@Test
	void byteCountsParseAndFormat()
	{
		ByteCountFormatter f = new ByteCountFormatter("size");
		f.append("1.5 GB");
		assertTrue(f.isActive());
		// GB is read as decimal, so 1.5 GB is 1,500,000,000, while KiB is binary, so 2 KiB is
		// 2048.
		assertEquals(1_500_000_000L, f.getValue());
		assertEquals("1.5 GB", f.format());
		f.append("2 KiB");
		assertEquals(2048L, f.getValue());
		f.append("n/a");
		assertFalse(f.isActive());
		assertEquals(2048L, f.getValue(), "text that is no count keeps the value");

		ByteCounter b = new ByteCounter("mem", ByteCounter.UNITS);
		b.setValue(1536L);
		// With UNITS, 1536 is shown as 1.5 KiB; the default counter shows 999 in bytes.
		assertEquals("1.5 KiB", b.toString());
		ByteCounter small = new ByteCounter("x");
		small.setValue(999L);
		assertEquals("999 B", small.format());
		// Compares 1,500,000,000 with 1536, so the result is positive.
		assertTrue(f.compareValue(b) > 0);
	}

	@Test
	void callHomeIsThrottledPerKindAndDay()
	{
		List recent = new ArrayList();
		// Each of MAX_PER_DAY throttles of one kind passes and joins the recent list. The next of
		// that kind is refused, while the other kind still passes.
		for (int i = 0; i < CallHomeThrottle.MAX_PER_DAY; i++) {
			CallHomeThrottle t = new CallHomeThrottle(true);
			assertTrue(t.check(recent));
			recent.add(t);
		}
		assertFalse(new CallHomeThrottle(true).check(recent));
		assertTrue(new CallHomeThrottle(false).check(recent), "another kind is not held back");
	}
}
