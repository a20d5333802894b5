/*
 * Checks the text helpers that other jobs build on. XmlParser and XmlNode parse, search, rename by
 * template and write back; CsvFile and CsvWriter handle quoting, appending and line breaks inside
 * fields; HtmlBlock builds JSON; FileCharFilter fills a page template. Each test uses only strings
 * and files in the temp directory.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XML, JSON, CSV and page-template rules that the agent's jobs rest on. */
class TextFormatsTest
{
	@TempDir
	Path dir;

	@Test
	void soapAnswerParsesWithoutPrefixesAndWritesBackTheSame()
	{
		// Parsing drops the namespace prefixes; entities are decoded and the surrounding spaces
		// are trimmed, so " a &amp; &lt;b&gt; " becomes "a & <b>".
		String answer = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"urn:s\"><s:Body><PollSitesResponse>"
				+ "<PollSitesResult><Requests Category=\"Dump\" ID=\"7\"> a &amp; &lt;b&gt; </Requests>"
				+ "</PollSitesResult></PollSitesResponse></s:Body></s:Envelope>";
		XmlNode root = new XmlParser(answer.getBytes()).getRoot();
		assertEquals("Envelope", root.name);
		XmlNode request = root.findChild("PollSitesResponse").getChild("PollSitesResult").getChildren("Requests")[0];
		assertEquals("Dump", request.getAttribute("Category"));
		assertEquals("a & <b>", request.text);
		// getChild looks only at direct children, while findChild found the same element under
		// Body.
		assertNull(root.getChild("PollSitesResponse"));
		// Writing, parsing again and writing a second time gives the same text.
		assertEquals(root.toString(), new XmlParser(root.toString()).getRoot().toString());

		// Mismatched closing tags leave the parser invalid, and parse() returns null.
		XmlParser broken = new XmlParser("<a><b></a>", true);
		assertFalse(broken.isValid());
		assertNull(broken.parse());
	}

	@Test
	void templateRenamesOnlyAlongItsPathAndRenamesAreWritten()
	{
		XmlNode template = new XmlParser("<Payload><telemetry rename=\"telemetries\"><Element rename=\"telemetry\"/>"
				+ "</telemetry></Payload>").getRoot();
		XmlNode tree = new XmlParser("<Payload><telemetry><Element/><Element/></telemetry><logs><Element/></logs>"
				+ "</Payload>").getRoot();
		// The template renames telemetry to telemetries and its Element children to telemetry;
		// logs has no entry in the template, so its Element keeps its name. A tree whose root is
		// not Payload is rejected with false.
		assertEquals(true, XmlNode.applyTemplate(template, tree));
		assertEquals(2, tree.child("telemetries").childrenNamed("telemetry").length);
		assertEquals(1, tree.child("logs").getChildren("Element").length);
		assertFalse(XmlNode.applyTemplate(template, new XmlNode("Report")));

		XmlNode ipmi = tree.child("logs");
		ipmi.tagName = "ipmiList";
		ipmi.value = "x";
		// A node's value is written before its children.
		assertEquals("<ipmiList>x<Element/></ipmiList>", ipmi.toString());
	}

	@Test
	void csvFieldsWithCommasAndQuotesReadBackUnchanged() throws Exception
	{
		String file = dir.resolve("history.csv").toString();
		String[] row = {"a,b", "say \"hi\"", "", "plain"};
		CsvFile out = new CsvFile(file);
		out.writeRow(row);
		out.close();
		CsvWriter add = new CsvWriter(file);
		add.setAppend(true);
		add.writeRow(new String[]{"next"});
		add.close();
		// The comma field is quoted, embedded quotes are doubled, and the empty field is written
		// as nothing between two commas; the appended row lands on a second line and does not
		// overwrite the first.
		assertEquals("\"a,b\",\"say \"\"hi\"\"\",,plain", Files.readAllLines(dir.resolve("history.csv")).get(0));
		CsvFile in = new CsvFile(file);
		assertArrayEquals(row, in.readRow());
		assertArrayEquals(new String[]{"next"}, in.nextRow());
		// readRow and nextRow both advance one row, and readRow returns null once the file is
		// exhausted.
		assertNull(in.readRow());
		in.close();

		String notes = dir.resolve("notes.csv").toString(); // a quoted line break stays in its field
		CsvFile two = new CsvFile(notes);
		two.writeRow(new String[]{"two\nlines", "b"});
		two.writeRow(new String[]{"next"});
		two.close();
		two = new CsvFile(notes);
		assertArrayEquals(new String[]{"two\nlines", "b"}, two.readRow());
		assertArrayEquals(new String[]{"next"}, two.readRow());
		two.close();
	}

	@Test
	void jsonBlocksNestArraysAndEscapeText()
	{
		// Quotes and the newline in the text are escaped as \" and \n.
		assertEquals("{\"error\":{\"text\":\"bad \\\"ref\\\"\\n\"}}",
				new HtmlBlock("error").add("text", "bad \"ref\"\n").toString());
		// Mode 1 makes a block's content a JSON array; array elements, and fields inside an
		// object, are separated by ",\n".
		HtmlBlock list = new HtmlBlock("ConfigBase").setMode(1);
		HtmlBlock item = new HtmlBlock();
		item.add(new HtmlBlock("SiteId").add("value", 5).add("on", true));
		list.add(item);
		HtmlBlock nic = new HtmlBlock("eth0").setMode(1);
		// A null name adds a bare value to the array.
		nic.add(null, "10.0.0.1");
		list.add(nic.setLevel(4));
		assertEquals("{\"ConfigBase\":[{\"SiteId\":{\"value\":5,\n\"on\":true}},\n{\"eth0\":[\"10.0.0.1\"]}]}",
				list.toString());
	}

	@Test
	void pageTemplateFillsArgumentsAndEscapedParameters() throws Exception
	{
		File page = dir.resolve("configDta.jlml").toFile();
		Files.write(page.toPath(), "<b>${1}</b> ${NAME} $5 ${none}.".getBytes());
		Hashtable parameters = new Hashtable();
		parameters.put("NAME", "<x>");
		StringBuilder sent = new StringBuilder();
		new FileCharFilter(page, sent::append, new String[]{null, "2 Backup"}, parameters).filterFile();
		// ${1} takes argument 1 (argument 0 is null); ${NAME} is filled from the parameters with <
		// and > written as numeric entities; $5 without braces stays as it is; the unknown ${none}
		// becomes empty.
		assertEquals("<b>2 Backup</b> &#60;x&#62; $5 .", sent.toString());
	}
}
