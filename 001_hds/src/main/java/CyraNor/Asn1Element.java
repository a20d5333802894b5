package CyraNor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

// One ASN.1 element: a tag and its content octets. Structured types override contents() and parse().
// An element that is not present encodes to nothing. INTEGER content is written as an unsigned number.
class Asn1Element {
   public int tag;
   public byte[] data;
   public boolean present = true;

   Asn1Element() {
      this(5);
   }

   Asn1Element(int tag) {
      this.tag = tag;
   }

   void setTag(int tag) {
      this.tag = tag;
   }

   void setIncluded(boolean included) {
      this.present = included;
   }

   boolean hasValue() {
      return this.present && this.data != null && this.data.length > 0;
   }

   byte[] contents() {
      if (this.data == null) {
         return new byte[0];
      }
      return this.tag == 2 ? new BigInteger(1, this.data).toByteArray() : this.data;
   }

   void parse(byte[] content) {
      this.data = content;
   }

   byte[] encode() {
      return this.present ? DerBuilder.tlv(this.tag, contents()) : new byte[0];
   }

   void decode(byte[] der) {
      decodeAt(der, 0);
   }

   // decodes the element at offset and returns the number of bytes it takes
   int decodeAt(byte[] der, int offset) {
      int[] h = DerBuilder.header(der, offset);
      this.tag = der[offset] & 0xFF;
      this.present = true;
      parse(SnmpUtil.subArray(der, h[0], h[1]));
      return h[0] + h[1] - offset;
   }

   DerBuilder toDer() {
      return new DerBuilder(encode());
   }

   static byte[] join(Asn1Element... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (Asn1Element part : parts) {
         byte[] b = part.encode();
         out.write(b, 0, b.length);
      }
      return out.toByteArray();
   }

   // [n] EXPLICIT wrapper
   static class Explicit extends Asn1Element {
      public Asn1Element inner;

      Explicit(int tag) {
         super(tag);
      }

      @Override
      byte[] contents() {
         return this.inner.encode();
      }
   }

   // AlgorithmIdentifier: an OID and optional parameters (NULL unless set otherwise)
   static class AlgId extends Asn1Element {
      public EcdhParams algorithm = new EcdhParams();
      public Asn1Element parameters = new Asn1Element(5);

      AlgId() {
         super(0x30);
      }

      @Override
      byte[] contents() {
         return join(this.algorithm, this.parameters);
      }

      @Override
      void parse(byte[] content) {
         int off = this.algorithm.decodeAt(content, 0);
         if (off < content.length) {
            this.parameters = content[off] == 6 ? new EcdhParams() : new Asn1Element();
            this.parameters.decodeAt(content, off);
         } else {
            this.parameters = new Asn1Element(5);
            this.parameters.present = false;
         }
      }
   }

   // Name: a distinguished name
   static class Name extends Asn1Element {
      public DistinguishedName name = new DistinguishedName();

      @Override
      byte[] encode() {
         return this.name.encode();
      }

      @Override
      int decodeAt(byte[] der, int offset) {
         return this.name.decodeAt(der, offset);
      }
   }

   // UTCTime when the text has a two-digit year, else GeneralizedTime
   static class Time extends Asn1Element {
      public String time;

      @Override
      byte[] contents() {
         return SnmpUtil.toBytes(this.time);
      }

      @Override
      byte[] encode() {
         this.tag = this.time.length() == 13 ? 23 : 24;
         return super.encode();
      }

      @Override
      void parse(byte[] content) {
         this.time = SnmpUtil.toText(content);
      }
   }
}
