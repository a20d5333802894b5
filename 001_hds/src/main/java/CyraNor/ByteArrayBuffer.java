/*
 * Adds named append methods to ByteArrayOutputStream. append and appendBytes write a whole array
 * and appendRange writes a slice; the inherited toByteArray and size read the result.
 */
package CyraNor;

import java.io.ByteArrayOutputStream;

// Growing byte buffer.
class ByteArrayBuffer extends ByteArrayOutputStream {
   ByteArrayBuffer() {
   }

   ByteArrayBuffer(byte[] data, int offset, int length) {
      appendRange(data, offset, length);
   }

   void appendByte(byte b) {
      write(b);
   }

   void appendBytes(byte[] data) {
      write(data, 0, data.length);
   }

   void append(byte[] data) {
      appendBytes(data);
   }

   void appendRange(byte[] data, int offset, int length) {
      write(data, offset, length);
   }
}
