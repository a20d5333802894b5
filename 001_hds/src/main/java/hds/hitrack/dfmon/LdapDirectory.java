/*
 * Holds the settings of one LDAP server as seven strings: the security name, then server, port,
 * domain, base DN, and the enabled and SSL flags. The strings are read and saved in that order as
 * UTF strings, edited through an HTML form whose inputs are named ldap_1 to ldap_6, and logged or
 * written as XML elements. authenticate binds to the server as user@domain and searches under
 * baseDn for the user's memberOf groups. It returns the first logon user from SecurityRegistry
 * whose field 9 matches the CN of one of those groups.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The LDAP (AD) server that console logons may be checked against (security type 12). A user
 * who binds as user@domain is logged on as the local logon user whose LDAP group (field 9) is
 * one of the groups the directory lists for him.
 */
final class LdapDirectory implements Credentials {

    /**
     * Indexed like attributes; the form and XML loops start at 1, so label 0 is never shown.
     */
    private static final String[] LABELS = {"Security Name", "LDAP Server", "Port", "Domain",
        "Base DN (empty: from the domain)", "Enabled", "Use SSL"};
    /**
     * The two flags are kept as the strings "true" and "false", and the port defaults to 389.
     */
    private final String[] attributes = {"", "", "389", "", "", "false", "false"};

    LdapDirectory(String name) {
        attributes[0] = name;
    }

    /**
     * Reads exactly seven strings in the order saveTo writes them, so the file must be positioned
     * at the start of this record.
     */
    LdapDirectory(RandomAccessFile raf) throws IOException {
        for (int i = 0; i < attributes.length; i++)
            attributes[i] = raf.readUTF();
    }

    String getAttribute(int i) {
        // An out-of-range index yields an empty string instead of throwing.
        return i >= 0 && i < attributes.length ? attributes[i] : "";
    }

    void setEnabled(boolean on) {
        attributes[5] = String.valueOf(on);
    }

    @Override
    public String getFieldValue(int i) {
        return getAttribute(i);
    }

    @Override
    public long getFieldLong(int i) {
        // A non-numeric value, such as an empty port, gives -1.
        try {
            return Long.parseLong(getAttribute(i));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Override
    public void setFieldValue(int i, String value) {
        // Index 0, the name, cannot be changed here; a null value is ignored and other values are
        // trimmed.
        if (i > 0 && i < attributes.length && value != null)
            attributes[i] = value.trim();
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public String getConfigHtml() {
        StringBuilder sb = new StringBuilder("<p><table border>\n");
        for (int i = 1; i < attributes.length; i++) {
            sb.append("<tr><th>").append(LABELS[i]).append("</th><td><input name=\"ldap_").append(i);
            // Indices 5 and 6 are the flags, shown as checkboxes.
            if (i >= 5)
                sb.append("\" type=\"checkbox\"").append("true".equals(attributes[i]) ? " checked" : "");
            else
                sb.append("\" type=\"text\" size=\"40\" value=\"").append(HttpService.htmlEscape(attributes[i])).append('"');
            sb.append("></input></td></tr>\n");
        }
        return sb.append("</table></p>\n").toString();
    }

    @Override
    public boolean applyParams(CgiRequest request) {
        // ldap_1 is a text input, so it is present whenever this form was submitted.
        if (request.getParameter("ldap_1") == null)
            return false; // not the form that shows these settings
        boolean changed = false;
        for (int i = 1; i < attributes.length; i++) {
            String v = request.getParameter("ldap_" + i);
            // An unchecked checkbox sends no parameter, so a flag is true exactly when its
            // parameter is present; a missing text field keeps its old value.
            v = i >= 5 ? String.valueOf(v != null) : v == null ? attributes[i] : v.trim();
            if (!v.equals(attributes[i])) {
                attributes[i] = v;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void writeTo(XmlElement e) {
        for (int i = 1; i < attributes.length; i++)
            e.add(LABELS[i], attributes[i]);
    }

    @Override
    public void logStatus() {
        Logger.log(100, "LDAP:" + attributes[0] + " = " + attributes[1] + ":" + attributes[2]
                + " domain " + attributes[3] + " enabled " + attributes[5]);
    }

    @Override
    public void saveTo(RandomAccessFile raf) throws IOException {
        for (String a : attributes)
            raf.writeUTF(a);
    }

    /** The base DN: the configured one, or dc=... made from the domain. */
    String baseDn() {
        if (!attributes[4].isEmpty())
            return attributes[4];
        // For example, domain corp.example.com gives dc=corp,dc=example,dc=com.
        return "dc=" + attributes[3].replace(".", ",dc=");
    }

    /** The local logon user for a user that binds with this password, or null. */
    LogonUserSecurity authenticate(String user, String password) {
        if (user == null || user.isEmpty() || password == null || password.isEmpty())
            return null; // an empty password would be an anonymous bind
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Attribute 6 chooses ldaps over plain ldap.
        env.put(Context.PROVIDER_URL, ("true".equals(attributes[6]) ? "ldaps://" : "ldap://")
                + attributes[1] + ":" + attributes[2]);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, user + "@" + attributes[3]);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // A connection attempt gives up after 10000 ms.
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(new String[] {"memberOf"});
            // The user name fills {0} and user@domain fills {1}; as filter arguments they are
            // encoded by JNDI rather than pasted into the filter text.
            NamingEnumeration<SearchResult> found = ctx.search(baseDn(),
                    "(|(sAMAccountName={0})(uid={0})(userPrincipalName={1}))",
                    new Object[] {user, user + "@" + attributes[3]}, sc);
            // The first group, in the directory's result order, that maps to a logon user wins.
            while (found.hasMore()) {
                Attribute groups = found.next().getAttributes().get("memberOf");
                for (int g = 0; groups != null && g < groups.size(); g++) {
                    LogonUserSecurity local = userForGroup(groups.get(g).toString());
                    if (local != null)
                        return local;
                }
            }
            // Reached only when no group matched, so the method falls through to null.
            Logger.log(90402, "LDAP user " + user + " is in no group of a logon user");
        } catch (NamingException ex) {
            Logger.log(90602, "LDAP logon of " + user + " failed: " + ex);
        } finally {
            try {
                if (ctx != null)
                    ctx.close();
            } catch (NamingException ex) {
                // already closed
            }
        }
        return null;
    }

    /** The logon user whose LDAP group is the CN of this group DN. */
    static LogonUserSecurity userForGroup(String groupDn) {
        String cn = groupDn;
        // For example, "CN=Ops,OU=Groups,DC=corp" gives "Ops"; a DN that does not start with CN=
        // is compared whole.
        if (cn.regionMatches(true, 0, "CN=", 0, 3))
            cn = cn.substring(3, cn.indexOf(',') > 0 ? cn.indexOf(',') : cn.length());
        // The comparison with field 9 ignores case.
        for (String id : SecurityRegistry.listIds(2)) {
            LogonUserSecurity u = (LogonUserSecurity) SecurityRegistry.get(id);
            if (u != null && cn.equalsIgnoreCase(u.getFieldValue(9)))
                return u;
        }
        return null;
    }
}
