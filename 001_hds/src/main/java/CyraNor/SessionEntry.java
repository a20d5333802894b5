/*
 * Records a session id and master secret with their creation time and an optional host, and
 * answers expiry, age and id-match questions for the session cache. The Base64 form of the id
 * serves as the cache key.
 */
package CyraNor;

public class SessionEntry {
   private byte[] sessionId;
   private byte[] masterSecret;
   private long creationTime;
   private String host;

   public SessionEntry(byte[] sessionId, byte[] masterSecret) {
      this.sessionId = sessionId;
      this.masterSecret = masterSecret;
      this.creationTime = System.currentTimeMillis();
   }

   public byte[] getSessionId() {
      return this.sessionId;
   }

   public byte[] getMasterSecret() {
      return this.masterSecret;
   }

   public void setHost(String value) {
      this.host = value;
   }

   public boolean matchesHost(String value) {
      return value != null ? value.equals(this.host) : false;
   }

   public String getSessionIdString() {
      return encodeSessionId(this.sessionId);
   }

   // Entries stay valid for ten hours
   public boolean isNotExpired() {
      // A null or empty session id counts as expired, so getSession in the cache never returns
      // such an entry.
      if (this.sessionId != null && this.sessionId.length != 0) {
         long now = System.currentTimeMillis();
         long expiryTime = this.creationTime + 36000000L;
         return now < expiryTime;
      } else {
         return false;
      }
   }

   public boolean isNewerThan(SessionEntry other) {
      if (other == null) {
         return true;
      } else {
         // True means this entry was created earlier than other; any entry wins against null.
         return this.creationTime < other.creationTime;
      }
   }

   public static String encodeSessionId(byte[] sessionId) {
      return SnmpUtil.toText(Base64Encoder.encode(sessionId, true));
   }

   public boolean matchesSessionId(byte[] sessionId) {
      // Compares byte by byte after a length check; both arrays must be non-null.
      if (sessionId.length != this.sessionId.length) {
         return false;
      } else {
         for(int i = 0; i < sessionId.length; ++i) {
            if (sessionId[i] != this.sessionId[i]) {
               return false;
            }
         }

         return true;
      }
   }
}
