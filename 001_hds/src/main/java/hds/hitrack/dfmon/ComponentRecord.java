package hds.hitrack.dfmon;

import java.text.ParseException;
import java.util.Date;

/* This class holds the attributes of an xml element describing the
 * status of a hardware component.
 */
final class ComponentRecord {
  // constants
  private static int textIndex = 0;
  private static int sectionIndex = 1;
  private static int locationIndex = 2;
  private static int dateIndex = 3;
  private static int referenceCodeIndex = 4;
  private static int errorLevelIndex = 5;
  private static int extraIndex = 6;  // not a field name.
  private static final String[] FIELD_NAMES = {"Text","Section","Location","Date","ReferenceCode","ErrorLevel"};
  // instance variables
  private String[] fields;

  /** reads the field values from the tag's attributes with the builtin names
   */
  ComponentRecord(XmlNode tagRecord) {
    // There is one slot per name in FIELD_NAMES, so extraIndex lies outside the array.
    fields = new String[6];
    for (int i = 0; i < this.fields.length; ++i) {
      fields[i] = tagRecord.getAttribute(FIELD_NAMES[i]);
      }
    }
  
  /** parses the Date field, using the current time if it cannot be parsed.
   */
  private Date parseDate() {
    Date bogus;
    try {
      bogus = StringUtil.dateFormat.parse(fields[dateIndex]);
      }
    catch (ParseException pe) {
      // An unparsable Date yields the current time rather than failing.
      bogus = new Date();
      }
    return bogus;
    }
  final String getField(int whatField) {
    // An index outside 0..5 returns a message instead of throwing. For example, getField(6) gives
    // "Field[6] Not Defined".
    return (whatField >= 0 && whatField < fields.length)
      ? fields[whatField]
      : "Field[" + whatField + "] Not Defined";
    }
  final String toXml() {
    StringBuilder result;
    (result = new StringBuilder()).append("<Component");
    // The name is built as Section/Location (ReferenceCode), for example "A/B (C)". Values are
    // escaped for XML attributes, and a missing attribute appears as "null".
    result.append(" name=\"");
    result.append(escapeXml(fields[sectionIndex]));
    result.append('/');
    result.append(escapeXml(fields[locationIndex]));
    result.append(" (");
    result.append(escapeXml(fields[referenceCodeIndex]));
    result.append(")");
    result.append("\"");
    result.append(" status=\"");
    result.append(escapeXml(fields[textIndex]));
    result.append("\"");
    for (int i = 0; i < fields.length; ++i) {
      result.append(' ');
      result.append(FIELD_NAMES[i]);
      result.append("=\"");
      result.append(escapeXml(fields[i]));
      result.append('"');
      }
    result.append("/>\r\n");
    return result.toString();
    }
  private static String escapeXml(String value) {
    return value == null ? "null" : StringUtil.escapeXml(value);
    }
  }
