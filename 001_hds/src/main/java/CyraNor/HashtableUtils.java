/*
 * Static helpers over raw Hashtables. put turns a null value into a removal, because Hashtable.put
 * throws on null values.
 */
package CyraNor;

import java.util.Hashtable;

// Hashtable helpers: putting a null value removes the key.
class HashtableUtils {
   static void put(Hashtable table, Object key, Object value) {
      if (value == null) {
         table.remove(key);
      } else {
         table.put(key, value);
      }
   }

   static Object get(Hashtable table, Object key) {
      return table.get(key);
   }

   static int size(Hashtable table) {
      return table.size();
   }

   /**
    * Wraps the table's key enumeration, whose order, like any Hashtable's, is unspecified.
    */
   static KeyEnumeration keys(Hashtable table) {
      return new KeyEnumeration(table.keys());
   }

   static void copy(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
      System.arraycopy(src, srcOffset, dest, destOffset, length);
   }
}
