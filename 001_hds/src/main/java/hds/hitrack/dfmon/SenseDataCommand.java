/*
 * Sends a fixed 6-byte sense request under command code -2 and logs the reply. It logs the sense
 * key name taken from the low four bits of byte 2, then a hex dump. parseResponse returns true in
 * every path.
 */
package hds.hitrack.dfmon;

final class SenseDataCommand
  implements DeviceCommand
{
  private static final byte[] TEMPLATE = { 3, 0, 0, 64, 0, 0 };
  private DeviceRecord device;
  private static final String[] SENSE_KEY_NAMES = { "No Sense", 
    "Recovered Error", "Not Ready", "Medium Error", 
    "Hardware Error", "Illegal Request", "Unit Attention", "Data Protect", 
    "Blank Check", "Status 9", "Copy Aborted", "Aborted Command", 
    "Equal", "Volume Overflow", "Miscompare", "Reserved 15" };
  
  SenseDataCommand(DeviceRecord device)
  {
    this.device = device;
  }
  
  @Override
  public final byte[] getRequestBytes()
  {
    byte[] bytes = new byte[6];
    for (int i = 0; i < 6; i++) {
      bytes[i] = TEMPLATE[i];
    }
    return bytes;
  }
  
  @Override
  public final int getCommandCode()
  {
    return -2;
  }
  
  @Override
  public final boolean parseResponse(byte[] bytes, byte senseCode)
  {
    // The mask keeps the index within the 16 names; the key is logged before the length checks
    // run.
    if (bytes.length > 2) {
      Logger.log(200, "Sense Key: " + SENSE_KEY_NAMES[(bytes[2] & 0xF)]);
    }
    int length = bytes.length;
    // The dump is capped at 64 bytes, and a reply shorter than 16 bytes is logged without a dump.
    if (length > 64)
    {
      length = 64;
      Logger.log(200, "Sense Data cut to 64 bytes from " + bytes.length);
    }
    if (length < 16)
    {
      Logger.log(200, "Insufficent Sense Data: " + bytes.length);
      return true;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++)
    {
      sb.append(StringUtil.toHex(bytes[i], 2));
      sb.append(' ');
      // After every eighth byte the index of that byte is appended, so bytes 0 to 7 are followed
      // by [7] and bytes 8 to 15 by [15].
      if ((i & 7) == 7)
      {
        sb.append('[');
        sb.append(i);
        sb.append("] ");
      }
    }
    Logger.log(200, "Sense Data: " + sb.toString());
    return true;
  }
}
