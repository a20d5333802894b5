/*
 * An ASN.1 SEQUENCE (tag 0x30) whose contents are the encodings of version, authenticatedSafe and
 * macData, concatenated in that order.
 */
package CyraNor;

// PFX ::= SEQUENCE { version, authSafe ContentInfo, macData MacData }
class Pfx extends Asn1Element {
   public CertHeader version = new CertHeader();
   public ContentInfo authenticatedSafe = new ContentInfo();
   public AuthSafe macData = new AuthSafe();

   Pfx() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.version, this.authenticatedSafe, this.macData);
   }
}
