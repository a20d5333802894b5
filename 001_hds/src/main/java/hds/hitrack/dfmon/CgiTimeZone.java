package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * CGI page that saves or clears the TimeZoneName setting, then answers with an XML list of
 * selectable zones ordered by raw GMT offset.
 */
final class CgiTimeZone extends CgiPage
{
    private static final int ERROR_BASE = 90000;

    /**
     * Built once on the first writeTimeZoneXml call and shared by every later request; null means
     * not built yet.
     */
    private static LinkedList timeZoneIds = null;

    /**
     * Skips null, empty and already listed ids. Ids other than "GMT" whose resolved zone reports
     * "GMT" are logged and not added.
     */
    private static void addTimeZoneId(String id)
    {
        if (id == null)return;
        if (id.length() <= 0) return;

        // Exact string match only, so a different alias of a listed zone is still added.
        Iterator it = timeZoneIds.iterator();
        while(it.hasNext())
        {
            String curId = (String)it.next();
            if (curId.equals(id))return;
        }
        TimeZone tz = TimeZone.getTimeZone(id);
        if (tz.getID().equals("GMT") && !id.equals("GMT"))
        {
            // this TimeZone Id was not recognized.
            Logger.log(90500, "Additional TimeZone '"+id+"' Not Recognized");
            return;
        }
        // add this to the list.
        int index = timeZoneIds.size();
        int offset = tz.getRawOffset();
        // Inserts before the first entry with a strictly larger raw offset, so a new zone lands
        // after any entries with an equal offset. If none is larger, it is appended. This keeps
        // order only if the list was already in offset order.
        for(int i=0; i<timeZoneIds.size(); ++i)
        {
            TimeZone t2 = TimeZone.getTimeZone((String)timeZoneIds.get(i));
            if (offset < t2.getRawOffset())
            {
                index = i;
                break;
            }
        }
        timeZoneIds.add(index,id);
    }

    /**
     * Does nothing after the first call; the list is never rebuilt while the class stays loaded.
     */
    private void loadTimeZones()
    {
        if (timeZoneIds != null)return;

        // build a list of TimeZones, sorted by GMT adjustment.
        timeZoneIds = new LinkedList();
        // Keep seed ids in raw offset order; addTimeZoneId's insertion scan assumes it.
        timeZoneIds.add("GMT-12:00");
        timeZoneIds.add("Pacific/Pago_Pago");
        timeZoneIds.add("America/Adak");
        timeZoneIds.add("Pacific/Honolulu");
        timeZoneIds.add("Pacific/Marquesas");
        timeZoneIds.add("America/Anchorage");
        timeZoneIds.add("Pacific/Gambier");
        timeZoneIds.add("America/Los_Angeles");
        timeZoneIds.add("Pacific/Pitcairn");
        timeZoneIds.add("America/Phoenix");
        timeZoneIds.add("America/Denver");
        timeZoneIds.add("America/Mazatlan");
        timeZoneIds.add("America/Chicago");
        timeZoneIds.add("America/Mexico_City");
        timeZoneIds.add("America/Costa_Rica");
        timeZoneIds.add("Pacific/Easter");
        timeZoneIds.add("America/Bogota");
        timeZoneIds.add("America/New_York");
        timeZoneIds.add("America/Halifax");
        timeZoneIds.add("America/Caracas");
        timeZoneIds.add("America/Santiago");
        timeZoneIds.add("America/Asuncion");
        timeZoneIds.add("America/St_Johns");
        timeZoneIds.add("America/Argentina/Buenos_Aires");
        timeZoneIds.add("America/Sao_Paulo");
        timeZoneIds.add("America/Godthab");
        timeZoneIds.add("America/Noronha");
        timeZoneIds.add("Atlantic/Cape_Verde");
        timeZoneIds.add("Atlantic/Azores");
        timeZoneIds.add("Africa/Accra");
        timeZoneIds.add("Europe/London");
        timeZoneIds.add("Europe/Amsterdam");
        timeZoneIds.add("Africa/Casablanca");
        timeZoneIds.add("Europe/Bucharest");
        timeZoneIds.add("Asia/Amman");
        timeZoneIds.add("Asia/Jerusalem");
        timeZoneIds.add("Africa/Harare");
        timeZoneIds.add("Europe/Moscow");
        timeZoneIds.add("Asia/Tehran");
        timeZoneIds.add("Asia/Dubai");
        timeZoneIds.add("Asia/Kabul");
        timeZoneIds.add("Asia/Karachi");
        timeZoneIds.add("Asia/Kolkata");
        timeZoneIds.add("Asia/Kathmandu");
        timeZoneIds.add("Asia/Dhaka");
        timeZoneIds.add("Asia/Yangon");
        timeZoneIds.add("Asia/Bangkok");
        timeZoneIds.add("Asia/Shanghai");
        timeZoneIds.add("Australia/Eucla");
        timeZoneIds.add("Asia/Tokyo");
        timeZoneIds.add("Australia/Darwin");
        timeZoneIds.add("Australia/Adelaide");
        timeZoneIds.add("Australia/Brisbane");
        timeZoneIds.add("Australia/Canberra");
        timeZoneIds.add("Australia/Lord_Howe");
        timeZoneIds.add("Asia/Magadan");
        timeZoneIds.add("Pacific/Auckland");
        timeZoneIds.add("Pacific/Fiji");
        timeZoneIds.add("Pacific/Majuro");
        timeZoneIds.add("Pacific/Chatham");
        timeZoneIds.add("Pacific/Apia");
        timeZoneIds.add("Pacific/Enderbury");
        timeZoneIds.add("Pacific/Kiritimati");

        // validate the TimeZones -- removed any that are not recognized.
        Iterator it = timeZoneIds.iterator();
        // Removal must go through the iterator; removing through the list inside this loop would
        // throw ConcurrentModificationException.
        while(it.hasNext())
        {
            String id = (String)it.next();
            TimeZone tz = TimeZone.getTimeZone(id);
            if (tz.getID().equals("GMT") && !id.equals("GMT"))
            {
                // this TimeZone Id was not recognized.
                Logger.log(90500, "Standard TimeZone '"+id+"' Removed");
                it.remove();
            }
        }

        // add two more TimeZones:
        //  (1) The TimeZone on the current machine,
        //  (2) The TimeZone used by this application.
        addTimeZoneId(TimeZone.getDefault().getID());
        addTimeZoneId(Settings.getStringOrDefault("TimeZoneName",""));
    }

