/*
 * Checks DeviceKind's lookups once initDevices has registered the kinds. A lookup by code is
 * expected to ignore the lowest hex digit, then fall back to a family entry, then to the default
 * kind. A lookup by short name or export name is expected to return that same default when nothing
 * matches.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Device-type lookups that pick the poller, page and export name of a device. */
class DeviceKindTest
{
	@BeforeAll
	static void register()
	{
		DeviceKind.initDevices();
	}

	@Test
	void lookupByCodeIgnoresLowNibbleAndFallsBackToFamily()
	{
		assertEquals("hus", DeviceKind.getByCode(0x10D5).getExportName());
		assertEquals("CGI-HM850DISPLAY", DeviceKind.getByCode(0x4010).getCgiName());
		assertEquals("fc", DeviceKind.getByCode(0x2345).getExportName(), "unknown switch code gives the generic switch");
		assertEquals("default", DeviceKind.getByCode(0x3FF0).getExportName(), "no 0x3000 family entry");
		assertEquals(1, DeviceKind.getByCode(0x10C0).getDeviceClass());
		assertEquals(2, DeviceKind.getByCode(0x20B0).getPollFactor());
	}

	@Test
	void lookupByNameKeepsBrocadeShortNameAndMissesToDefault()
	{
		assertEquals("brocade", DeviceKind.getByShortName("bd").getExportName(), "Foundry must not take 'bd'");
		assertEquals(0x2210, DeviceKind.getByExportName("foundry").getCode());
		// assertSame expects both misses to return one shared default instance, not two equal
		// copies.
		assertSame(DeviceKind.getByExportName("nosuch"), DeviceKind.getByShortName("nosuch"));
	}
}
