/*
 * An immutable record of one extension. getValue returns the stored array itself rather than a
 * copy.
 */
package CyraNor;

// A certificate extension: OID, encoded value and critical flag.
class ExtensionHolder {
   private final String oid;
   private final byte[] value;
   private final boolean critical;

   ExtensionHolder(String oid, byte[] value, boolean critical) {
      this.oid = oid;
      this.value = value;
      this.critical = critical;
   }

   String getOid() {
      return this.oid;
   }

   byte[] getValue() {
      return this.value;
   }

   boolean isCritical() {
      return this.critical;
   }
}
