package hds.hitrack.dfmon;

/**
 * A console action link (dump request, mark absent ...): the action id and its target, with a
 * label, title, description and messages that tell why the action is not offered.
 */
final class DumpLink {
    private final String action;
    private final String href;
    private String label = "";
    private String title = "";
    private String description = "";
    private final HtmlBlock messages = new HtmlBlock("messages");

    DumpLink(String action, String href) {
        this.action = action;
        this.href = href;
        messages.setMode(1);
    }

    DumpLink setLabel(String text) {
        label = text;
        return this;
    }

    DumpLink setTitle(String text) {
        title = text;
        return this;
    }

    DumpLink setDescription(String text) {
        description = text;
        return this;
    }

    /** Messages that tell why the action is not available. */
    HtmlBlock getMessageBlock() {
        return messages;
    }

    HtmlBlock build() {
        HtmlBlock b = new HtmlBlock("action");
        b.add("id", action);
        b.add("title", title);
        b.add("label", label);
        b.add("description", description);
        b.add("href", href);
        b.add(messages);
        return b;
    }
}
