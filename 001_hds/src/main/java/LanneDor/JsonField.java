package LanneDor;

/**
 * A property to write as JSON: its path name ("Address/City", "Tags/[1]"), value text and kind
 * (2 string, 3 number, 4 boolean, as DeviceDfRecord.getKind gives).
 */
class JsonField {
    final String name;
    final String value;
    final int kind;

    JsonField(String name, String value, int kind) {
        this.name = name;
        this.value = value;
        this.kind = kind;
    }
}
