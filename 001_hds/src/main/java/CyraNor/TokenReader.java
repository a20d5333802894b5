/*
 * Wraps one StringBuilder that parsing consumes from the front. trimStart and skip delete what has
 * been read, so index 0 is always the read position.
 */
package CyraNor;

// Editable text with a read position at its start; bytes map 1:1 to chars (ISO-8859-1).
class TokenReader {
   private StringBuilder text = new StringBuilder();

   void setText(String value) {
      this.text = new StringBuilder(value);
   }

   String getText() {
      return this.text.toString();
   }

   int length() {
      return this.text.length();
   }

   char charAt(int index) {
      return this.text.charAt(index);
   }

   void trimStart() {
      int i = 0;
      while (i < this.text.length() && Character.isWhitespace(this.text.charAt(i))) {
         i++;
      }
      skip(i);
   }

   void skip(int count) {
      // StringBuilder.delete clamps at the end, so a count past the length empties the text.
      this.text.delete(0, count);
   }

   // keeps only the count characters from start
   void keepRange(int start, int count) {
      // Throws when start + count exceeds the length.
      this.text = new StringBuilder(this.text.substring(start, start + count));
   }

   void copyFrom(TokenReader other) {
      // Copies the content, so later edits to either reader don't affect the other.
      this.text = new StringBuilder(other.text);
   }

   void clear() {
      this.text.setLength(0);
   }

   void append(String value) {
      this.text.append(value);
   }

   void appendFormat(String format, Object... args) {
      this.text.append(String.format(format, args));
   }

   void appendBytes(byte[] data) {
      this.text.append(SnmpUtil.toText(data));
   }

   byte[] getBytes() {
      // Chars above 0xFF become '?'; text built with appendBytes round-trips exactly.
      return SnmpUtil.toBytes(this.text.toString());
   }
}
