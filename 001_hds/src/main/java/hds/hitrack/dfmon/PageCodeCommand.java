/*
 * Builds the 14-byte request for a page code and hands the reply to the DataBlock that the
 * device's DeviceLink keeps for that code. The code and sub-code fill bytes 6 and 7 of a copy of
 * TEMPLATE, and getCommandCode combines the same two values.
 */
package hds.hitrack.dfmon;

final class PageCodeCommand
  implements DeviceCommand
{
  private static final byte[] TEMPLATE = { 
    20, 0, 0, 10, 90, 0, 0, 0, 
    0, 0, 0, -50, 16, 0 };
  
  private byte code;
  
  private byte subCode;
  
  private DeviceRecord device;
  
  private int responseLength;
  
  private DeviceLink state;
  
  PageCodeCommand(int code, DeviceRecord device)
  {
    init((byte)code, device);
    subCode = 0;
  }
  
  /**
   * Selects page 62 with sub-code 8, the one case in which getRequestBytes also sets the last byte
   * to -128.
   */
  PageCodeCommand(int code, int page, DeviceRecord device)
  {
    init((byte)62, device);
    subCode = 8;
  }
  
  /**
   * Reads the device link once; parseResponse later uses this same link to find the record.
   */
  private void init(byte code, DeviceRecord device)
  {
    this.code = code;
    this.device = device;
    state = device.getDeviceLink();
    responseLength = state.getPageLength(code);
  }
  
  @Override
  public final byte[] getRequestBytes()
  {
    byte[] bytes = new byte[14];
    code = code;
    for (int i = 0; i < 14; i++) {
      bytes[i] = TEMPLATE[i];
    }
    bytes[6] = code;
    bytes[7] = subCode;
    if ((code == 62) && (subCode == 8)) {
      bytes[13] = -128;
    }
    return bytes;
  }
  
  @Override
  public final int getCommandCode()
  {
    // Returns the plain code when there is no sub-code; otherwise the code goes in the high byte,
    // so 62 and 8 give 62*256+8 = 15880.
    if (subCode == 0) {
      return code;
    }
    return (code << 8) + subCode;
  }
  
  @Override
  public final boolean parseResponse(byte[] bytes, byte pathState)
  {
    // If the link holds no record for this code, the reply is ignored. The payload offset is 20
    // when bit 0 of pathState is clear and 22 when it is set, and both paths return false.
    DataBlock response = state.getPageRecord(code);
    if (response == null) {
      return false;
    }
    response.parse(bytes, (pathState & 0x1) == 0 ? 20 : 22);
    return false;
  }
}
