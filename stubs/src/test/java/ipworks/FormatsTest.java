package ipworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The format stand-ins: Json, Xml, Mime and ipworkszip.Zip. */
class FormatsTest {
  @TempDir
  Path dir;

  @Test
  void jsonTreeIsWalkedByXPath() throws Exception {
    Json json = new Json();
    json.setInputData("{\"name\":\"a\\\"b\",\"n\":12,\"list\":[{\"x\":true},null],\"empty\":{}}");
    json.parse();
    json.setXPath("/json");
    JSONElementList top = json.getXChildren();
    // The root object's four members come back in source order; a string's XText keeps its quotes
    // and escapes, and an array's XText is empty.
    assertEquals(4, top.size());
    assertEquals("name", top.item(0).getName());
    assertEquals("\"a\\\"b\"", top.item(0).getXText());
    assertEquals("12", top.item(1).getXText());
    assertEquals("", top.item(2).getXText());
    json.setXPath("list");
    assertEquals("", json.getXChildren().item(0).getName());
    assertEquals("null", json.getXChildren().item(1).getXText());
    json.setXPath("[1]");
    assertEquals("true", json.getXChildren().item(0).getXText());
    json.setXPath("..");
    json.setXPath("..");
    assertEquals(4, json.getXChildren().size());

    json.reset();
    json.setInputData("{\"broken\":");
    assertThrows(IPWorksException.class, json::parse);
  }

  @Test
  void xmlFiresElementsAttributesAndText() throws Exception {
    Path file = dir.resolve("history.xml");
    Files.writeString(file, "<HISTORY>\n  <ACTION date=\"d1\"><Status>OK</Status></ACTION>\n</HISTORY>\n");
    Xml xml = new Xml();
    List<String> events = new ArrayList<>();
    xml.addXmlEventListener(new XmlEventListener() {
      @Override public void PI(XmlPIEvent e) {}
      @Override public void XML(XmlXMLEvent e) {}
      @Override public void characters(XmlCharactersEvent e) { events.add("text " + new String(e.text, StandardCharsets.UTF_8)); }
      @Override public void comment(XmlCommentEvent e) {}
      @Override public void endElement(XmlEndElementEvent e) { events.add("end " + e.element); }
      @Override public void endPrefixMapping(XmlEndPrefixMappingEvent e) {}
      @Override public void error(XmlErrorEvent e) {}
      @Override public void evalEntity(XmlEvalEntityEvent e) {}
      @Override public void ignorableWhitespace(XmlIgnorableWhitespaceEvent e) { events.add("blank"); }
      @Override public void meta(XmlMetaEvent e) {}
      @Override public void specialSection(XmlSpecialSectionEvent e) {}
      @Override
      public void startElement(XmlStartElementEvent e) {
        StringBuilder sb = new StringBuilder("start " + e.element);
        for (int i = 0; i < xml.getXAttributes().size(); i++)
          sb.append(' ').append(xml.getXAttributes().item(i).getName()).append('=').append(xml.getXAttributes().item(i).getValue());
        events.add(sb.toString());
      }
      @Override public void startPrefixMapping(XmlStartPrefixMappingEvent e) {}
    });
    xml.setInputFile(file.toString());
    xml.parse();
    assertEquals(List.of("start HISTORY", "blank", "start ACTION date=d1", "start Status", "text OK", "end Status",
        "end ACTION", "blank", "end HISTORY"), events);
  }

  @Test
  void mimeWritesAMultipartBodyJakartaMailCanRead() throws Exception {
    Path upload = dir.resolve("fw.bin");
    Files.write(upload, new byte[] { 0, 1, 2, (byte) 0xff });
    Mime mime = new Mime();
    mime.resetData();
    mime.setContentType("multipart/form-data");
    mime.setBoundary("--------htm");
    MIMEPart name = new MIMEPart();
    name.setEncoding(3);
    name.setHeaders("Content-Disposition: form-data; name=\"function\"");
    name.setDecodedString("uploadfile");
    mime.getParts().add(name);
    MIMEPart data = new MIMEPart();
    data.setEncoding(3);
    data.setHeaders("Content-Disposition: form-data; name=\"upfile\"; filename=\"x.zip\"\r\nContent-Type: application/octet-stream");
    data.setPartInputStream(Files.newInputStream(upload));
    mime.getParts().add(data);
    Path out = dir.resolve("MIME.txt");
    mime.setMessage(out.toString());
    mime.encodeToFile();

    byte[] body = Files.readAllBytes(out);
    // Jakarta Mail splits the body on the boundary given here, so it must match the one passed to
    // setBoundary for both parts to be found.
    MimeMultipart parsed = new MimeMultipart(new ByteArrayDataSource(body, "multipart/form-data; boundary=--------htm"));
    assertEquals(2, parsed.getCount());
    assertEquals("uploadfile", new String(parsed.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(4, parsed.getBodyPart(1).getInputStream().readAllBytes().length);
  }

  @Test
  void zipDeleteRemovesTheNamedEntryOnly() throws Exception {
    Path archive = dir.resolve("logs.zip");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(archive.toFile()))) {
      for (String n : new String[] { "db/pgdump.sql", "smu.log" }) {
        z.putNextEntry(new ZipEntry(n));
        z.write(n.getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
      }
    }
    ipworkszip.Zip zip = new ipworkszip.Zip();
    zip.setArchiveFile(archive.toString());
    // Only the file name is given, yet the entry stored under db/ is removed; the second call,
    // with nothing left to match, must throw IOException.
    zip.delete("pgdump.sql");
    try (ZipFile z = new ZipFile(archive.toFile())) {
      assertEquals(1, z.size());
      assertEquals("smu.log", new String(z.getInputStream(z.getEntry("smu.log")).readAllBytes(), StandardCharsets.UTF_8));
    }
    assertThrows(java.io.IOException.class, () -> zip.delete("pgdump.sql"));
  }
}
