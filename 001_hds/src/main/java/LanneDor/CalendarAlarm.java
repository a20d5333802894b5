/*
 * Models one alarm of a calendar component. readFrom fills it from the properties under a given
 * component path, the setters and getters edit it, and toIcal turns it back into a VALARM block.
 * The action is kept as a code from 0 to 3 and decides which properties are written; code 0 makes
 * toIcal return an empty string. copyOf and equalContent copy and compare field by field, and
 * equalContent treats null as a freshly reset alarm.
 */
package LanneDor;

public class CalendarAlarm implements Cloneable
{
    private String attachment;
    private String formatType;
    private String duration;
    private String description;
    private String attendee;
    private String summary;
    private String trigger;
    private int action = 0;
    private int repeat = 0;

    /**
     * Calls reset so every text field starts as an empty string rather than null, which the length
     * checks in toIcal and the equals calls in equalContent depend on.
     */
    public CalendarAlarm()
    {
        this.reset();
    }

    /**
     * reset runs first, so every field not set here is empty or 0. An action outside 0 to 3 makes
     * setAction throw CalendarException 222, and the constructor fails with it.
     */
    public CalendarAlarm(String trigger, int action)
    {
        this.reset();

        this.setTrigger(trigger);
        this.setAction(action);
    }

    public void reset()
    {
        this.attachment = "";
        this.formatType = "";
        this.duration = "";
        this.description = "";
        this.attendee = "";
        this.summary = "";
        this.trigger = "";
        this.action = 0;
        this.repeat = 0;
    }

    // 0 = none, 1 = audio, 2 = display, 3 = e-mail
    public void setAction(int action) throws CalendarException
    {
        // Accepts only 0 to 3; for example 4 or -1 throws with code 222 and leaves the current
        // action unchanged.
        if (action < 0 || action >= 4)
            throw new CalendarException(222, "Invalid value for AlarmAction.");
        this.action = action;
    }

    public void setAttachment(String attachment) throws CalendarException
    {
        this.attachment = attachment;
    }

    public void setFormatType(String formatType) throws CalendarException
    {
        this.formatType = formatType;
    }

    public void setDuration(String duration) throws CalendarException
    {
        this.duration = duration;
    }

    public void setDescription(String description) throws CalendarException
    {
        this.description = description;
    }

    public void setAttendee(String attendee) throws CalendarException
    {
        this.attendee = attendee;
    }

    public void setSummary(String summary) throws CalendarException
    {
        this.summary = summary;
    }

    public void setTrigger(String trigger) throws CalendarException
    {
        this.trigger = trigger;
    }

    public void setRepeat(int repeat) throws CalendarException
    {
        this.repeat = repeat;
    }

    public int getAction()
    {
        return this.action;
    }

    public String getAttachment()
    {
        return attachment;
    }

    public String getFormatType()
    {
        return formatType;
    }

    public String getDuration()
    {
        return duration;
    }

    public String getDescription()
    {
        return description;
    }

