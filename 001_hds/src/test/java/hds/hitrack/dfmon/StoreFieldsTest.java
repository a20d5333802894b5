/*
 * Tests the data store field types one rule at a time. The rules covered are: a whole record
 * written to a RandomAccessFile and read back into fresh fields, text that is not a valid value,
 * status fields and alarm suppression, byte export by signature and layout, the folding of id
 * runs, and applying a settings form. The record is built twice through record(), so the copy that
 * is read back shares no state with the copy that was written.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules by which data store fields parse, store and report their values. */
class StoreFieldsTest
{
	@TempDir
	Path dir;

	/**
	 * The null at index 10 checks that writeFields, readFields and the loops all skip an empty
	 * slot; the expected record length below gives the StringField of width 5 ten bytes and the
	 * PasswordField of width 10 twenty.
	 */
	private static FieldSet[] record()
	{
		return new FieldSet[] { new StringField("Name", 5), new TextField("Location", 8, 1), new IntField("Status"),
				new ShortField("Count"), new AddressField("IP1 Address"), new DateField("Create Date", 0L),
				new EnumField("Power", new String[] { "Off", "On" }), new IndexField("Index", 3, -1),
				new IdField("Unit ID.", 4), new PasswordField("Password", 10), null,
				new CodeField("Rate", new String[] { "Low", "High" }, new int[] { 10, 30 }) };
	}

	@Test
	void recordFieldsReadBackAsWritten() throws Exception
	{
		FieldSet[] fields = record();
		// Inputs chosen to hit one rule each: "Array-7" is longer than the 5-character name, "Rack
		// 1 ÿ" fills all 8 text bytes and includes a character above 0x7F, 70000 does not fit the
		// short, "on" and "high" differ in case from the listed names, and the id is written in
		// lowercase.
		String[] text = { "Array-7", "Rack 1 ÿ", "4101", "70000", "x00001A2B", "1234567", "on", "12", "10:00:AB:cd",
				"pa ss", null, "high" };
		for (int i = 0; i < fields.length; i++)
			if (fields[i] != null)
				fields[i].setValue(text[i]);
		try (RandomAccessFile f = new RandomAccessFile(dir.resolve("rec").toFile(), "rw"))
		{
			FieldSet.writeFields(fields, f);
			// Eleven fields, summing to 76 bytes.
			assertEquals(10 + 8 + 4 + 2 + 8 + 8 + 4 + 4 + 4 + 20 + 4, f.length());
			FieldSet[] back = record();
			f.seek(0);
			FieldSet.readFields(back, f);
			// Expected readbacks: the name is cut to "Array"; the short keeps the low 16 bits,
			// 70000 − 65536 = 4464; the index of width 3 is padded to " 12"; the id comes back in
			// uppercase.
			String[] shown = { "Array", "Rack 1 ÿ", "4101", "4464", "x00001A2B", "", "On", " 12", "10:00:AB:CD", "pa ss",
					null, "High" };
			for (int i = 0; i < back.length; i++)
				if (back[i] != null && i != 5)
					assertEquals(shown[i], back[i].toString(), fields[i].getName());
			assertEquals(1234567L, back[5].getValue());
			// "x00001A2B" is read as hex: 0x1A2B.
			assertEquals(0x1A2BL, back[4].getValue());
			// "high" matches "High", the second name, so the field stores that entry's code, 30,
			// rather than its position.
			assertEquals(30L, back[11].getValue());
			assertTrue(((PasswordField) back[9]).verifyPassword("pa ss"));
		}
	}

	@Test
	void textThatIsNoValueKeepsOrClearsAsTheFieldDefines()
	{
		// Text that does not parse leaves the value at the default of -1, while "0x1F" parses as
		// hex to 31.
		IntField port = new IntField("Proxy Port", -1);
		port.setValue("abc");
		assertEquals(-1, port.getValue());
		port.setValue("0x1F");
		assertEquals(31, port.getValue());

		// Starts unset and prints as empty; resetIndex returns it to that unset state.
		IndexField index = new IndexField("Index", 2, 999);
		assertFalse(index.isSet());
		assertEquals("", index.toString());
		index.setValue(5);
		assertTrue(index.isSet());
		index.resetIndex();
		assertFalse(index.isSet());

		// "socks4" matches "SOCKS4" regardless of case, giving index 2; 7 is beyond the list and
		// prints as "Unknown (7)".
		EnumField e = new EnumField("Type", new String[] { null, "Tunnel", "SOCKS4" });
		e.setValue("socks4");
		assertEquals(2, e.getValue());
		e.setValue(7);
		assertEquals("Unknown (7)", e.toString());

		// The Date(0) default prints as "Never"; a date parsed with the field's pattern prints
		// back in that pattern under style 2.
		DateField d = new DateField("Last", new Date(0), "yyyy-MM-dd");
		assertEquals("Never", d.toString());
		d.setValue("2024-02-03");
		d.setStyle(2);
		assertEquals("2024-02-03", d.toString());
	}

