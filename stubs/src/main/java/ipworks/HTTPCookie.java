// Stand-in for the outside component library's HTTPCookie: a cookie Http sends, set by the
// caller or by the server's Set-Cookie.
package ipworks;

public class HTTPCookie {
  private final String name, value;

  public HTTPCookie(String name, String value) { this.name = name; this.value = value; }
  public String getName() { return name; }
  public String getValue() { return value; }
}
