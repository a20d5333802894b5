package CyraNor;

import java.util.Vector;

// Node of a parsed JSON document. type: 1 object, 2 string, 3 number, 4 boolean, 5 null, 6 array.
// value is the text of a string or the JSON text of any other value.
class JsonElement {
   final String name;
   final int type;
   String value;
   final Vector children = new Vector();

   JsonElement(String name, int type) {
      this.name = name;
      this.type = type;
   }

   String getName() {
      return this.name;
   }
}
