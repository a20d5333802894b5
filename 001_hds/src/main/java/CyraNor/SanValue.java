/*
 * Converts a GeneralName between its DER contents and a text name, keyed by the low five tag bits.
 * For example, tag 0x87 gives type 7. Encoding turns the text back into bytes: IP via InetAddress,
 * registered IDs via OID contents, and other types as plain text bytes; any failure there throws
 * SnmpException naming the value. Decoding keeps the raw contents in data and sets name to null
 * when a type has no text form or its decoding throws.
 */
package CyraNor;

import java.net.InetAddress;

// GeneralName: the context tag number is the name type (1 email, 2 dns, 4 directory name, 6 uri, 7 ip, 8 rid).
// Types without a text form decode to a null name.
class SanValue extends Asn1Element {
   public String name;
   public int nameType;

   SanValue() {
      super(0x80);
   }

   @Override
   byte[] contents() {
      try {
         switch (this.tag & 0x1F) {
         case 7:
            // getByName yields 4 bytes for IPv4 and 16 for IPv6 text; a host name here may trigger
            // a DNS lookup.
            return InetAddress.getByName(this.name).getAddress();
         case 8:
            return DerBuilder.oidContents(this.name);
         default:
            return SnmpUtil.toBytes(this.name);
         }
      } catch (Exception e) {
         throw new SnmpException("Bad SubjectAltName value " + this.name + ".");
      }
   }

   @Override
   void parse(byte[] content) {
      // The raw bytes are kept before any conversion, so they survive a decode failure.
      this.data = content;
      this.nameType = this.tag & 0x1F;
      try {
         switch (this.nameType) {
         case 1: case 2: case 6:
            this.name = SnmpUtil.toText(content);
            break;
         case 4:
            DistinguishedName dn = new DistinguishedName();
            dn.decode(content);
            // A directory name is decoded as a full DistinguishedName and then formatted to text.
            this.name = KeyUtil.formatDistinguishedName(dn);
            break;
         case 7:
            this.name = InetAddress.getByAddress(content).getHostAddress();
            break;
         case 8:
            this.name = DerBuilder.oidFromContents(content);
            break;
         default:
            this.name = null;
         }
      } catch (Exception e) {
         this.name = null;
      }
   }
}
