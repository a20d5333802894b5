/*
 * Lists the web sessions still live after expired ones are purged, one table row per session with
 * user name, start, current request and IP address, each escaped for HTML. Session data is copied
 * into four parallel arrays packed from index 0, and sessionCount holds the number of filled
 * slots. render gathers the data inline, and loadSessions holds the same steps.
 */
package hds.hitrack.dfmon;

final class UserSessionsPage extends CgiPage {

    /**
     * The parallel arrays are sized to the id count, but only the first sessionCount slots are
     * filled.
     */
    private String[] userNames;
    private String[] sessionStarts;
    private String[] currentRequests;
    private String[] userIps;
    /**
     * render starts filling at this value, so it relies on sessionCount still being 0 from this
     * initializer.
     */
    private int sessionCount = 0;

    private UserSessionsPage (CgiRequest req) {
        super(req);
    }

    private void loadSessions () {
        WebSession.purgeExpired();
        String[] sessionIds = WebSession.listIds();
        userNames = new String[sessionIds.length];
        sessionStarts = new String[sessionIds.length];
        currentRequests = new String[sessionIds.length];
        userIps = new String[sessionIds.length];
        for (int i=0; i<sessionIds.length; i++) {
            WebSession s;
            // An id whose session is gone by the time it is fetched is skipped without leaving a
            // gap. With three ids and the second missing, slots 0 and 1 are filled and
            // sessionCount ends at 2.
            if ((s = WebSession.get(sessionIds[i])) != null) {
                LogonUserSecurity u = s.getDevice();
                userNames[sessionCount] = u.getFieldValue(1);
                sessionStarts[sessionCount] = s.getInfo(2);
                currentRequests[sessionCount] = s.getInfo(0);
                userIps[sessionCount] = s.getInfo(1);
                sessionCount += 1;
            }
        }

    }

    /** get the html title for this page
     */
    @Override
    protected final String getTitle () {
        return "User Display";
    }

    /** write out the page fragment for this page
     */
    @Override
    final void render () {
        writeTitle("Current User Sessions");
        WebSession.purgeExpired();
        String[] sessionIds = WebSession.listIds();
        userNames = new String[sessionIds.length];
        sessionStarts = new String[sessionIds.length];
        currentRequests = new String[sessionIds.length];
        userIps = new String[sessionIds.length];
        // Uses the same packing as loadSessions: missing sessions leave no gap, and sessionCount
        // counts the rows written below.
        for (int i=0; i<sessionIds.length; i++) {
            WebSession s;
            if ((s = WebSession.get(sessionIds[i])) != null) {
                LogonUserSecurity u = s.getDevice();
                userNames[sessionCount] = u.getFieldValue(1);
                sessionStarts[sessionCount] = s.getInfo(2);
                currentRequests[sessionCount] = s.getInfo(0);
                userIps[sessionCount] = s.getInfo(1);
                sessionCount += 1;
            }
        }
        write("<p><table border>");
        write("<tr><th>User Name</th><th>Session Started</th><th>Current Request</th><th>User IP Address</th></tr>\n");

        for (int i=0; i<sessionCount; i++) {
            // A null field comes back null from escapeHtml and is written as the text "null".
            write("<tr><td>"+escapeHtml(userNames[i])+"</td><td>" + escapeHtml(sessionStarts[i]) + "</td><td>"
                    + escapeHtml(currentRequests[i]) + "</td><td>" + escapeHtml(userIps[i]) + "</td></tr>");
        }

        write("</table></p>\n\n");
    }

    /** encode plain text for inclusion in html content or attribute values
     */
    private static String escapeHtml (String s) {
        // Null input is returned as null rather than as empty text.
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
