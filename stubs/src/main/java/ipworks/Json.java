// Stand-in for the outside component library's Json parser: parse() hands the text on to
// jackson-core's streaming parser and keeps the document as a tree, firing startElement,
// characters and endElement as it goes. The tree is walked by XPath: "/json" is the document
// root, "name" a member of the current object, "[n]" the n-th child (from 1), ".." the parent.
// getXChildren lists the children of the current element: array items have an empty name, and
// a container's XText is empty while a value's is its JSON text (strings quoted and escaped).
package ipworks;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * Unlike the IPWorks Json component, which reports whitespace between tokens through the
 * ignorableWhitespace event, this stub never fires that event, so listeners only see startElement,
 * characters, endElement, JSON and error.
 */
public class Json extends Component {
  private static final JsonFactory FACTORY = new JsonFactory();
  private final List<JsonEventListener> listeners = new ArrayList<>();
  private String input;
  private JSONElement root, current;

  public void addJsonEventListener(JsonEventListener l) throws TooManyListenersException { listeners.add(l); }

  public void setInputData(String text) throws IPWorksException { input = text; }

  public void setInputFile(String path) throws IPWorksException {
    try {
      input = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw IPWorksException.of(e);
    }
  }

  public void reset() throws IPWorksException {
    input = null;
    root = current = null;
  }

  public void parse() throws IPWorksException {
    checkLicense();
    if (input == null) throw new IPWorksException("No input data.");
    try (JsonParser p = FACTORY.createParser(input)) {
      JsonToken t = p.nextToken();
      if (t == null) throw new IPWorksException("Empty JSON document.");
      root = current = read(p, t, "json", null);
      if (p.nextToken() != null) throw new IPWorksException("Unexpected data after the JSON document.");
      JsonJSONEvent done = new JsonJSONEvent(this);
      done.text = input;
      for (JsonEventListener l : listeners) l.JSON(done);
    } catch (IOException e) {
      JsonErrorEvent err = new JsonErrorEvent(this);
      err.description = e.getMessage();
      for (JsonEventListener l : listeners) l.error(err);
      throw IPWorksException.of(e);
    }
  }

  private JSONElement read(JsonParser p, JsonToken t, String name, JSONElement parent) throws IOException {
    JsonStartElementEvent start = new JsonStartElementEvent(this);
    start.element = name;
    for (JsonEventListener l : listeners) l.startElement(start);
    String text = "";
    List<JSONElement> children = new ArrayList<>();
    JSONElement e = new JSONElement(name, parent, children);
    if (t == JsonToken.START_OBJECT) {
      while ((t = p.nextToken()) == JsonToken.FIELD_NAME) {
        String key = p.currentName();
        children.add(read(p, p.nextToken(), key, e));
      }
    } else if (t == JsonToken.START_ARRAY) {
      while ((t = p.nextToken()) != JsonToken.END_ARRAY) children.add(read(p, t, "", e));
    } else {
      text = t == JsonToken.VALUE_STRING
          ? "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(p.getText())) + "\"" : p.getText();
      JsonCharactersEvent chars = new JsonCharactersEvent(this);
      chars.text = text.getBytes(StandardCharsets.UTF_8);
      for (JsonEventListener l : listeners) l.characters(chars);
    }
    e.setXText(text);
    JsonEndElementEvent end = new JsonEndElementEvent(this);
    end.element = name;
    for (JsonEventListener l : listeners) l.endElement(end);
    return e;
  }

  public void setXPath(String path) throws IPWorksException {
    if (root == null) throw new IPWorksException("No document parsed.");
    JSONElement at = path.startsWith("/") ? root : current;
    for (String step : path.split("/")) {
      if (step.isEmpty() || (at == root && step.equals("json") && path.startsWith("/"))) continue;
      at = step(at, step);
      if (at == null) throw new IPWorksException("XPath not found: " + path);
    }
    current = at;
  }

  private static JSONElement step(JSONElement at, String step) {
    if (step.equals("..")) return at.parent();
    if (step.equals(".")) return at;
    if (step.startsWith("[") && step.endsWith("]")) {
      int n = Integer.parseInt(step.substring(1, step.length() - 1));
      return n >= 1 && n <= at.children().size() ? at.children().get(n - 1) : null;
    }
    for (JSONElement c : at.children()) if (c.getName().equals(step)) return c;
    return null;
  }

  public JSONElementList getXChildren() throws IPWorksException {
    if (current == null) throw new IPWorksException("No document parsed.");
    JSONElementList list = new JSONElementList();
    list.addAll(current.children());
    return list;
  }
}
