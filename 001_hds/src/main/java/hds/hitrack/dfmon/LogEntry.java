package hds.hitrack.dfmon;

import java.text.ParseException;
import java.util.Date;

/**
 * Data necessary to make a log entry
 */
final class LogEntry
{
   /**
    * Build the entry from the values of an endpoint.
    * @param settings Endpoint with data to build the entry from
    */
   LogEntry(XmlNode settings)
   {
      this.type = settings.getValue("type");
      this.text = settings.getValue("text");
      // Success is true only when result equals "true" ignoring case; any other text gives false.
      this.success = settings.getValue("result").equalsIgnoreCase("true");
      // An unparseable timestamp becomes the epoch, Date(0), instead of failing the whole entry.
      try
      {
         // Parse the timestamp, defaulting to the epoch.
         this.timestamp = (StringUtil.TIMESTAMP_FORMAT.parse(settings.getValue("timestamp")));
      }
      catch (ParseException pe)
      {
         this.timestamp = new Date(0);
      }
   }

   /**
    * Basic constructor.
    * @param type String describing the check that was done
    * @param text String result that was found (or not)
    * @param succeeded pass/fail status of the check being logged
    */
   LogEntry(String type, String text, boolean succeeded)
   {
      // Stamped with the time of construction. Neither constructor sets code, so it stays 0 here.
      this.timestamp = new Date();
      this.type = type;
      this.text = text;
      this.success = succeeded;
   }

   //---------------------------------------------------------
   // Private Fields
   //---------------------------------------------------------

   /** Tags to look for in settings */
   private static String deletedTag = "deleted", savedTag = "saved", transportTag = "transport";

   //---------------------------------------------------------
   // Package Fields
   //---------------------------------------------------------

   /** Time stamp of the logged event */
   Date timestamp;

   /** String describing the check that was done */
   String type;

   /** String result that was found (or not) */
   String text;

   /** pass/fail status of the check being logged */
   boolean success;

   /** Numerical code of the entry */
   int code;
}