   public CgiTimeZone(CgiRequest req) { super(req); }

    /**
     * Report the name of this class.  Will always return "Timezone".
     */
    @Override
    protected final String getCgiName() {return "Timezone";}

    /**
     * Log all of the known Java TimeZones.
     */
    static void logTimeZones()
    {
        String [] ids = TimeZone.getAvailableIDs();
        for(String id: ids)
        {
            TimeZone tz = TimeZone.getTimeZone(id);
            // Raw offset only, in minutes; daylight saving is not included.
            int offset = tz.getRawOffset()/60000;
            String gmt = "GMT";
            if (offset < 0)
            {
                gmt = gmt + offset/60+":"+((offset<0?-1*offset:offset)%60);
            }
            else
            {
                gmt = gmt +"+"+offset/60+":"+(offset%60);
            }
            // A zero minute part prints as one digit, so "GMT-12:0" is padded to "GMT-12:00".
            if (gmt.length()-gmt.indexOf(':') < 3)
            {
                gmt = gmt + '0';
            }
            String msg = ByteUtils.format(
                    "gmtadjustment=%s usedaylighttime=%d value=%.2f [%s] \"(%s%s) %s\"",
                    gmt,
                    tz.observesDaylightTime()?1:0,
                    tz.getRawOffset()/3600000.0,
                    tz.getID(),
                    gmt,
                    tz.observesDaylightTime()?" DST":"",
                    tz.getDisplayName());
            Logger.log(90400,msg);
        }
    }

