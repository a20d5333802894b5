// Stand-in for the outside component library's JSONElementList: the children Json lists.
package ipworks;

public class JSONElementList extends java.util.ArrayList<JSONElement> {
  public JSONElement item(int index) { return get(index); }
}
