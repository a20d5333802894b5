package CyraNor;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

// Date parsing and formatting with SimpleDateFormat patterns.
class DateUtils {
   // the first pattern that reads the whole text; utc: the text is in UTC, else local time
   static Date parseWithFormats(String text, String[] patterns, boolean utc) {
      for (String pattern : patterns) {
         SimpleDateFormat f = new SimpleDateFormat(pattern);
         f.setLenient(false);
         if (utc) {
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
         }
         ParsePosition pos = new ParsePosition(0);
         Date d = f.parse(text, pos);
         if (d != null && pos.getIndex() == text.length()) {
            return d;
         }
      }
      throw new SnmpException(280, "Unrecognized time: " + text + ".");
   }

   // YYYYMMDDhhmm[ss]Z
   static Date parseTime(String text) {
      return parseWithFormats(text, new String[] {"yyyyMMddHHmmss'Z'", "yyyyMMddHHmm'Z'"}, true);
   }

   String formatNow(String pattern) {
      return new SimpleDateFormat(pattern).format(new Date());
   }
}