    @Override
    public final void render()
    {
        // "yes" in Cfg_tzDefault clears the stored name. Otherwise a non-null Cfg_TimeZoneName
        // that differs from the stored one is saved and applied.
        String cgiTZdef = getParam("Cfg_tzDefault");

        // get the TimeZone from the user's submission.
        String newTZ = getParam("Cfg_TimeZoneName");
        ConfigValue timeZoneCfg;
        String currentTZ;
        // If the setting cannot be read, an error is sent and neither the setting nor the XML is
        // written.
        try {
            timeZoneCfg = Settings.getItem("TimeZoneName");
            currentTZ = Settings.getString("TimeZoneName");
        }
        catch(ConfigException cx)
        {
            Logger.log(90601, "CGI_TimeZone: Failed to fetch Configuration Value");
            request.sendError("timezone");
            return;
        }
        if ("yes".equalsIgnoreCase(cgiTZdef))
        {
            // remove the TimeZoneName=x setting, so the application will
            // use the local machine's TimeZone.
            if (currentTZ.length() > 0)
            {
                // there was a value here before, just remove it.
                timeZoneCfg.setValue("");
                // Saves only when a value was present, so repeated "yes" submissions leave the
                // config file alone.
                Settings.saveConfig();

                // the host's zone, which the JVM keeps in user.timezone
                HitDFmon.setTimeZone(System.getProperty("user.timezone"));
            }
        }
        else if (!currentTZ.equals(newTZ) && newTZ != null)
        {
            // this is actually a new request.  record it, and tell
            // the application!
            timeZoneCfg.setValue(newTZ);
            Settings.saveConfig();

            // Applied to the running application only after the new value is saved.
            HitDFmon.setTimeZone(newTZ);
        }
        // if it's not the default, and it is the same as the version
        // that's already here, then we can skip all of that!

        if (request.isOpen())
        {
            writeTimeZoneXml();
        }
        else
        {
            request.sendError("timezone");
        }
    }

    /**
     * "current" is the position of the host's default zone in the list, or -1 if that id was not
     * added.
     */
    private void writeTimeZoneXml()
    {
        loadTimeZones();

        int currentTZ = -1;     // the current TimeZone for this host
        String tzId = TimeZone.getDefault().getID();
        for(int i=0; i<timeZoneIds.size(); ++i)
        {
            if (tzId.equals(timeZoneIds.get(i)))
            {
                currentTZ = i;
                break;
            }
        }
        // build up an XML fragment that's ready to be inserted
        // into a web page.
        XmlElement tzElem = new XmlElement("TimeZones");
        tzElem.setAttribute("current", currentTZ);
        // An empty or missing TimeZoneName means the host's zone is in use.
        if (Settings.getStringOrDefault("TimeZoneName","").length() <= 0)
        {
            // use the host's TimeZone (actually the TimeZone that this app
            // is using, which is expected to be the TimeZone of the host).
            tzElem.setAttribute("useHost", "yes");
        }
        else
        {
            // override application's TimeZone.
            tzElem.setAttribute("useHost", "no");
        }
        XmlElement options = new XmlElement("options").setIndent(1);
        tzElem.addChild(options);

        for(int i=0; i<timeZoneIds.size(); ++i)
        {
            TimeZone tz = TimeZone.getTimeZone((String)timeZoneIds.get(i));
            String realName = tz.getDisplayName();
            if (((String)timeZoneIds.get(i)).equals("America/Mexico_City"))
            {
                realName = realName + " (Mexico)";
            }
            if (((String)timeZoneIds.get(i)).equals("Asia/Amman"))
            {
                realName = realName + " (Jordan)";
            }
            // Example: -210 minutes gives "GMT-3:30", and 330 gives "GMT+5:30".
            int offset = tz.getRawOffset()/60000;
            String gmt = "GMT";
            if (offset < 0)
            {
                gmt = gmt + offset/60+":"+((offset<0?-1*offset:offset)%60);
            }
            else
            {
                gmt = gmt +"+"+offset/60+":"+((offset<0?-1*offset:offset)%60);
            }
            if (gmt.length()-gmt.indexOf(':') < 3)
            {
                gmt = gmt + '0';
            }
            XmlElement zone = new XmlElement();
            // timezoneid is the list position, which is only valid for this list as built;
            // javaname carries the Java id.
            zone.setAttribute("timezoneid", i);
            zone.setAttribute("gmtadjustment", gmt);
            zone.setAttribute("usedayllighttime", tz.useDaylightTime());
            // Offset in hours, for example -210 minutes gives "-3.5".
            zone.setAttribute("value", Double.toString(offset/60.0));
            zone.setAttribute("javaname", (String)timeZoneIds.get(i));
            zone.setAttribute("name",
                    ByteUtils.format("(%s%s) %s",
                            gmt,
                            tz.useDaylightTime()?" DST":"",
                            realName));
            options.addChild(zone);
        }
        request.setStatus(200);
        write("\r\n");
        write(tzElem.toString());
    }
}
