package LanneDor;

/**
 * A link of an ATOM entry: title, href and rel.
 */
class Device {
    private final String title;
    private final String href;
    private final String rel;

    Device(String title, String href, String rel) {
        this.title = title;
        this.href = href;
        this.rel = rel;
    }

    String getTitle() {
        return title;
    }

    String getHref() {
        return href;
    }

    String getRel() {
        return rel;
    }
}
