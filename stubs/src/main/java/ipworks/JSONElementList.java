package ipworks;

// Stand-in for the outside component library's JSONElementList: the children Json lists.
public class JSONElementList extends java.util.ArrayList<JSONElement> {
  public JSONElement item(int index) { return get(index); }
}
