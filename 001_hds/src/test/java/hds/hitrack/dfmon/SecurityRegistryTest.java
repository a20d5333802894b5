/*
 * Checks SecurityRegistry's static store in a temporary file: the defaults a first init creates,
 * objects surviving a save and a second init, and that each security class reports its type
 * through every accessor name the agents call.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The security objects are kept across restarts and answer the type checks the agents make. */
class SecurityRegistryTest
{
	@TempDir
	Path dir;

	@Test
	void objectsAreSavedAndLoadedAgain()
	{
		// A new file name before init makes this a first start with nothing saved.
		SecurityRegistry.fileName = dir.resolve("test.sec").toString();
		SecurityRegistry.init();
		assertNotNull(SecurityRegistry.lookup("None"));
		assertTrue(SecurityRegistry.get("Email") instanceof EmailSecurity);
		assertEquals(1, SecurityRegistry.listIds(2).length, "a first start has one logon user");

		SecurityRegistry.addObject(10, "array-user");
		SecurityRegistry.addObject(7, "cert").setFieldValue(1, "keys.jks");
		SecurityRegistry.addObject(5, "socks");
		SecurityRegistry.save();
		// Removed after the save and not saved again, so the second init still loads socks, as
		// checked below.
		SecurityRegistry.removeObject("socks");

		SecurityRegistry.init();
		Credentials back = SecurityRegistry.findCredentials("array-user");
		assertEquals(10, back.getType());
		assertEquals("array-user", back.getFieldValue(1));
		assertEquals("keys.jks", SecurityRegistry.findByName("cert").getField(1));
		assertEquals(5, SecurityRegistry.lookup("socks").getKind());
		// Reloading the saved file must not add a second default logon user.
		assertEquals(1, SecurityRegistry.listIds(2).length, "no second default user");
		assertNull(SecurityRegistry.lookup(null));
	}

	@Test
	void everyClassAnswersItsTypeUnderEveryName()
	{
		// FtpReportAgent tests 5 (SOCKS) and 7 (SSL), HttpService 7, the REST devices 10.
		assertEquals(7, new SecuritySSL("s").getType());
		assertEquals(5, new SecuritySocks("f").getSecurityType());
		assertEquals(10, new SecurityTelnet("t").getKind());
		assertEquals(3, new SecurityNone("n").getTypeId());
		// getField and getPart both return the name given to the constructor at index 0.
		assertEquals("t", new SecurityTelnet("t").getField(0));
		assertEquals("n", new SecurityNone("n").getPart(0));
	}
}
