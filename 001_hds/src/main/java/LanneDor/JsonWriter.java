/*
 * Turns a flat list of path-named fields into nested JSON by keeping a stack of open container
 * names. For each field it closes the containers the new path no longer shares, opens the missing
 * ones, then writes the last part as the member name followed by the typed value. Output goes
 * through a jackson generator into a byte array.
 */
package LanneDor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Writes JsonFields as one JSON object, handed on to jackson-core. Path names nest again: fields
 * "Address/City" and "Address/Zip" give {"Address":{"City":..,"Zip":..}}, and a "[n]" part is an
 * array element. Fields that share a path must come next to each other, as collected.
 */
class JsonWriter {
    byte[] write(Vector fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator json = new JsonFactory().createGenerator(out)) {
            List<String> open = new ArrayList<>();
            json.writeStartObject();
            for (Object item : fields) {
                JsonField field = (JsonField) item;
                String[] parts = ByteUtils.split(field.name, "/");
                int shared = 0;
                // Counts the leading path parts shared with the open stack, leaving out the
                // field's own last part. With open [Address] and field "Address/Zip", shared is 1,
                // so nothing is closed or opened.
                while (shared < open.size() && shared < parts.length - 1 && open.get(shared).equals(parts[shared])) {
                    shared++;
                }
                while (open.size() > shared) {
                    open.remove(open.size() - 1);
                    close(json);
                }
                // An opened container is an array when the next part starts with "[": "Tags/[1]"
                // opens Tags as an array whose element gets no name.
                for (int i = shared; i < parts.length - 1; i++) {
                    name(json, parts[i]);
                    if (parts[i + 1].startsWith("[")) {
                        json.writeStartArray();
                    } else {
                        json.writeStartObject();
                    }
                    open.add(parts[i]);
                }
                name(json, parts[parts.length - 1]);
                value(json, field);
            }
            while (!open.isEmpty()) {
                open.remove(open.size() - 1);
                close(json);
            }
            json.writeEndObject();
        } catch (IOException e) {
            throw new CalendarException(1205, "Cannot write the JSON payload: " + e.getMessage());
        }
        return out.toByteArray();
    }

    /** Array elements have no name; other parts are member names. */
    private static void name(JsonGenerator json, String part) throws IOException {
        if (!part.startsWith("[")) {
            json.writeFieldName(part);
        }
    }

    private static void close(JsonGenerator json) throws IOException {
        // The generator's current context tells which end token closes the innermost open
        // container.
        if (json.getOutputContext().inArray()) {
            json.writeEndArray();
        } else {
            json.writeEndObject();
        }
    }

    private static void value(JsonGenerator json, JsonField field) throws IOException {
        // && binds tighter than ||, so null always writes JSON null, and an empty value writes
        // null for every kind except 2, where it writes an empty string.
        if (field.value == null || field.value.length() == 0 && field.kind != 2) {
            json.writeNull();
        } else if (field.kind == 3) {
            json.writeNumber(field.value);
        } else if (field.kind == 4) {
            json.writeBoolean(Boolean.parseBoolean(field.value));
        } else {
            json.writeString(field.value);
        }
    }
}
