/*
 * Builds a tree of JsonNode objects from JSON text by pulling jackson-core tokens: parse fetches
 * the first token and read recurses, each container looping to its end token and attaching
 * children through addChild. addChild also sets the parent link that getNextSibling walks. Scalars
 * keep their raw token text as value, so numbers and booleans stay strings.
 */
package LanneDor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import java.util.Vector;

/**
 * A member of a parsed JSON document: its name ("" inside arrays), value text and children. Types:
 * 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null (its value reads "null"). Parsing is
 * handed on to jackson-core.
 */
class JsonNode {
    private String name = "";
    private String value = "";
    private int type = 2;
    private JsonNode parent;
    private final Vector children = new Vector();

    JsonNode() {
    }

    /** Parses a JSON text and returns its top-level value as a node. */
    static JsonNode parse(String json) {
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            JsonNode root = new JsonNode();
            root.read(parser, parser.nextToken());
            return root;
        } catch (java.io.IOException e) {
            throw new CalendarException(1204, "Cannot parse the JSON text: " + e.getMessage());
        }
    }

    private void read(JsonParser parser, JsonToken token) throws java.io.IOException {
        switch (token) {
            case START_OBJECT:
            case START_ARRAY:
                type = token == JsonToken.START_OBJECT ? 0 : 1;
                // The loop stops at either end token. Inside an object each member comes as
                // FIELD_NAME followed by its value token, so the name is stored and the value
                // token fetched before recursing. A nested container consumes its own end token in
                // its recursive call, so this loop only sees its own.
                for (JsonToken t = parser.nextToken(); t != JsonToken.END_OBJECT && t != JsonToken.END_ARRAY; t = parser.nextToken()) {
                    JsonNode child = new JsonNode();
                    if (t == JsonToken.FIELD_NAME) {
                        child.name = parser.currentName();
                        t = parser.nextToken();
                    }
                    child.read(parser, t);
                    addChild(child);
                }
                break;
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                type = 3;
                value = parser.getText();
                break;
            case VALUE_TRUE:
            case VALUE_FALSE:
                type = 4;
                value = parser.getText();
                break;
            case VALUE_NULL:
                type = 5;
                value = "null";
                break;
            // Strings and any other token keep type 2, the initial type, with the token's text as
            // value.
            default:
                value = parser.getText();
        }
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    int getType() {
        return type;
    }

    int getChildCount() {
        return children.size();
    }

    void addChild(JsonNode child) {
        child.parent = this;
        children.add(child);
        // A child turns a scalar node (types 2 to 5) into an object: a string node given a child
        // becomes type 0. Arrays and objects keep their type.
        if (type > 1) {
            type = 0;
        }
    }

    JsonNode getFirstChild() {
        return children.isEmpty() ? null : (JsonNode) children.get(0);
    }

    JsonNode getNextSibling() {
        if (parent == null) {
            return null;
        }
        // indexOf compares with equals, which JsonNode does not override, so it matches by
        // identity; each call is linear in the number of siblings.
        int index = parent.children.indexOf(this) + 1;
        return index < parent.children.size() ? (JsonNode) parent.children.get(index) : null;
    }

    /** The first child of that name, or null. */
    JsonNode getChild(String name) {
        for (Object child : children) {
            if (((JsonNode) child).name.equals(name)) {
                return (JsonNode) child;
            }
        }
        return null;
    }

    JsonNode getMember(String name) {
        return getChild(name);
    }
}
