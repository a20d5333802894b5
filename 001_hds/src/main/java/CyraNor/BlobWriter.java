/*
 * Writes SSH wire data into a growing buffer, or reads it from a given array at a moving position.
 * Writing uses only out, and reading uses only input and position, so the two directions keep
 * separate state.
 */
package CyraNor;

import java.io.ByteArrayOutputStream;

// SSH wire format (RFC 4251): uint32 and length-prefixed strings, written or read in order.
class BlobWriter {
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();
   private byte[] input;
   private int position;

   BlobWriter() {
   }

   BlobWriter(byte[] data) {
      this.input = data;
   }

   void writeInt(int value) {
      this.out.writeBytes(SnmpUtil.intToBytes(value));
   }

   void writeRaw(byte[] data) {
      this.out.writeBytes(data);
   }

   void writeRange(byte[] data, int offset, int length) {
      this.out.write(data, offset, length);
   }

   void writeBlob(byte[] data) {
      writeInt(data.length);
      writeRaw(data);
   }

   void writeString(String text) {
      writeBlob(SnmpUtil.stringToBytes(text));
   }

   int length() {
      return this.out.size();
   }

   byte[] toByteArray() {
      return this.out.toByteArray();
   }

   void clear() {
      this.out.reset();
   }

   byte[] readBlob() {
      // Four bytes must remain for the length prefix; a reader built without data also fails here.
      if (this.input == null || this.position + 4 > this.input.length) {
         throw new SnmpException(280, "SSH data ends unexpectedly.");
      }
      // Reads a big-endian uint32; a value of 0x80000000 or more comes out negative, and the next
      // check rejects it.
      int length = ((this.input[this.position] & 0xFF) << 24) | ((this.input[this.position + 1] & 0xFF) << 16)
            | ((this.input[this.position + 2] & 0xFF) << 8) | (this.input[this.position + 3] & 0xFF);
      // Compares the length with the bytes left instead of adding to position, so it cannot
      // overflow; e.g. 10 bytes read at position 0 allow a length of at most 6.
      if (length < 0 || length > this.input.length - this.position - 4) {
         throw new SnmpException(280, "SSH string length exceeds the data.");
      }
      byte[] value = SnmpUtil.subArray(this.input, this.position + 4, length);
      this.position += 4 + length;
      return value;
   }

   String readString() {
      return SnmpUtil.bytesToString(readBlob());
   }
}
