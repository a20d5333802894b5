/*
 * Carries EdDSA key octets as a KeyParser of key type 4, with the curve id selecting the OID.
 */
package CyraNor;

// EdDSA key octets; curve 3 Ed25519, 4 Ed448.
class EdKeyParams extends KeyParser {
   public int curve;
   public byte[] publicKey;
   public byte[] privateKey;
   public String comment;

   EdKeyParams(int curve, byte[] publicKey, byte[] privateKey, String comment, String password) {
      this.keyType = 4;
      this.curve = curve;
      this.publicKey = publicKey;
      this.privateKey = privateKey;
      this.comment = comment;
      setPassword(password);
   }

   byte[] getPublicKeyData() {
      return this.publicKey;
   }

   byte[] getPrivateKeyData() {
      return this.privateKey;
   }

   static String oidForCurve(int curve) {
      // Any curve other than 3 gets the Ed448 OID. Both are the RFC 8410 OIDs that
      // EcdhEngine.curveFromOid also accepts.
      return curve == 3 ? "1.3.101.112" : "1.3.101.113";
   }
}
