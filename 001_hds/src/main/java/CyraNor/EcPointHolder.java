/*
 * Encodes an EC private key as a SEC 1 DER sequence from keyParameters, which must be set before
 * contents() runs; the public key is written only when both x and y are set.
 */
package CyraNor;

// ECPrivateKey (SEC 1) ::= SEQUENCE { version 1, privateKey OCTET STRING, publicKey [1] BIT STRING OPTIONAL }
class EcPointHolder extends Asn1Element {
   public EcKeyParameters keyParameters;

   EcPointHolder() {
      super(0x30);
   }

   @Override
   byte[] contents() {
      EcKeyParameters k = this.keyParameters;
      // padToLength brings the private key to the curve's coordinate byte length, so the OCTET
      // STRING size depends only on the curve.
      int len = EcdhEngine.coordinateLength(k.curve);
      DerBuilder der = new DerBuilder();
      der.writeInteger(1);
      der.writeOctetString(EcKeyParameters.padToLength(k.privateKey, len));
      if (k.x != null && k.y != null) {
         der.beginContext(0xA1);
         der.writeBitString(EcHolder.encodePoint(k.x, k.y, k.curve), 3);
         der.endContext();
      }
      return der.toByteArray();
   }
}
