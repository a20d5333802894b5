package CyraNor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Compiled regular expression. Options: 1 case-insensitive, 2 multiline; other bits are ignored.
class PatternHolder {
   private final Pattern pattern;

   PatternHolder(String regex, int options) {
      this.pattern = Pattern.compile(regex, ((options & 1) != 0 ? Pattern.CASE_INSENSITIVE : 0) | ((options & 2) != 0 ? Pattern.MULTILINE : 0));
   }

   // the first match in the text
   HcpStorageRecord match(String text) {
      Matcher m = this.pattern.matcher(text);
      return new HcpStorageRecord(m, m.find());
   }
}
