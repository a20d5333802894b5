/*
 * Models a single VTIMEZONE block with at most one STANDARD and one DAYLIGHT period, all stored as
 * plain strings. readFrom fills it from fixed /VCALENDAR/VTIMEZONE paths of a ComponentReader and
 * also keeps the block's raw text. toIcal writes it back, leaving out a period whose fields are
 * all empty and returning nothing when hasContent finds no data. copyOf and equalContent cover
 * every field, including version and rawText, which have no setters.
 */
package LanneDor;

public class TimeZoneComponent implements Cloneable
{
    private String tzid;
    private String version;
    private String lastModified;
    private String url;

    /**
     * Fields of the STANDARD period; toIcal writes that period only if at least one of them is
     * non-empty.
     */
    private String stdDtStart;
    private String stdRrule;
    private String stdOffsetFrom;
    private String stdOffsetTo;
    private String stdName;

    /**
     * Fields of the DAYLIGHT period, checked and written the same way as the standard ones.
     */
    private String dstDtStart;
    private String dstRrule;
    private String dstOffsetFrom;
    private String dstOffsetTo;
    private String dstName;

    /**
     * Whole VTIMEZONE text as returned by the reader. It counts toward hasContent and
     * equalContent, but toIcal does not write it.
     */
    private String rawText;

    public TimeZoneComponent()
    {
        this.reset();
    }

    /**
     * Clears every field to an empty string except version, which is set to "2.0"; apart from this
     * method, only copyOf changes version.
     */
    public void reset()
    {
        this.tzid = "";
        this.version = "2.0";
        this.lastModified = "";
        this.url = "";
        this.stdDtStart = "";
        this.stdRrule = "";
        this.stdOffsetFrom = "";
        this.stdOffsetTo = "";
        this.stdName = "";
        this.dstDtStart = "";
        this.dstRrule = "";
        this.dstOffsetFrom = "";
        this.dstOffsetTo = "";
        this.dstName = "";
        this.rawText = "";
    }

    /**
     * version is left out of the test, so a freshly reset component, whose only non-empty field is
     * version, has no content.
     */
    boolean hasContent()
    {
        return (tzid.length() > 0 ||
                lastModified.length() > 0 ||
                url.length() > 0 ||
                rawText.length() > 0 ||
                stdDtStart.length() > 0 ||
                stdRrule.length() > 0 ||
                stdOffsetFrom.length() > 0 ||
                stdOffsetTo.length() > 0 ||
                stdName.length() > 0 ||
                dstDtStart.length() > 0 ||
                dstRrule.length() > 0 ||
                dstName.length() > 0 ||
                dstOffsetTo.length() > 0 ||
                dstOffsetFrom.length() > 0);
    }

    public String toIcal()
    {
        // An empty component produces an empty string rather than a bare BEGIN/END pair.
        if (!hasContent()) return "";

        TextBuffer buf = new TextBuffer();

        // The order of the writes sets the output order: TZID and LAST-MODIFIED, then the STANDARD
        // block, then DAYLIGHT, each framed by its own BEGIN and END lines.
        PropertyWriter.write(buf, "BEGIN", "VTIMEZONE");
        PropertyWriter.write(buf, "TZID", tzid);
        PropertyWriter.write(buf, "LAST-MODIFIED", lastModified);

        // For example, a component with only stdOffsetTo set still gets a STANDARD block, with the
        // other four properties passed as empty strings.
        if (stdDtStart.length() > 0 ||
                stdRrule.length() > 0 ||
                stdOffsetFrom.length() > 0 ||
                stdOffsetTo.length() > 0 ||
                stdName.length() > 0)
        {
            PropertyWriter.write(buf, "BEGIN", "STANDARD");
            PropertyWriter.write(buf, "DTSTART", stdDtStart);
            PropertyWriter.write(buf, "RRULE", stdRrule);
            PropertyWriter.write(buf, "TZOFFSETFROM", stdOffsetFrom);
            PropertyWriter.write(buf, "TZOFFSETTO", stdOffsetTo);
            PropertyWriter.write(buf, "TZNAME", stdName);
            PropertyWriter.write(buf, "END", "STANDARD");
        }

        if (dstDtStart.length() > 0 ||
                dstRrule.length() > 0 ||
                dstOffsetFrom.length() > 0 ||
                dstOffsetTo.length() > 0 ||
                dstName.length() > 0)
        {
            PropertyWriter.write(buf, "BEGIN", "DAYLIGHT");
            PropertyWriter.write(buf, "DTSTART", dstDtStart);
            PropertyWriter.write(buf, "RRULE", dstRrule);
            PropertyWriter.write(buf, "TZOFFSETFROM", dstOffsetFrom);
            PropertyWriter.write(buf, "TZOFFSETTO", dstOffsetTo);
            PropertyWriter.write(buf, "TZNAME", dstName);
            PropertyWriter.write(buf, "END", "DAYLIGHT");
        }
        PropertyWriter.write(buf, "END", "VTIMEZONE");

        return buf.build();
    }

