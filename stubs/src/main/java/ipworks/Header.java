// Stand-in for the outside component library's Header: one HTTP header (field and value).
package ipworks;

public class Header {
  private final String field, value;

  public Header(String field, String value) { this.field = field; this.value = value; }
  public String getField() { return field; }
  public String getValue() { return value; }
}
