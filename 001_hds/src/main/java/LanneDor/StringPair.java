/*
 * Holds a label and a value string with no setters. copyOf and equalContent work field by field
 * and treat null as a pair of empty strings.
 */
package LanneDor;

public class StringPair
{
    private String label;
    private String value;

    public StringPair()
    {
        this("", "");
    }

    public StringPair(String label, String value)
    {
        this.label = label;
        this.value = value;
    }

    public String getLabel()
    {
        return label;
    }

    public String getValue()
    {
        return value;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Null gives null. A StringPair gives a new pair holding the same two strings, and any other
     * type gives a pair of two empty strings.
     */
    public static StringPair copyOf(Object inValue)
    {
        if (inValue == null) return null;

        StringPair inItem;
        StringPair outItem = new StringPair();
        if (inValue instanceof StringPair)
        {
            inItem = (StringPair) inValue;
            outItem.label = inItem.label;
            outItem.value = inItem.value;
        }

        return outItem;
    }

    /**
     * Null on either side counts as ("", ""), so equalContent(null, new StringPair()) is true. An
     * argument of another type throws ClassCastException at the cast.
     */
    public static boolean equalContent(Object inValue1, Object inValue2)
    {
        StringPair inItem1,
                inItem2;

        inItem1 = (inValue1 == null) ? new StringPair() : (StringPair) inValue1;
        inItem2 = (inValue2 == null) ? new StringPair() : (StringPair) inValue2;

        return (inItem1.label.equals(inItem2.label) &&
                inItem1.value.equals(inItem2.value));
    }
}
