package CyraNor;

// CurvePrivateKey of an EdDSA key (RFC 8410): the private key octets. The public key goes beside it.
class EcCurveInfo extends Asn1Element {
   public String oid;
   public byte[] privateKey;
   public byte[] publicKey;

   EcCurveInfo() {
      super(4);
   }

   @Override
   byte[] contents() {
      return this.privateKey;
   }
}
