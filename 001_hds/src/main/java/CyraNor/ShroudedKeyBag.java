/*
 * A DER SEQUENCE of the encryption AlgorithmIdentifier followed by the encrypted key as an OCTET
 * STRING (tag 4), encoded in that order.
 */
package CyraNor;

// EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm, encryptedData OCTET STRING }
class ShroudedKeyBag extends Asn1Element {
   public Asn1Element.AlgId encryptionAlgorithm = new Asn1Element.AlgId();
   public Asn1Element encryptedData = new Asn1Element(4);

   ShroudedKeyBag() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      return join(this.encryptionAlgorithm, this.encryptedData);
   }
}
