/*
 * Holds a set of descriptive fields plus a raw parameter string, and splits that string into
 * parallel name and value lists on request. The setters store values as given, except setKind,
 * which limits kind to 0 to 4. parseParameters must run before names or values are read, because
 * both stay null until then.
 */
package LanneDor;

import java.util.StringTokenizer;
import java.util.Vector;

public class ParameterList
{
    private String uniqueId = "";
    private String displayName = "";
    private String email = "";
    private String phone = "";
    private String url = "";
    private String location = "";
    private String paramString = "";
    private String language = "";
    private String note = "";
    /**
     * Kept within 0 to 4 by setKind; starts at 0.
     */
    private int kind = 0;
    private boolean enabled = true;

    /**
     * Parallel lists filled by parseParameters: the value at index i belongs to the name at index
     * i. Each call to parseParameters replaces both lists.
     */
    public Vector names, values;

    public ParameterList()
    {
        this.kind = 0;
        this.enabled = true;
    }

    public void setEnabled(boolean enabled) throws CalendarException
    {
        this.enabled = enabled;
    }

    public void setUniqueId(String uniqueId) throws CalendarException
    {
        this.uniqueId = uniqueId;
    }

    public void setDisplayName(String displayName) throws CalendarException
    {
        this.displayName = displayName;
    }

    public void setEmail(String email) throws CalendarException
    {
        this.email = email;
    }

    public void setPhone(String phone) throws CalendarException
    {
        this.phone = phone;
    }

    public void setUrl(String url) throws CalendarException
    {
        this.url = url;
    }

    public void setLocation(String location) throws CalendarException
    {
        this.location = location;
    }

    public void setParamString(String paramString) throws CalendarException
    {
        this.paramString = paramString;
    }

    public void setLanguage(String language) throws CalendarException
    {
        this.language = language;
    }

    public void setNote(String note) throws CalendarException
    {
        this.note = note;
    }

    public void setKind(int kind) throws CalendarException
    {
        // Values 0 to 4 pass; 5 or a negative value throws code 222 and keeps the old kind.
        if (kind < 0 || kind >= 5)
            throw new CalendarException(222, "Invalid EventType enumeration.");

        this.kind = kind;
    }

    public boolean isEnabled() throws CalendarException
    {
        return this.enabled;
    }

    public String getUniqueId() throws CalendarException
    {
        return this.uniqueId;
    }

    public String getDisplayName() throws CalendarException
    {
        return this.displayName;
    }

    public String getEmail() throws CalendarException
    {
        return this.email;
    }

    public String getPhone() throws CalendarException
    {
        return this.phone;
    }

    public String getUrl() throws CalendarException
    {
        return this.url;
    }

    public String getLocation() throws CalendarException
    {
        return this.location;
    }

    public String getParamString() throws CalendarException
    {
        return this.paramString;
    }

    public String getLanguage() throws CalendarException
    {
        return this.language;
    }

    public String getNote() throws CalendarException
    {
        return this.note;
    }

    public int getKind() throws CalendarException
    {
        return this.kind;
    }

    // Splits the comma-separated "name=value" list into names and values
    public void parseParameters() throws CalendarException
    {
        // Each comma-separated piece is split at its first '=' and both halves are trimmed; a
        // piece without '=' becomes a name with an empty value. For example "a=1, b ,c=x=y" gives
        // names [a, b, c] and values [1, "", x=y].
        this.names = new Vector();
        this.values = new Vector();
        String pair;
        int p;
        // With returnDelims false the commas are dropped, and a run such as ",," gives no empty
        // token. An empty paramString leaves both lists empty.
        StringTokenizer st = new StringTokenizer(paramString, ",", false);
        while (st.hasMoreTokens())
        {
            pair = st.nextToken();
            p = pair.indexOf("=");
            if (p == -1)
            {
                names.add(pair.trim());
                values.add("");
            }
            else
            {
                names.add(ByteUtils.substring(pair, 0, p).trim());
                values.add(ByteUtils.substring(pair, p + 1).trim());
            }
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
