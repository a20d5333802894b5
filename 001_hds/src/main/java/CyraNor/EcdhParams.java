package CyraNor;

// OBJECT IDENTIFIER element (also the named-curve parameters of an EC key).
class EcdhParams extends Asn1Element {
   public String oid;

   EcdhParams() {
      super(6);
   }

   @Override
   byte[] contents() {
      return DerBuilder.oidContents(this.oid);
   }

   @Override
   void parse(byte[] content) {
      this.oid = DerBuilder.oidFromContents(content);
   }
}
