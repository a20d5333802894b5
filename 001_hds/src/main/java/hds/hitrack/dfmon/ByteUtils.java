package hds.hitrack.dfmon;

/** StringUtil under the name that the byte-record classes use. */
final class ByteUtils extends StringUtil {
}