    public String getAttendee()
    {
        return attendee;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getTrigger()
    {
        return trigger;
    }

    public int getRepeat()
    {
        return repeat;
    }

    public void readFrom(ComponentReader reader, String componentPath) throws CalendarException
    {
        PropertyReader prop = new PropertyReader();
        // The ACTION text is kept as a string and mapped to a numeric code further down; it is
        // never stored as text.
        String xip = prop.readValue(reader, componentPath, "/ACTION");

        setDuration(prop.readValue(reader, componentPath, "/DURATION"));
        setDescription(prop.readValue(reader, componentPath, "/DESCRIPTION"));
        setAttendee(prop.readValue(reader, componentPath, "/ATTENDEE"));
        setSummary(prop.readValue(reader, componentPath, "/SUMMARY"));
        setTrigger(prop.readValue(reader, componentPath, "/TRIGGER"));
        setAttachment(prop.readValue(reader, componentPath, "/ATTACH"));
        // REPEAT arrives as text and is turned into an int through the property reader before it
        // is stored.
        setRepeat(prop.toInt(prop.readValue(reader, componentPath, "/REPEAT")));

        // Matching is exact and case-sensitive: "AUDIO" gives 1, "DISPLAY" 2 and "EMAIL" 3. Any
        // other text, such as "audio", falls to 0, which later makes toIcal output nothing.
        if (xip.equals("AUDIO"))
        {
            this.setAction(1);
        }
        else
        if (xip.equals("DISPLAY"))
        {
            this.setAction(2);
        }
        else
        if (xip.equals("EMAIL"))
        {
            this.setAction(3);
        }
        else
        {
            this.setAction(0);
        }
        String ATTACHpath = componentPath + "/ATTACH";
        // The format type comes from the FMTTYPE parameter of ATTACH. A CalendarException here
        // is swallowed, so the format type set earlier stays.
        try
        {
            reader.moveTo(ATTACHpath);
            this.setFormatType(reader.getParam("FMTTYPE"));
        }
        catch (CalendarException exception)
        {
            // Ignored...
        }
    }

    /**
     * Checks the alarm before writing anything. Action 0 yields an empty string, an empty trigger
     * throws 702, and a one-sided duration/repeat pair throws 703; otherwise it returns the text
     * built between BEGIN:VALARM and END:VALARM.
     */
    public String toIcal()
    {
        TextBuffer text = new TextBuffer();

        if (this.getAction() == 0)
            return "";

        if (this.trigger.length() == 0)
            throw new CalendarException(702, "A Trigger is required for each alarm.");

        // Duration and repeat must come together. Duration "PT5M" with repeat 0 throws, and so
        // does repeat 3 with an empty duration, while empty with 0, or "PT5M" with 3, passes.
        if ((this.duration.length() > 0 && this.repeat == 0) ||
                (this.duration.length() == 0 && this.repeat > 0))
            throw new CalendarException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");

        // Built only from a non-empty format type and passed only to the ATTACH lines; for example
        // a format type of " audio/basic " becomes "FMTTYPE=audio/basic".
        String fmt = "";
        if (this.getFormatType().length() > 0)
            fmt = "FMTTYPE=" + this.getFormatType().trim();

        PropertyWriter.write(text, "BEGIN", "VALARM");
        PropertyWriter.write(text, "TRIGGER", this.getTrigger());
        PropertyWriter.write(text, "DURATION", this.getDuration());

        PropertyWriter.write(text, "REPEAT", this.getRepeat());

        // Each action writes its own set of properties: audio adds ATTACH, display adds
        // DESCRIPTION, and e-mail adds SUMMARY, DESCRIPTION, ATTENDEE and ATTACH.
        switch (this.getAction())
        {
            case 1:
                PropertyWriter.write(text, "ACTION", "AUDIO");
                PropertyWriter.write(text, "ATTACH", this.getAttachment(), fmt);
                break;

            case 2:
                PropertyWriter.write(text, "ACTION", "DISPLAY");
                PropertyWriter.write(text, "DESCRIPTION", this.getDescription());
                break;

            case 3:
                PropertyWriter.write(text, "ACTION", "EMAIL");
                PropertyWriter.write(text, "SUMMARY", this.getSummary());
                PropertyWriter.write(text, "DESCRIPTION", this.getDescription());
                PropertyWriter.write(text, "ATTENDEE", this.getAttendee());
                PropertyWriter.write(text, "ATTACH", this.getAttachment(), fmt);
                break;

            // Reached for any action code other than 1 to 3 that got past the early return for 0.
            default:
                throw new CalendarException(222,
                        "Invalid action encountered when building an alarm.");
        }
        PropertyWriter.write(text, "END", "VALARM");
        return text.build();
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Returns null for null. A CalendarAlarm gets a new alarm with each field copied straight
     * across, without going through the setters, and any other type gets a new reset alarm.
     */
    public static CalendarAlarm copyOf(Object inValue)
    {
        if (inValue == null) return null;

        CalendarAlarm inItem;
        CalendarAlarm outItem = new CalendarAlarm();
        if (inValue instanceof CalendarAlarm)
        {
            inItem = (CalendarAlarm) inValue;
            outItem.attachment = inItem.attachment;
            outItem.formatType = inItem.formatType;
            outItem.duration = inItem.duration;
            outItem.description = inItem.description;
            outItem.attendee = inItem.attendee;
            outItem.summary = inItem.summary;
            outItem.trigger = inItem.trigger;
            outItem.action = inItem.action;
            outItem.repeat = inItem.repeat;
        }

        return outItem;
    }

    /**
     * Null on either side stands for a reset alarm, so equalContent(null, new CalendarAlarm()) is
     * true. A non-null argument of another type throws ClassCastException at the cast. The strings
     * are compared with equals and the ints with ==.
     */
    public static boolean equalContent(Object inValue1, Object inValue2)
    {
        CalendarAlarm inItem1,
                inItem2;

        inItem1 = (inValue1 == null) ? new CalendarAlarm() : (CalendarAlarm) inValue1;
        inItem2 = (inValue2 == null) ? new CalendarAlarm() : (CalendarAlarm) inValue2;

        return (inItem1.attachment.equals(inItem2.attachment) &&
                inItem1.formatType.equals(inItem2.formatType) &&
                inItem1.duration.equals(inItem2.duration) &&
                inItem1.description.equals(inItem2.description) &&
                inItem1.attendee.equals(inItem2.attendee) &&
                inItem1.summary.equals(inItem2.summary) &&
                inItem1.trigger.equals(inItem2.trigger) &&
                inItem1.action == inItem2.action &&
                inItem1.repeat == inItem2.repeat);
    }
}
