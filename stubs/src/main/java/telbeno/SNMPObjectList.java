package telbeno;

import java.util.ArrayList;

// Stand-in for the component library's SNMPObjectList: the ordered variable bindings of a request
// or an answer.
public class SNMPObjectList extends ArrayList<SNMPObject> {
  public SNMPObject item(int index) {
    return get(index);
  }
}
