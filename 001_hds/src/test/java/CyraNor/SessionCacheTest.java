package CyraNor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SessionCacheTest {
   @Test
   void sessionsAreFoundByTheirId() {
      SessionCache cache = new SessionCache();
      SessionEntry entry = new SessionEntry(new byte[] {1, 2, 3}, new byte[48]);
      cache.addSession(entry);
      assertSame(entry, cache.getSession(new byte[] {1, 2, 3}));
      assertNull(cache.getSession(new byte[] {1, 2, 4}));
      cache.addSession(new SessionEntry(new byte[0], new byte[48]));
      assertNull(cache.getSession(new byte[0]));
   }
}
