/*
 * The static writers and the instance fields are independent: write needs no instance, and the
 * getters and setters only store values, without checks.
 */
package LanneDor;

/**
 * Writes iCalendar properties as "NAME;PARAMS:value" lines; an empty value (or a 0 number) is left
 * out. An instance holds the name, category, owner, e-mail and priority that a PropertyDelegate
 * binds to it.
 */
public class PropertyWriter
{
    private String name = "";
    private String category = "";
    private String owner = "";
    private String email = "";
    private int priority = 0;

    static void write(TextBuffer buf, String property, String value)
    {
        write(buf, property, value, "");
    }

    static void write(TextBuffer buf, String property, int value)
    {
        // Zero counts as no value, so a priority of 0 gives no line, while negative numbers are
        // written.
        if (value != 0)
            write(buf, property, String.valueOf(value), "");
    }

    static void write(TextBuffer buf, String property, String value, String params)
    {
        if (value == null || value.length() == 0)
            return;
        // Parameters are joined with ';' only when given: ("ATTENDEE", "x", "RSVP=TRUE") gives
        // "ATTENDEE;RSVP=TRUE:x". Value and parameters are appended as they are, with no escaping
        // or line splitting here.
        buf.appendLine(property + (params == null || params.length() == 0 ? "" : ";" + params) + ":" + value);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }
}