    /**
     * Returns without touching any field when the reader has no /VCALENDAR/VTIMEZONE path. Fields
     * are not reset first, so in that case values from an earlier read or setter survive;
     * otherwise every field except version is overwritten.
     */
    public void readFrom(ComponentReader reader) throws CalendarException
    {
        PropertyReader prop = new PropertyReader();

        if (!reader.hasPath("/VCALENDAR/VTIMEZONE"))
            return;

        // getRawText is called after moveTo, so the raw text is read at the VTIMEZONE node.
        reader.moveTo("/VCALENDAR/VTIMEZONE");
        rawText = reader.getRawText();

	//1 what about RRULE for VTIMEZONE itself?
	//2 what about X-properties?
	//3 the below only handles a single standard and daylight saving period (no RDATE)

        tzid = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/TZID");

        lastModified = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/LAST-MODIFIED");

        url = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/URL");

        // Each period property is read from its own fixed path below STANDARD or DAYLIGHT, one
        // value per field.
        stdDtStart = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/STANDARD/DTSTART");
        stdRrule = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/STANDARD/RRULE");
        stdOffsetFrom = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/STANDARD/TZOFFSETFROM");
        stdOffsetTo = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/STANDARD/TZOFFSETTO");
        stdName = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/STANDARD/TZNAME");

        dstDtStart = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/DTSTART");
        dstRrule = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/RRULE");
        dstOffsetFrom = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZOFFSETFROM");
        dstOffsetTo = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZOFFSETTO");
        dstName = prop.readValue(reader, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZNAME");
    }

/**
 * There are setters for every field except version and rawText. rawText changes only through
 * reset, readFrom or copyOf, and version only through reset or copyOf.
 */
public void setTzid(String tzid)
{
    this.tzid = tzid;
}

public void setLastModified(String lastModified)
{
    this.lastModified = lastModified;
}

public void setUrl(String url)
{
    this.url = url;
}

public void setStdDtStart(String stdDtStart)
{
    this.stdDtStart = stdDtStart;
}

public void setStdRrule(String stdRrule)
{
    this.stdRrule = stdRrule;
}

public void setStdOffsetFrom(String stdOffsetFrom)
{
    this.stdOffsetFrom = stdOffsetFrom;
}

public void setStdOffsetTo(String stdOffsetTo)
{
    this.stdOffsetTo = stdOffsetTo;
}

public void setStdName(String stdName)
{
    this.stdName = stdName;
}

public void setDstDtStart(String dstDtStart)
{
    this.dstDtStart = dstDtStart;
}

public void setDstRrule(String dstRrule)
{
    this.dstRrule = dstRrule;
}

public void setDstOffsetFrom(String dstOffsetFrom)
{
    this.dstOffsetFrom = dstOffsetFrom;
}

public void setDstOffsetTo(String dstOffsetTo)
{
    this.dstOffsetTo = dstOffsetTo;
}

public void setDstName(String dstName)
{
    this.dstName = dstName;
}

public String getTzid()
{
    return this.tzid;
}

public String getLastModified()
{
    return this.lastModified;
}

public String getUrl()
{
    return this.url;
}

public String getStdDtStart()
{
    return this.stdDtStart;
}

public String getStdRrule()
{
    return this.stdRrule;
}

public String getStdOffsetFrom()
{
    return this.stdOffsetFrom;
}

public String getStdOffsetTo()
{
    return this.stdOffsetTo;
}

public String getStdName()
{
    return this.stdName;
}

public String getDstDtStart()
{
    return this.dstDtStart;
}

public String getDstRrule()
{
    return this.dstRrule;
}

public String getDstOffsetFrom()
{
    return this.dstOffsetFrom;
}

public String getDstOffsetTo()
{
    return this.dstOffsetTo;
}

public String getDstName()
{
    return this.dstName;
}

public Object clone() throws CloneNotSupportedException
{
    return super.clone();
}

/**
 * Null gives null. A TimeZoneComponent gives a new component with all fifteen fields copied,
 * version and rawText included, and any other type gives a reset component.
 */
public static TimeZoneComponent copyOf(Object inValue)
{
    if (inValue == null) return null;

    TimeZoneComponent inItem;
    TimeZoneComponent outItem = new TimeZoneComponent();
    if (inValue instanceof TimeZoneComponent)
    {
        inItem = (TimeZoneComponent) inValue;
        outItem.tzid = inItem.tzid;
        outItem.version = inItem.version;
        outItem.lastModified = inItem.lastModified;
        outItem.url = inItem.url;

        outItem.stdDtStart = inItem.stdDtStart;
        outItem.stdRrule = inItem.stdRrule;
        outItem.stdOffsetFrom = inItem.stdOffsetFrom;
        outItem.stdOffsetTo = inItem.stdOffsetTo;
        outItem.stdName = inItem.stdName;

        outItem.dstDtStart = inItem.dstDtStart;
        outItem.dstRrule = inItem.dstRrule;
        outItem.dstOffsetFrom = inItem.dstOffsetFrom;
        outItem.dstOffsetTo = inItem.dstOffsetTo;
        outItem.dstName = inItem.dstName;

        outItem.rawText = inItem.rawText;
    }

    return outItem;
}

/**
 * A null argument counts as a reset component, so equalContent(null, new TimeZoneComponent()) is
 * true. All fifteen fields must match, so two components with the same properties but raw text
 * that differs, even only in spacing, compare unequal.
 */
public static boolean equalContent(Object inValue1, Object inValue2)
{
    TimeZoneComponent inItem1,
            inItem2;

    inItem1 = (inValue1 == null) ? new TimeZoneComponent() :
            (TimeZoneComponent) inValue1;
    inItem2 = (inValue2 == null) ? new TimeZoneComponent() :
            (TimeZoneComponent) inValue2;

    return (inItem1.tzid.equals(inItem2.tzid) &&
            inItem1.version.equals(inItem2.version) &&
            inItem1.lastModified.equals(inItem2.lastModified) &&
            inItem1.url.equals(inItem2.url) &&
            inItem1.stdDtStart.equals(inItem2.stdDtStart) &&
            inItem1.stdRrule.equals(inItem2.stdRrule) &&
            inItem1.stdOffsetFrom.equals(inItem2.stdOffsetFrom) &&
            inItem1.stdOffsetTo.equals(inItem2.stdOffsetTo) &&
            inItem1.stdName.equals(inItem2.stdName) &&

            inItem1.dstDtStart.equals(inItem2.dstDtStart) &&
            inItem1.dstRrule.equals(inItem2.dstRrule) &&
            inItem1.dstOffsetFrom.equals(inItem2.dstOffsetFrom) &&
            inItem1.dstOffsetTo.equals(inItem2.dstOffsetTo) &&
            inItem1.dstName.equals(inItem2.dstName) &&
            inItem1.rawText.equals(inItem2.rawText));
}
}