	@Test
	void statusFieldsReportErrorsUntilSuppressed()
	{
		// Each name has a status: "OK" 1, "Failed" 3, and only the failing value puts a summary in
		// place.
		EnumField sensor = new EnumField("Sensor Status", new String[] { "OK", "Failed" }, new int[] { 1, 3 });
		assertFalse(sensor.getSummary().present);
		sensor.setValue("Failed");
		assertTrue(sensor.isError());
		assertTrue(sensor.getSummary().present);
		assertEquals("Sensor Status: Failed", sensor.getSummary().getText());
		sensor.suppressAlarm();
		// After suppressAlarm the worst status reads 2 for the same failure; clearing it (0) and
		// failing again (1) brings back 3.
		assertEquals(2, sensor.getWorstStatus());
		sensor.setValue(0);
		sensor.setValue(1);
		assertEquals(3, sensor.getWorstStatus());

		// Value 6 is looked up among the codes {-1, 6}, so it selects the second name and that
		// entry's status, 3.
		CodeField rate = new CodeField("Protection", new String[] { "Waiting", "Unrecoverable" }, new int[] { 4, 3 },
				new int[] { -1, 6 });
		rate.setValue(6);
		assertEquals("Unrecoverable", rate.toString());
		assertEquals(3, rate.getStatus());
	}

	@Test
	void reportBytesFollowSignatureAndLayout()
	{
		FieldSet[] fields = { new ShortField("A"), new IntField("B"), new StringField("C", 2, 1) };
		fields[0].setValue(258);
		fields[1].setValue(-2);
		fields[2].setValue("Hi");
		// The signature bytes come first, then the fields in layout order: "Hi" from field 2, then
		// the int -2 from field 1 as big-endian FF FF FF FE.
		assertArrayEquals(new byte[] { 'S', 'G', 'H', 'i', -1, -1, -1, -2 },
				FieldSet.toBytes("SG", fields, new short[] { 2, 1 }));
		// With an empty signature, only field 0 is written: the short 258 = 0x0102 gives bytes 1,
		// 2.
		assertArrayEquals(new byte[] { 1, 2 }, FieldSet.toBytes("", fields, new int[] { 0 }));
	}

	@Test
	void idRangesFoldAsTheResourceGroupWalkReadsThem()
	{
		IdRange range = new IdRange(0);
		StringBuilder runs = new StringBuilder();
		// When extend rejects an id that does not follow the run, first() and last() still
		// describe the closed run, and the rejected id starts the next one: 1,2,3 | 7,8 | 10.
		for (int id : new int[] { 1, 2, 3, 7, 8, 10 })
			if (!range.extend(id))
				runs.append(range.first()).append('-').append(range.last()).append(' ');
		runs.append(range.first()).append('-').append(range.last());
		assertEquals("1-3 7-8 10-10", runs.toString());
	}

	@Test
	void settingsFormChangesOnlyWhatWasEntered()
	{
		Map<String, String> form = new HashMap<>();
		// Every CgiRequest method on this proxy returns form.get(first argument), so the form map
		// answers all lookups by name; the key "Proxy_Type" shows the field name with its space
		// written as an underscore.
		CgiRequest request = (CgiRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CgiRequest.class }, (p, m, a) -> form.get(a[0]));
		EnumField type = new EnumField("Proxy Type", new String[] { null, "Tunnel", "SOCKS5" });
		PasswordField password = new PasswordField("Password", 40);
		password.setValue("old");
		password.setHidden(true);
		form.put("Proxy_Type", "SOCKS5");
		form.put("Password", "new");
		assertTrue(type.matches(request));
		assertEquals(2, type.getValue());
		// A new password without a matching "Password_2" confirmation is not applied; once the
		// confirmation matches, it is applied, and an empty entry leaves the stored password
		// unchanged.
		assertFalse(password.apply(request));
		form.put("Password_2", "new");
		assertTrue(password.apply(request));
		assertTrue(password.verifyPassword("new"));
		form.put("Password", "");
		assertFalse(password.apply(request));
		// A hidden password field's HTML row does not show its value.
		assertFalse(password.htmlRow().contains("new"));
	}
}
