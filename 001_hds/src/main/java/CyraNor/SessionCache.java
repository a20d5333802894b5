/*
 * Keeps sessions keyed by the Base64 text of their session id, with every access serialized on one
 * lock object. An insert that takes the count past 200 entries triggers an eviction pass, and a
 * lookup drops any entry it finds expired.
 */
package CyraNor;

import java.util.Hashtable;
import java.util.Vector;

public class SessionCache {
   private Hashtable sessions = new Hashtable();
   private Object lock = new Object();
   private int maxSize = 200;

   public void addSession(SessionEntry session) {
      synchronized(this.lock) {
         HashtableUtils.put(this.sessions, session.getSessionIdString(), session);
         // Example: adding the 201st distinct id triggers eviction, which brings the count back to
         // at most 200.
         if (HashtableUtils.size(this.sessions) > this.maxSize) {
            this.evictExpiredSessions();
         }

      }
   }

   public SessionEntry getSession(byte[] sessionId) {
      synchronized(this.lock) {
         String idString = SessionEntry.encodeSessionId(sessionId);
         SessionEntry session = (SessionEntry)HashtableUtils.get(this.sessions, idString);
         if (session != null && !session.isNotExpired()) {
            // Removal is done by putting null, the same convention the eviction pass uses.
            HashtableUtils.put(this.sessions, idString, null);
            session = null;
         }

         return session;
      }
   }

   // Removes all expired entries plus the one with the earliest creation time
   private void evictExpiredSessions() {
      // Ends up holding the entry with the smallest creationTime, since isNewerThan returns true
      // for an earlier time.
      SessionEntry newest = null;
      KeyEnumeration enumer = HashtableUtils.keys(this.sessions);
      Vector keysToDelete = new Vector();

      while(enumer.hasMoreElements()) {
         String key = (String)enumer.nextElement();
         SessionEntry sess = (SessionEntry)HashtableUtils.get(this.sessions, key);
         if (sess != null) {
            if (!sess.isNotExpired()) {
               keysToDelete.add(key);
            }

            if (sess.isNewerThan(newest)) {
               newest = sess;
            }
         }
      }

      if (newest != null) {
         HashtableUtils.put(this.sessions, newest.getSessionIdString(), null);
      }

      for(int i = 0; i < keysToDelete.size(); ++i) {
         HashtableUtils.put(this.sessions, (String)keysToDelete.get(i), null);
      }
   }
}
