/*
 * Adapts a hashtable's key Enumeration, adding hasMore and next as aliases. Each call passes
 * straight through to the wrapped enumeration.
 */
package CyraNor;

import java.util.Enumeration;

// Enumeration over the keys of a hashtable.
class KeyEnumeration implements Enumeration {
   private final Enumeration keys;

   KeyEnumeration(Enumeration keys) {
      this.keys = keys;
   }

   public boolean hasMoreElements() {
      return this.keys.hasMoreElements();
   }

   public Object nextElement() {
      return this.keys.nextElement();
   }

   public boolean hasMore() {
      return hasMoreElements();
   }

   public Object next() {
      return nextElement();
   }
}
