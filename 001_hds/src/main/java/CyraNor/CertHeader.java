package CyraNor;

import java.math.BigInteger;

// INTEGER element holding a small number (versions, iteration counts).
class CertHeader extends Asn1Element {
   public int value;

   CertHeader() {
      super(2);
   }

   @Override
   byte[] contents() {
      return BigInteger.valueOf(this.value).toByteArray();
   }

   @Override
   void parse(byte[] content) {
      this.value = new BigInteger(content).intValue();
   }
}
