/*
 * names() and property() find a record's properties by name, with nested path segments joined by
 * "/". The schema test parses CSDL with ComponentReader and builds an entity type and an
 * association from the reader's current XPath. The JSON test checks inferred and annotated types,
 * the metadata fields, and a payload rebuilt after a change. The ATOM test parses an entry, edits
 * its author, and checks that toAtomXml output parses back to the same content.
 */
package LanneDor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

// OData schema records read from CSDL, and entry records read from JSON and ATOM and written back.
class ODataRecordsTest {
   private static List<String> names(Vector properties) {
      List<String> names = new ArrayList<>();
      for (Object property : properties) {
         // getProperties returns an untyped Vector, so each element is cast.
         names.add(((DeviceDfRecord) property).getName());
      }
      return names;
   }

   private static DeviceDfRecord property(DataStoreRecord record, String name) {
      for (Object property : record.getProperties()) {
         if (((DeviceDfRecord) property).getName().equals(name)) {
            return (DeviceDfRecord) property;
         }
      }
      // Returns null when no property has the name.
      return null;
   }

   @Test
   void schemaEntityTypeAndAssociationAreRead() {
      ComponentReader reader = new ComponentReader("<edmx:Edmx xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
            + "<Schema xmlns=\"http://docs.oasis-open.org/odata/ns/edm\" Namespace=\"NS\">"
            + "<EntityType Name=\"Order\"><Documentation><Summary>An order</Summary></Documentation>"
            + "<Key><PropertyRef Name=\"Id\"/><PropertyRef Name=\"Line\"/></Key>"
            + "<Property Name=\"Id\" Type=\"Edm.Int32\"/><Property Name=\"Line\" Type=\"Edm.Int32\"/><Property Name=\"Note\"/>"
            + "<NavigationProperty Name=\"Customer\"/></EntityType>"
            + "<Association Name=\"OrderCustomer\"><End Role=\"Order\" Type=\"NS.Order\" Multiplicity=\"*\"/>"
            + "<End Role=\"Customer\" Type=\"NS.Customer\" Multiplicity=\"1\"><OnDelete Action=\"Cascade\"/></End></Association>"
            + "</Schema></edmx:DataServices></edmx:Edmx>");
      // The constructor reads from wherever the reader points, so the XPath is set to the first
      // EntityType first.
      reader.setXPath("/Edmx/DataServices/Schema/EntityType[1]");
      Hm900DeviceRecord order = new Hm900DeviceRecord("NS", reader, 1);
      assertEquals("Order", order.getName());
      assertEquals("An order", order.getSummary());
      // Key names follow the PropertyRef order.
      assertArrayEquals(new String[] { "Id", "Line" }, order.getKeyNames());
      // Note counts as a property despite having no Type. The NavigationProperty is kept in its
      // own list.
      assertEquals(3, order.getProperties().size());
      assertEquals(1, order.getNavigationProperties().size());
      // Construction leaves the reader's XPath where it was, so the next setXPath starts from a
      // known state.
      assertEquals("/Edmx/DataServices/Schema/EntityType[1]", reader.getXPath());

      reader.setXPath("/Edmx/DataServices/Schema/Association");
      DeviceKind association = new DeviceKind("NS", reader);
      // The lowercase role still finds the "Customer" end, so role matching ignores case.
      Hm850DeviceRecord customer = association.endFor("customer");
      assertEquals("Customer", customer.getType());
      // Multiplicity "1" reads as 1, "*" as 2 (checked below), and OnDelete Cascade as 1.
      assertEquals(1, customer.getMultiplicity());
      assertEquals(1, customer.getOnDelete());
      assertEquals(2, association.endFor("Order").getMultiplicity());
      assertNull(association.endFor("Other"));
   }

