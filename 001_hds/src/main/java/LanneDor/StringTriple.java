/*
 * Holds a label, a value and an extra string, each with a setter. copyOf and equalContent work
 * field by field and treat null as a triple of empty strings.
 */
package LanneDor;

public class StringTriple implements Cloneable
{
    private String label;
    private String value;
    private String extra;

    /**
     * The constructors chain down to the three-argument one and fill any omitted part with an
     * empty string, so new StringTriple("a", "b") has extra "".
     */
    public StringTriple()
    {
        this("", "");
    }

    public StringTriple(String label, String value)
    {
        this(label, value, "");
    }

    public StringTriple(String label, String value, String extra)
    {
        this.label = label;
        this.value = value;
        this.extra = extra;
    }

    public String getLabel()
    {
        return label;
    }

    public String getValue()
    {
        return value;
    }

    public String getExtra()
    {
        return extra;
    }

    public void setLabel(String label) throws CalendarException
    {
        this.label = label;
    }

    public void setValue(String value) throws CalendarException
    {
        this.value = value;
    }

    public void setExtra(String extra) throws CalendarException
    {
        this.extra = extra;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Null gives null. A StringTriple gives a new triple holding the same three strings, and any
     * other type gives an all-empty triple.
     */
    public static StringTriple copyOf(Object inValue)
    {
        if (inValue == null) return null;

        StringTriple inItem;
        StringTriple outItem = new StringTriple();
        if (inValue instanceof StringTriple)
        {
            inItem = (StringTriple) inValue;
            outItem.label = inItem.label;
            outItem.value = inItem.value;
            outItem.extra = inItem.extra;
        }

        return outItem;
    }

    /**
     * A null argument counts as an all-empty triple, so equalContent(null, new StringTriple()) is
     * true. All three strings must match exactly, and a non-null argument of another type throws
     * ClassCastException.
     */
    public static boolean equalContent(Object inValue1, Object inValue2)
    {
        StringTriple inItem1,
                inItem2;

        inItem1 = (inValue1 == null) ? new StringTriple() : (StringTriple) inValue1;
        inItem2 = (inValue2 == null) ? new StringTriple() : (StringTriple) inValue2;

        return (inItem1.label.equals(inItem2.label) &&
                inItem1.value.equals(inItem2.value) &&
                inItem1.extra.equals(inItem2.extra));
    }
}
