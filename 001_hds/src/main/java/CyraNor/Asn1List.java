/*
 * Keeps an ordered list of elements under one tag. contents() writes each item's encode() in
 * order, so an item marked not present adds nothing. parse() clears the list and rebuilds it from
 * the content bytes, making each item with the factory and letting it report its own length.
 */
package CyraNor;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.function.Supplier;

// SEQUENCE OF / SET OF: the items are encoded in order; decoding makes each item with the factory.
class Asn1List extends Asn1Element {
   public Vector items = new Vector();
   private final Supplier<Asn1Element> factory;

   Asn1List(int tag, Supplier<Asn1Element> factory) {
      super(tag);
      this.factory = factory;
   }

   void add(Asn1Element item) {
      this.items.add(item);
   }

   Asn1Element get(int index) {
      return (Asn1Element)this.items.get(index);
   }

   int count() {
      return this.items.size();
   }

   @Override
   byte[] contents() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < count(); i++) {
         byte[] b = get(i).encode();
         out.write(b, 0, b.length);
      }
      return out.toByteArray();
   }

   @Override
   void parse(byte[] content) {
      this.items.clear();
      // Each item's decodeAt returns the bytes it took, so off moves to the next item, e.g. items
      // of 5 and 7 bytes take off from 0 to 5 to 12; empty content leaves the list empty.
      for (int off = 0; off < content.length; ) {
         Asn1Element item = this.factory.get();
         off += item.decodeAt(content, off);
         add(item);
      }
   }
}
