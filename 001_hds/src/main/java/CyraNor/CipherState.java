/*
 * Holds one direction's record protection: the cipher engine, MAC length, an active flag and a
 * record sequence counter. The key, IV and MAC setters pass straight to the engine, so a cipher
 * must be installed first.
 */
package CyraNor;

class CipherState {
   public CipherEngine cipher;
   private int macLength;
   private boolean active = false;
   private long sequenceNumber = 0L;
   private boolean encrypted = true;

   /**
    * Set this before initCipher or setCipher, since both pass the flag on when the engine is
    * built.
    */
   public void setEncrypted(boolean isEncrypted) {
      this.encrypted = isEncrypted;
   }

   public void initCipher(int id) throws Exception {
      this.cipher = CipherEngine.create(id, this.encrypted);
   }

   public void setCipher(CipherEngine value) throws Exception {
      this.cipher = value.copy(this.encrypted);
   }

   public int getMacLength() {
      return this.macLength;
   }

   public void setMacLength(int value) {
      this.macLength = value;
   }

   public void activate() {
      this.active = true;
      this.sequenceNumber = 0L;
   }

   public boolean isActive() {
      return this.active;
   }

   /**
    * Post-increment: the first call after activate returns 0, the next returns 1.
    */
   public long nextSequenceNumber() {
      return this.sequenceNumber++;
   }

   public void setKey(byte[] key) throws TlsException {
      this.cipher.setKey(key);
   }

   public void setKeyAndIv(byte[] key, byte[] fixedIv) throws TlsException {
      this.cipher.setKeyAndIv(key, fixedIv);
   }

   public void setMacKey(byte[] key) {
      this.cipher.setMacKey(key);
   }

   public byte[] getKeyMaterial() {
      return this.cipher.getKeyMaterial();
   }
}
