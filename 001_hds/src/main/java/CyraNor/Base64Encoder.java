package CyraNor;

import java.util.Base64;

// Base64 encoder component: format 1 breaks the output into lines of lineLength characters ended by CRLF.
class Base64Encoder {
   private byte[] input = new byte[0];
   private byte[] output = new byte[0];
   private int format;
   private int lineLength = 76;

   // listener and owner are the component's event sink and host; this one raises no events
   Base64Encoder(Object listener, Object owner) {
   }

   static byte[] encode(byte[] data, boolean wrapLines) {
      return (wrapLines ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
   }

   void setInput(byte[] data, int offset, int length) {
      this.input = SnmpUtil.subArray(data, offset, length);
   }

   void setFormat(int format) {
      this.format = format;
   }

   void setLineLength(int lineLength) {
      this.lineLength = lineLength;
   }

   void encode() {
      String text = Base64.getEncoder().encodeToString(this.input);
      if (this.format == 1 && this.lineLength > 0) {
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < text.length(); i += this.lineLength) {
            sb.append(text, i, Math.min(text.length(), i + this.lineLength)).append("\r\n");
         }
         text = sb.toString();
      }
      this.output = SnmpUtil.toBytes(text);
   }

   byte[] getOutput() {
      return this.output;
   }
}