   @Test
   void jsonEntryGivesTypedPropertiesLinksAndPayload() {
      JsonNode node = JsonNode.parse("{\"@odata.editLink\":\"Orders(1)\",\"@odata.etag\":\"W/\\\"1\\\"\",\"Id\":1,"
            + "\"Price@odata.type\":\"#Edm.Decimal\",\"Price\":9.5,\"Paid\":true,\"Note\":null,"
            + "\"Address\":{\"City\":\"Oslo\"},\"Tags\":[\"a\",\"b\"]}");
      DataStoreRecord record = new DataStoreRecord(node, 4, "Orders", "http://h/svc/",
            DataStoreRecord.metadataMode("application/json;odata.metadata=minimal"), "http://h/svc/$metadata#Orders", null);
      // @odata annotations are not properties. The nested object flattens to Address/City, array
      // items are named [1] and [2] counting from 1, and the JSON order is kept.
      assertEquals(List.of("Id", "Price", "Paid", "Note", "Address/City", "Tags/[1]", "Tags/[2]"), names(record.getProperties()));
      // Id has no annotation, so its type comes from the integer literal. Price takes its type
      // from the annotation, with "#" dropped.
      assertEquals("Edm.Int32", property(record, "Id").getType());
      assertEquals("Edm.Decimal", property(record, "Price").getType());
      assertEquals(4, property(record, "Paid").getKind());
      assertTrue(property(record, "Note").isNull());
      assertEquals("http://h/svc/Orders(4)", record.getId());
      assertEquals("Orders(1)", record.getEditLink());
      // The JSON escapes around the quotes are decoded.
      assertEquals("W/\"1\"", record.getEtag());

      // A path not yet present adds a member under the existing Address object.
      record.setPropertyValue("Address/Zip", "0150");
      JsonNode payload = JsonNode.parse(new String(record.buildPayload(), StandardCharsets.UTF_8));
      assertEquals("0150", payload.getMember("Address").getMember("Zip").getValue());
      assertEquals("b", payload.getMember("Tags").getFirstChild().getNextSibling().getValue());
      // The payload keeps Paid as a boolean and Id as a number rather than as strings.
      assertEquals(4, payload.getMember("Paid").getType());
      assertEquals(3, payload.getMember("Id").getType());
   }

   @Test
   void atomEntryIsReadAndWrittenBack() {
      String atom = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
            + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
            + "<id>http://h/svc/Orders(1)</id><title type=\"text\">Order 1</title><author><name>Ann</name></author>"
            + "<link rel=\"edit\" href=\"Orders(1)\" m:etag=\"W/&quot;3&quot;\"/>"
            + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/Customer\" title=\"Customer\" href=\"Orders(1)/Customer\"/>"
            + "<category term=\"#NS.Order\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>"
            + "<content type=\"application/xml\"><m:properties><d:Id m:type=\"Edm.Int32\">1</d:Id><d:Note m:null=\"true\"/>"
            + "<d:Address><d:City>Oslo &amp; more</d:City></d:Address></m:properties></content></entry>";
      // Here the base URL has no trailing slash.
      DataStoreRecord record = new DataStoreRecord(XmlElement.parse(atom), null, 3, "Orders", "http://h/svc");
      // The &quot; entities in m:etag are decoded.
      assertEquals("W/\"3\"", record.getEtag());
      assertEquals("Orders(1)", record.getEditLink());
      // Only the related link counts; the edit link is held separately.
      assertEquals(1, record.getLinks().size());
      assertEquals("Edm.Int32", property(record, "Id").getType());
      assertTrue(property(record, "Note").isNull());
      // The path is the base URL plus the element path under content/properties, with the d:
      // prefixes dropped.
      assertEquals("http://h/svc/content/properties/Address/City", property(record, "Address/City").getPath());
      record.setAuthor(0, "Bob <bob@example.com>");
      // Author index 0 holds the full text and index 1 only the name before the address.
      assertEquals("Bob", record.getAuthor(1));

      String xml = new String(record.toAtomXml(null, true, 1), StandardCharsets.UTF_8);
      DataStoreRecord back = new DataStoreRecord(XmlElement.parse(xml), null, 3, "Orders", "http://h/svc");
      assertEquals("Order 1", back.getTitle());
      assertEquals("NS.Order", back.getTypeName());
      assertEquals("Bob <bob@example.com>", back.getAuthor(0));
      // After the round trip the properties come back in a different order from the source, with
      // Address/City first.
      assertEquals(List.of("Address/City", "Id", "Note"), names(back.getProperties()));
      // &amp; is decoded on reading, escaped again on writing, and decoded once more.
      assertEquals("Oslo & more", property(back, "Address/City").getValue());
      assertTrue(property(back, "Note").isNull());
      assertEquals(1, back.getLinks().size());
   }
}
