/*
 * Keeps one proxy configuration (type, host, port, user name and password) in local fields that
 * mirror a handler object stored in SecurityRegistry. The constructor finds the handler by name
 * and copies its values in through loadFromHandler. toHtml renders the settings as form rows and
 * toConfig renders them as an XML element. applyRequest reads the posted form and matches the type
 * by label. It removes or creates handler objects as the type changes, writes each changed value
 * both locally and to the handler's numbered fields, and flushes the registry. The Caching Proxy
 * type is offered only when the caller allows it and the configured feature set names hproxy.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class ProxySettings {

    private static final int LOG_CODE_BASE = 90000;
    private static final int TYPE_NONE = 0;
    private static final int TYPE_TUNNEL = 1;
    private static final int TYPE_SOCKS4 = 2;
    private static final int TYPE_SOCKS5 = 3;
    private static final int TYPE_CACHING_PROXY = 4;
    /**
     * Indexed by typeIndex. The last label is the Caching Proxy choice, left off the form when
     * hproxyAllowed is false. TYPE_CODES runs in parallel and holds the text stored in handler
     * field 4; its last entry is empty because a caching proxy never has one written.
     */
    private static String[] TYPE_LABELS = {"None", "HTTP Tunnel", "SOCKS4", "SOCKS5", "Caching Proxy"};
    private static String[] TYPE_CODES = {"None", "Tunnel", "SOCKS4", "SOCKS5", ""};
    /**
     * Placed in both password inputs instead of the real password. If the form posts it back
     * unchanged, applyRequest keeps the stored password.
     */
    private static String MASK_PASSWORD = "*****";
    private SecurityInterface proxyHandler;
    private int typeIndex = 0;
    private String host = "";
    private String username = "";
    private String password = "";
    /**
     * Default port used until a handler is loaded.
     */
    private int port = 1080;
    private boolean hproxyAllowed = false;
    /**
     * Static, so the FeatureSet setting is read and lowercased once by the first instance and then
     * shared by all later ones.
     */
    private static String featureSet = null;

    ProxySettings(String handlerName, boolean hproxyAllowed) {
        this.hproxyAllowed = hproxyAllowed;
        if (featureSet == null) {
            featureSet = ConfigManager.getStringOrDefault("FeatureSet", "").toLowerCase();
        }
        // Lowercasing makes the hproxy test case-insensitive. The caller's true is overridden to
        // false when the word is absent.
        if (featureSet.indexOf("hproxy") < 0) {
            this.hproxyAllowed = false;
        }
        if (handlerName == null) {
            proxyHandler = null;
        } else {
            proxyHandler = (SecurityInterface) SecurityRegistry.get(handlerName);
            // When the named handler is missing, the object stays at type None with empty host,
            // user and password.
            if (proxyHandler != null) {
                loadFromHandler();
            } else {
                Logger.log(LOG_CODE_BASE + 501, "(SO-Display) No instance: " + handlerName);
            }
        }
    }

    // Escapes a value placed inside a double-quoted HTML attribute
    private static String escapeAttr(String text) {
        // & is replaced first so the entities added afterwards are not escaped again; a"b becomes
        // a&quot;b. String.valueOf turns null into "null".
        return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    final String toHtml() {
        StringBuilder sb = new StringBuilder(1000);
        int numTypes = TYPE_LABELS.length;
        // Reducing the count by one removes only the last label, Caching Proxy.
        if (!hproxyAllowed) {
            numTypes--;
        }
        sb.append("<tr> <th>Proxy Type:</th>");
        sb.append("<td> <select name=\"cfg_proxyType\" onChange=\"top.showProxy(this)\" >\n");
        for (int i = 0; i < numTypes; i++) {
            // Options carry no value attribute, so the browser posts the label text, which
            // applyRequest matches against TYPE_LABELS.
            sb.append("<option");
            if (i == typeIndex) {
                sb.append(" selected ");
            }
            sb.append(">" + TYPE_LABELS[i] + "</option>\n");
        }
        sb.append("</select></td></tr>\n");
        if (proxyHandler != null) {
            // The handler name is escaped like every other value placed inside a quoted attribute.
            sb.append("<input type=\"hidden\" name=\"cfg_proxyName\" value=\"" + escapeAttr(proxyHandler.getFieldValue(0)) + "\">\n");
        }
        sb.append("<tr> <th>Proxy Host or IP:</th>");
        sb.append("<td><input type=\"text\" name=\"cfg_proxyHost\" value=\"");
        // For type None, each input is written with an empty value and marked disabled. Otherwise
        // the current value is filled in, followed by the enabled class.
        if (typeIndex == 0) {
            sb.append("\" DISABLED CLASS=cedisab ");
        } else {
            sb.append(escapeAttr(host) + "\" CLASS=ceenab");
        }
        sb.append("size=\"40\" maxlength=\"60\"></input></td></tr>\n");
        sb.append("<tr> <th>Proxy Port:</th>");
        sb.append("<td><input type=\"text\" name=\"cfg_proxyPort\" value=\"");
        if (typeIndex == 0) {
            sb.append("\" DISABLED CLASS=cedisab ");
        } else {
            sb.append(port + "\" CLASS=ceenab");
        }
        sb.append("size=\"6\" maxlength=\"6\"></input></td></tr>\n");
        sb.append("<tr> <th>Proxy Username:</th>");
        sb.append("<td><input type=\"text\" name=\"cfg_proxyUser\" value=\"");
        if (typeIndex == 0) {
            sb.append("\" DISABLED CLASS=cedisab ");
        } else {
            sb.append(escapeAttr(username) + "\" CLASS=ceenab");
        }
        sb.append("size=\"40\" maxlength=\"40\"></input></td></tr>\n");
        int len = password.length();
        sb.append("<tr> <th>Proxy Password:</th>");
        sb.append("<td><input type=\"password\" name=\"cfg_proxyPass1\" value=\"");
        if (typeIndex == 0) {
            sb.append("\" DISABLED CLASS=cedisab ");
        } else {
            // The real password is never written into the page; only the mask is.
            sb.append(MASK_PASSWORD + "\" CLASS=ceenab");
        }
        sb.append("size=\"22\" maxlength=\"40\"></input>");
        sb.append("<input type=\"password\" name=\"cfg_proxyPass2\" value=\"");
        if (typeIndex == 0) {
            sb.append("\" DISABLED CLASS=cedisab ");
        } else {
            sb.append(MASK_PASSWORD + "\" CLASS=ceenab");
        }
        sb.append("size=\"22\" maxlength=\"40\"></input></td></tr>\n");
        return sb.toString();
    }

    final XmlElement toConfig() {
        final String ATTR_TYPE = "type";
        final String ATTR_HOST = "host";
        final String ATTR_PORT = "port";
        final String ATTR_USER = "username";
        final String ATTR_PASS = "password";
        final String ELEM_TYPE_LIST = "typeList";
        XmlElement typeList, proxy = new XmlElement("Proxy");
        proxy.add(ATTR_TYPE, TYPE_LABELS[typeIndex]);
        typeList = new XmlElement(ELEM_TYPE_LIST);
        typeList.setIndent(1);
        // The type list stops one short, so Caching Proxy is never listed here, whatever
        // hproxyAllowed is.
        for (int i = 0; i < TYPE_LABELS.length - 1; i++) {
            typeList.add(null, TYPE_LABELS[i]);
        }
        proxy.add(typeList);
        proxy.add(ATTR_HOST, host);
        proxy.add(ATTR_PORT, port);
        proxy.add(ATTR_USER, username);
        // The password is written as stored, unlike in toHtml.
        proxy.add(ATTR_PASS, password);
        return proxy;
    }

    final String getProxyName() {
        if (proxyHandler == null) {
            // With no handler, the name reported is the word None.
            return "None";
        } else {
            return proxyHandler.getFieldValue(0);
        }
    }

    final boolean applyRequest(CgiRequest request) {
        int reqType = -1;
        boolean changed = false;
        boolean labelChgd = false;
        int curType = 0;
        String value, name = null;
        value = request.getParameter("cfg_proxyType");
        // Labels are compared ignoring case, and the loop stops at the first match. A missing
        // parameter matches nothing.
        for (int i = 0; reqType < 0 && i < TYPE_LABELS.length;
                i++) {
            if (TYPE_LABELS[i].equalsIgnoreCase(value)) {
                reqType = i;
            }
        }
        // An unknown or missing type is logged and handled as None, which can remove the current
        // handler below.
        if (reqType < 0) {
            Logger.log(LOG_CODE_BASE + 502, "Failed to Determine Proxy Type: " + value);
            reqType = 0;
        }
        // curType stays 0 unless a handler exists and the current type is not None. Its value
        // decides below whether the handler is removed from the registry (below 2) and whether
        // edits may be written to it (not above 1).
        if (proxyHandler != null && typeIndex != TYPE_NONE) {
            name = proxyHandler.getFieldValue(0);
            curType = Transport.typeIndexOf(name);
        }
        // Only a real change of type is handled here. Moving between Tunnel, SOCKS4 and SOCKS5
        // keeps the handler and only marks the label as changed. Moving out of that group, or away
        // from Caching Proxy, drops the handler and also removes it from the registry when curType
        // is below 2. Leaving None needs no action here.
        if (reqType != typeIndex) {
            switch (typeIndex) {
                case TYPE_TUNNEL:
                case TYPE_SOCKS4:
                case TYPE_SOCKS5:
                    if (reqType != TYPE_TUNNEL
                            && reqType != TYPE_SOCKS4
                            && reqType != TYPE_SOCKS5) {
                        if (curType < 2) {
                            SecurityRegistry.remove(name);
                            changed = true;
                        }
                        proxyHandler = null;
                    } else {
                        labelChgd = (reqType == typeIndex) ? false : true;
                    }
                    break;
                case TYPE_CACHING_PROXY:
                    if (curType < 2) {
                        SecurityRegistry.remove(name);
                        changed = true;
                    }
                    proxyHandler = null;
                    break;
            }
        }
        // Up to two passes; a pass that changed something is repeated with a new handler
        String keptPassword = password;
        // keptPassword is taken just above, before any pass, so a posted mask can still map back
        // to the original password after loadFromHandler reloads the fields.
        attempt:
        for (int tries = 0; tries < 2; tries++) {
            if (tries > 0) {
                // A second pass throws away the handler, so a new one is created below.
                proxyHandler = null;
            }
            create:
            if (reqType != TYPE_NONE) {
                // An existing handler is reused unless it is type 3, the type SecurityNone
                // reports, which has no proxy fields.
                if (proxyHandler != null && proxyHandler.getType() != 3) {
                    break create;  // no need to create
                }
                // Type 8 is used for the caching proxy and 5 for the others; these are the two
                // handler types that loadFromHandler can read.
                int instanceType = (reqType == TYPE_CACHING_PROXY)
                        ? 8 : 5;
                // Unless curType is already 1, a new registry name is built from the thread name
                // followed by the current time in milliseconds passed through
                // StringUtil.encodeLong with argument 8.
                if (curType != 1) {
                    Date ctime = new Date();
                    name = Thread.currentThread().getName()
                            + StringUtil.encodeLong(ctime.getTime(), 8);
                }
                SecurityRegistry.put(instanceType, name);
                proxyHandler = (SecurityInterface) SecurityRegistry.get(name);
                // Caching proxy handlers get no type code; loadFromHandler sets their index from
                // the handler type instead.
                if (reqType != TYPE_CACHING_PROXY) {
                    proxyHandler.setFieldValue(4, TYPE_CODES[reqType]);
                }
                // Setting curType to 1 marks the handler just made, so the edits below are written
                // to it without another pass.
                curType = 1;
                // Reloads typeIndex and all values from the new handler, so the comparisons below
                // see the handler's values rather than the earlier ones.
                loadFromHandler();
            }
            // Process Change of Type, could be create then Change
            if (typeIndex != TYPE_NONE) {
                if (labelChgd) {
                    if (curType > 1) {
                        // Edits are never written to a handler whose curType is above 1. Instead
                        // the loop restarts, so the next pass makes a new handler first.
                        continue attempt;
                    }
                    proxyHandler.setFieldValue(4, TYPE_CODES[reqType]);
                    changed = true;
                }
                // get fields
                value = request.getParameter("cfg_proxyHost");
                // A missing parameter leaves the host as it is; only a different value counts as a
                // change.
                if (value != null && !host.equals(value)) {
                    if (curType > 1) {
                        continue attempt;
                    }
                    host = value;
                    proxyHandler.setFieldValue(3, host);
                    changed = true;
                }
                value = request.getParameter("cfg_proxyPort");
                // A non-numeric port is logged and the old port is kept, so it counts as no
                // change.
                int prtNo = port;
                if (value != null) {
                    try {
                        prtNo = Integer.parseInt(value);
                    } catch (NumberFormatException nfe) {
                        Logger.log(LOG_CODE_BASE + 503, "Port Number Not Numeric: " + value);
                    }
                }
                if (prtNo != port) {
                    if (curType > 1) {
                        continue attempt;
                    }
                    port = prtNo;
                    value = Integer.toString(port);
                    // The handler is given the port as text in field 5, while loadFromHandler
                    // reads it back as a number.
                    proxyHandler.setFieldValue(5, value);
                    changed = true;
                }
                value = request.getParameter("cfg_proxyUser");
                if (value != null && !username.equals(value)) {
                    if (curType > 1) {
                        continue attempt;
                    }
                    username = value;
                    proxyHandler.setFieldValue(1, username);
                    changed = true;
                }
                String val1;
                val1 = request.getParameter("cfg_proxyPass1");
                // The mask means no new password was typed, so the value saved before the passes
                // is used.
                if (MASK_PASSWORD.equals(val1)) {
                    val1 = keptPassword;
                }
                if (val1 != null && !password.equals(val1)) {
                    if (curType > 1) {
                        continue attempt;
                    }
                    password = val1;
                    proxyHandler.setFieldValue(2, password);
                    changed = true;
                }
            } else {
                // When typeIndex is None after any reload, nothing more is written and the method
                // returns without the flush below.
                return changed;
            }
            // A pass that wrote its edits to a handler it owns ends the loop; only a continue
            // above runs the second pass.
            if (!changed || curType <= 1) {
                break attempt;  // edits applied or nothing changed, no second pass
            }
        } // end of attempt loop
        // All registry changes from the passes are saved once here.
        SecurityRegistry.flush();
        return changed;
    }

    private void loadFromHandler() {
        // Starts from None, so an unmatched code or a rejected caching proxy leaves the type at
        // None.
        typeIndex = 0;
        SecurityInterface siv = proxyHandler;
        int i;
        lfh:
        {
            switch (siv.getType()) {
                // Type 3 handlers have no proxy fields, so host, port, user and password keep
                // their current local values.
                case 3:
                    return;  // Nothing to Load
                case 5:
                    String type = siv.getFieldValue(4);
                    // The first matching code wins. An empty code matches the last entry, giving
                    // index 4, and an unmatched code leaves None.
                    for (i = 0; i < TYPE_CODES.length; i++) {
                        if (TYPE_CODES[i].equals(type)) {
                            typeIndex = i;
                            break;
                        }
                    }
                    host = siv.getFieldValue(3);
                    username = siv.getFieldValue(1);
                    password = siv.getFieldValue(2);
                    port = (int) siv.getFieldLong(5);
                    // A negative stored port falls back to 80 for an HTTP tunnel and 1080 for
                    // SOCKS.
                    if (port < 0) {
                        port = (typeIndex == TYPE_TUNNEL) ? 80 : 1080;
                    }
                    break;
                case 8:
                    // When caching proxies are not allowed, the handler is kept, but nothing is
                    // copied and the type stays None.
                    if (!hproxyAllowed) {
                        Logger.log(LOG_CODE_BASE + 504, "Proxy Type Not Allowed");
                        break lfh;
                    }
                    typeIndex = 4;
                    host = siv.getFieldValue(3);
                    username = siv.getFieldValue(1);
                    password = siv.getFieldValue(2);
                    port = (int) siv.getFieldLong(5);
                    if (port < 0) {
                        port = 80;
                    }
                    break;
                default:
                    // Any other handler type is dropped, so the object behaves as if no handler
                    // were set.
                    proxyHandler = null;
                    Logger.log(LOG_CODE_BASE + 505, "Proxy type not known: " + siv.getType());
                    break lfh;
            }
        }
    }
}
