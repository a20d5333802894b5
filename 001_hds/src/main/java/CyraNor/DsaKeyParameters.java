package CyraNor;

// DSA key as big-endian numbers: domain p, q, g (and the optional j), public y, private x.
class DsaKeyParameters {
   public byte[] p;
   public byte[] q;
   public byte[] g;
   public byte[] j;
   public byte[] y;
   public byte[] x;
}
