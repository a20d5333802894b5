// Stand-in for the outside component library's JSONElement: one element of the tree Json
// parsed, with its name (empty for an array item) and XText (JSON text of a value, empty for a
// container).
package ipworks;

import java.util.List;

public class JSONElement {
  private final String name;
  private final JSONElement parent;
  private final List<JSONElement> children;
  private String xText = "";

  JSONElement(String name, JSONElement parent, List<JSONElement> children) {
    this.name = name;
    this.parent = parent;
    this.children = children;
  }

  public String getName() { return name; }
  public String getXText() { return xText; }
  void setXText(String text) { xText = text; }
  JSONElement parent() { return parent; }
  List<JSONElement> children() { return children; }
}
