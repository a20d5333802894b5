/*
 * Parses JSON text with a Jackson streaming parser into a tree of JsonElement nodes, then answers
 * queries about one selected node. Object members become child nodes, while arrays are skipped and
 * kept only as raw text. parse selects the root, hasXPath or setXPath move the selection, and the
 * getters read the selected node.
 */
package CyraNor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonToken;
import java.util.Vector;

// JSON reader component (jackson-core) that builds a document whose root is named "json"; an XPath like
// /json/name selects an element, whose value, type and children can then be read.
class JsonParser {
   private JsonElement root;
   private JsonElement current;
   private boolean buildDom = true;

   // listener and owner are the component's event sink and host; this one raises no events
   JsonParser(Object listener, Object owner) {
   }

   // mode 1: JSON; the text is always validated
   void setMode(int mode) {
      // Only mode 1 is accepted; any other value throws.
      if (mode != 1) {
         throw new SnmpException("Unsupported JSON mode " + mode + ".");
      }
   }

   void setValidate(boolean validate) {
      if (!validate) {
         throw new SnmpException("JSON is always validated.");
      }
   }

   // without the DOM a parse only checks the text
   void setBuildDom(boolean buildDom) {
      this.buildDom = buildDom;
   }

   void parse(String text) {
      try (com.fasterxml.jackson.core.JsonParser p = new JsonFactory().createParser(text)) {
         // An empty or whitespace-only text gives no first token and is rejected.
         if (p.nextToken() == null) {
            throw new SnmpException(271, "Invalid JSON: no content.");
         }
         JsonElement tree = read(p, "json", text);
         // Only one top-level value is allowed, so a second value after it is an error.
         if (p.nextToken() != null) {
            throw new SnmpException(271, "Invalid JSON: unexpected content after the value.");
         }
         // With buildDom off, the tree is still built, which checks the text, but then discarded.
         // Root and current become null, so no path matches afterwards.
         this.root = this.buildDom ? tree : null;
         this.current = this.root;
      } catch (java.io.IOException e) {
         throw new SnmpException(e, 271, "Invalid JSON: " + SnmpException.messageOf(e));
      }
   }

   private JsonElement read(com.fasterxml.jackson.core.JsonParser p, String name, String text) throws java.io.IOException {
      JsonToken t = p.currentToken();
      // Records the token's start offset in the text, used later to cut out the raw JSON of an
      // object or array.
      int start = (int)p.currentTokenLocation().getCharOffset();
      // A token that matches none of the earlier tests, which here can only be START_ARRAY,
      // becomes type 6.
      int type = t == JsonToken.START_OBJECT ? 1 : t == JsonToken.VALUE_STRING ? 2 : t.isNumeric() ? 3
            : t.isBoolean() ? 4 : t == JsonToken.VALUE_NULL ? 5 : 6;
      JsonElement e = new JsonElement(name, type);
      if (type == 1) {
         // Each member is a FIELD_NAME followed by its value. The loop stops at END_OBJECT with
         // the parser on that token.
         while (p.nextToken() == JsonToken.FIELD_NAME) {
            String child = p.currentName();
            // Moves onto the member's value, since read expects the current token to be the
            // value's first token.
            p.nextToken();
            e.children.add(read(p, child, text));
         }
      } else if (type == 6) {
         // Nested arrays are passed over without being read, so an array node never has children.
         p.skipChildren();
      }
      // For objects and arrays, value is the text from the start offset up to the parser's
      // location after the closing token, so {"a":1} keeps its raw text. Strings take the
      // unescaped text without quotes.
      e.value = type == 2 ? p.getText()
            : type == 1 || type == 6 ? text.substring(start, (int)p.currentLocation().getCharOffset()) : p.getText();
      return e;
   }

   private JsonElement find(String path) {
      // Empty parts from leading or doubled slashes are skipped, and the first real part must be
      // json. Each later part takes the first child of that name, so a duplicated member name
      // reaches only its first occurrence.
      String[] parts = path.split("/");
      JsonElement e = null;
      for (String part : parts) {
         if (part.isEmpty()) {
            continue;
         }
         if (e == null) {
            e = part.equals("json") ? this.root : null;
         } else {
            JsonElement next = null;
            for (Object c : e.children) {
               if (((JsonElement)c).name.equals(part)) {
                  next = (JsonElement)c;
                  break;
               }
            }
            e = next;
         }
         if (e == null) {
            return null;
         }
      }
      return e;
   }

   boolean hasXPath(String path) {
      // A failed lookup leaves the current node as it was.
      JsonElement e = this.root == null ? null : find(path);
      if (e != null) {
         this.current = e;
      }
      return e != null;
   }

   void setXPath(String path) {
      if (!hasXPath(path)) {
         throw new SnmpException(271, "No JSON element at " + path + ".");
      }
   }

   String getValue() {
      // Before a successful parse, or after one with buildDom off, current is null and these
      // getters throw NullPointerException.
      return this.current.value;
   }

   int getValueType() {
      return this.current.type;
   }

   Vector getChildren() {
      return this.current.children;
   }
}
