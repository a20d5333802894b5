/*
 * Holds an EdDSA curve id and names it; any id other than 3 is named Ed448.
 */
package CyraNor;

// EdDSA curve: 3 Ed25519, 4 Ed448.
class EdCurve {
   private final int id;

   EdCurve(int id) {
      this.id = id;
   }

   int getId() {
      return this.id;
   }

   String getName() {
      return this.id == 3 ? "Ed25519" : "Ed448";
   }
}
