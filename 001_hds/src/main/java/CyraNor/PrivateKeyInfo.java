/*
 * Builds the PKCS #1 RSAPrivateKey SEQUENCE as ten fields in their ASN.1 order. Each number is an
 * INTEGER element (tag 2), and otherPrimeInfos is a nested SEQUENCE. contents() emits the fields
 * in that order.
 */
package CyraNor;

// RSAPrivateKey (PKCS #1) ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1, prime2,
// exponent1, exponent2, coefficient, otherPrimeInfos OPTIONAL }
class PrivateKeyInfo extends Asn1Element {
   public CertHeader version = new CertHeader();
   public Asn1Element modulus = new Asn1Element(2);
   public Asn1Element publicExponent = new Asn1Element(2);
   public Asn1Element privateExponent = new Asn1Element(2);
   public Asn1Element prime1 = new Asn1Element(2);
   public Asn1Element prime2 = new Asn1Element(2);
   public Asn1Element exponent1 = new Asn1Element(2);
   public Asn1Element exponent2 = new Asn1Element(2);
   public Asn1Element coefficient = new Asn1Element(2);
   public Asn1Element otherPrimeInfos = new Asn1Element(0x30);

   PrivateKeyInfo() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      // The order of join is the DER field order; reordering it would give a structure that no
      // RSAPrivateKey parser accepts.
      return join(this.version, this.modulus, this.publicExponent, this.privateExponent, this.prime1, this.prime2,
            this.exponent1, this.exponent2, this.coefficient, this.otherPrimeInfos);
   }
}
