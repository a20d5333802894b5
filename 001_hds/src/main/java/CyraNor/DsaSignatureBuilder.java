package CyraNor;

// Builds the DER form of a DSA signature: SEQUENCE { r INTEGER, s INTEGER }.
class DsaSignatureBuilder extends DerBuilder {
   void addElement(byte[] value, int tag) {
      if (tag == 2) {
         writeBigInteger(value);
      } else {
         writeTagged(value, tag);
      }
   }

   byte[] getEncoded() {
      endSequence();
      return toByteArray();
   }
}
