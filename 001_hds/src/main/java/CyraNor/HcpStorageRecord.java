package CyraNor;

import java.util.regex.Matcher;

// Result of PatternHolder.match: whether it matched, and its groups.
class HcpStorageRecord {
   private final Matcher matcher;
   private final boolean found;

   HcpStorageRecord(Matcher matcher, boolean found) {
      this.matcher = matcher;
      this.found = found;
   }

   boolean success() {
      return this.found;
   }

   String group(int index) {
      return this.found ? this.matcher.group(index) : null;
   }
}
