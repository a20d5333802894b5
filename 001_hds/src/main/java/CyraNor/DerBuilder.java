/*
 * Writes DER by appending tag-length-value encodings to an output buffer. beginContext pushes the
 * tag and the current buffer onto a stack and starts a fresh buffer; endContext pops them, wraps
 * what was written, and appends the result to the outer buffer, so begin and end calls must pair
 * up. Reading keeps the whole byte array and an offset cursor, and elementAt walks sibling
 * elements from offset 0 on each call.
 */
package CyraNor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Stack;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

// DER writer and reader. Writing: elements are appended in order; begin*/end* nest them, makeSequence wraps the
// whole output in a SEQUENCE. Reading: a cursor over a list of elements (the current element starts at offset 0);
// enter() steps into the current element, skip() moves on to its siblings.
class DerBuilder {
   public byte[] bytes;
   private int offset;
   private boolean sequence;
   private ByteArrayOutputStream out = new ByteArrayOutputStream();
   private final Stack<Object[]> open = new Stack<>();

   DerBuilder() {
   }

   DerBuilder(byte[] data) {
      this.bytes = data;
   }

   /**
    * Content under 128 bytes uses the one-byte short form; longer content uses 0x80 ORed with the
    * count of length bytes, then the big-endian length. The sign byte BigInteger may add is
    * skipped, so 200 gives {0x00,0xC8} and is written as 0x81 0xC8.
    */
   static byte[] tlv(int tag, byte[] content) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(tag);
      int n = content.length;
      if (n < 128) {
         b.write(n);
      } else {
         byte[] len = BigInteger.valueOf(n).toByteArray();
         int skip = len[0] == 0 ? 1 : 0;
         b.write(0x80 | (len.length - skip));
         b.write(len, skip, len.length - skip);
      }
      b.write(content, 0, n);
      return b.toByteArray();
   }

   // {start of the content, length of the content} of the element at off
   static int[] header(byte[] data, int off) {
      if (off + 2 > data.length) {
         throw new SnmpException(280, "ASN.1 data ends unexpectedly.");
      }
      int len = data[off + 1] & 0xFF;
      int start = off + 2;
      // In the long form the low seven bits give how many length bytes follow, e.g. 0x82 0x01 0x00
      // means 256.
      if (len > 127) {
         int count = len & 0x7F;
         len = 0;
         for (int i = 0; i < count; i++) {
            len = (len << 8) | (data[start++] & 0xFF);
         }
      }
      // A negative len comes from a length too large for an int; both tests keep the content
      // inside the array.
      if (len < 0 || start + len > data.length) {
         throw new SnmpException(280, "ASN.1 length exceeds the data.");
      }
      return new int[] {start, len};
   }

   static byte[] oidContents(String oid) {
      try {
         // Drops the first two bytes of the encoder's output, the tag and a one-byte length,
         // leaving only the content octets.
         byte[] der = new ASN1ObjectIdentifier(oid).getEncoded();
         return SnmpUtil.subArray(der, 2, der.length - 2);
      } catch (Exception e) {
         throw new SnmpException(280, "Bad OID " + oid + ".");
      }
   }

   static String oidFromContents(byte[] content) {
      return ASN1ObjectIdentifier.getInstance(tlv(6, content)).getId();
   }

   // writing

   private void write(byte[] data) {
      this.out.write(data, 0, data.length);
   }

   void makeSequence() {
      this.sequence = true;
   }

   void beginContext(int tag) {
      // Saves the tag and the enclosing buffer; writes go to a fresh buffer until the matching
      // endContext.
      this.open.push(new Object[] {tag, this.out});
      this.out = new ByteArrayOutputStream();
   }

   void endContext() {
      Object[] top = this.open.pop();
      byte[] content = this.out.toByteArray();
      // The enclosing buffer is restored before writing, so the wrapped element lands in the
      // parent.
      this.out = (ByteArrayOutputStream)top[1];
      write(tlv((Integer)top[0], content));
   }

   void beginSequence() {
      beginContext(0x30);
   }

   void endSequence() {
      endContext();
   }

   void beginOctetString() {
      beginContext(4);
   }

   void endOctetString() {
      endContext();
   }

   void writeInteger(int value) {
      write(tlv(2, BigInteger.valueOf(value).toByteArray()));
   }

   // the bytes are an unsigned big-endian number
   void writeBigInteger(byte[] value) {
      write(tlv(2, new BigInteger(1, value).toByteArray()));
   }

   void writeOid(String oid) {
      write(tlv(6, oidContents(oid)));
   }

   void writeNull() {
      write(tlv(5, new byte[0]));
   }

   void writeOctetString(byte[] data) {
      write(tlv(4, data));
   }

   void writeTagged(byte[] data, int tag) {
      write(tlv(tag, data));
   }

   void writeWrapped(byte[] data, int tag) {
      writeTagged(data, tag);
   }

   void writeBitString(byte[] data, int tag) {
      // The first content byte is the unused-bits count, left at zero, so data counts as whole
      // bytes.
      byte[] content = new byte[data.length + 1];
      System.arraycopy(data, 0, content, 1, data.length);
      write(tlv(tag, content));
   }

   void writeChild(DerBuilder child) {
      write(child.toByteArray());
   }

   byte[] toByteArray() {
      byte[] content = this.out.toByteArray();
      return this.sequence ? tlv(0x30, content) : content;
   }

   // reading

   private int elementAt(int index) {
      // Skips index siblings from the start; index 0 gives offset 0.
      int off = 0;
      for (int i = 0; i < index; i++) {
         int[] h = header(this.bytes, off);
         off = h[0] + h[1];
      }
      return off;
   }

   private byte[] contentAt(int off) {
      int[] h = header(this.bytes, off);
      return SnmpUtil.subArray(this.bytes, h[0], h[1]);
   }

   int getOffset() {
      return this.offset;
   }

   void enterFirst() {
      this.offset = 0;
   }

   void enter() {
      this.offset = header(this.bytes, this.offset)[0];
   }

   void skip(int count) {
      for (int i = 0; i < count; i++) {
         int[] h = header(this.bytes, this.offset);
         this.offset = h[0] + h[1];
      }
   }

   void skipNext() {
      skip(1);
   }

   String readOid() {
      if (this.bytes[this.offset] != 6) {
         throw new SnmpException(280, "ASN.1 element is not an OID.");
      }
      return oidFromContents(contentAt(this.offset));
   }

   // the index-th child of the current element, as a reader of its whole encoding
   DerBuilder getChild(int index) {
      // The current element's content is read as a list, and the chosen child is copied with its
      // own tag and length; index 1 of SEQUENCE { INTEGER, OID } gives the whole OID element.
      DerBuilder inner = new DerBuilder(contentAt(this.offset));
      int off = inner.elementAt(index);
      int[] h = header(inner.bytes, off);
      return new DerBuilder(SnmpUtil.subArray(inner.bytes, off, h[0] + h[1] - off));
   }

   // the index-th element of the list, as a reader of its content
   DerBuilder getElement(int index) {
      // Unlike getChild, the result holds only the element's content, not its tag and length.
      return new DerBuilder(getElementBytes(index));
   }

   byte[] getElementBytes(int index) {
      return contentAt(elementAt(index));
   }

   String getOidAt(int index) {
      return oidFromContents(getElementBytes(index));
   }
}
