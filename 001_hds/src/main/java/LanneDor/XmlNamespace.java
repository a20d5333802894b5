package LanneDor;

/**
 * A namespace URI and the prefix it is declared under ("" for the default namespace).
 */
class XmlNamespace {
    private final String uri;
    private final String prefix;

    XmlNamespace(String uri, String prefix) {
        this.uri = uri;
        this.prefix = prefix;
    }

    String getUri() {
        return uri;
    }

    String getPrefix() {
        return prefix;
    }
}
