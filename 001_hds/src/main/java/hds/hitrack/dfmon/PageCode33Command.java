/*
 * Requests page code 51 from a device and keeps the reply in one of two forms, chosen by the
 * constructor's sync flag. In direct mode, parseResponse wraps the bytes in a DeviceLink picked
 * from the model family and returns false. Otherwise it scans for the page, copies its raw bytes
 * and returns true. getPageData returns whichever form the mode filled, or null before any reply
 * has been stored.
 */
package hds.hitrack.dfmon;

final class PageCode33Command
  implements DeviceCommand
{
  private static final int TIMEOUT_MS = 90000;
  private static final byte[] TEMPLATE = { 20, 0, 0, 10, 90, 0, 51, 0, 0, 0, 0, -50, 16, 0 };
  private DeviceRecord device;
  private boolean directMode = true;
  private DeviceLink response;
  private byte[] rawPage;
  
  private PageCode33Command(DeviceRecord device)
  {
    this.device = device;
    response = null;
    rawPage = null;
  }
  
  PageCode33Command(DeviceRecord device, boolean sync)
  {
    directMode = sync;
    this.device = device;
    rawPage = null;
  }
  
  @Override
  public final byte[] getRequestBytes()
  {
    // Returns a fresh copy on each call, so callers may change it without touching TEMPLATE.
    byte[] bytes = new byte[14];
    for (int i = 0; i < 14; i++) {
      bytes[i] = TEMPLATE[i];
    }
    return bytes;
  }
  
  @Override
  public final int getCommandCode()
  {
    return 51;
  }
  
  final byte[] getPageData()
  {
    if (directMode)
    {
      if (response == null) {
        return null;
      }
      return response.getData();
    }
    return rawPage;
  }
  
  final DeviceLink getResponse()
  {
    return response;
  }
  
  @Override
  public final boolean parseResponse(byte[] bytes, byte pathState)
  {
    int index;
    if (!directMode)
    {
      // Skip the header and look for the page code byte
      index = 16;
      while ((index < bytes.length) && (bytes[index] != 51)) {
        index++;
      }
      // Needs the page byte plus two length bytes after it; if the scan ran off the end, nothing
      // is stored and rawPage keeps its previous value.
      if ((index + 2 >= bytes.length) || (bytes[index] != 51))
      {
        Logger.log(90601, "DfscPageCode33: FAILED TO FIND START OF PAGECODE33");
        return true;
      }
      // Reads a big-endian length from the two bytes after the page byte; for example, 0x01 0x04
      // gives 260. Copying starts at the page byte itself and stops early at the end of the array,
      // leaving the rest of rawPage zero.
      int size = (StringUtil.toUnsigned(bytes[(index + 1)]) << 8) 
        + StringUtil.toUnsigned(bytes[(index + 2)]);
      
      rawPage = new byte[size];
      for (int i = 0; (i < size) && (index < bytes.length); i++) {
        rawPage[i] = bytes[(index++)];
      }
      return true;
    }
    // Masks the model code to its family: 0x0C0 (192) gives DfArray and 0x0D0 (208) gives
    // FrameDevice; other families are logged and leave response as it was.
    switch (device.getModelCode() & 0xFF0)
    {
    case 192: 
      response = new DfArray(bytes);
      break;
    case 208: 
      response = new FrameDevice(bytes);
      break;
    default: 
      Logger.log(90602, "DfscPageCode33: No Device matches 0x" + 
        StringUtil.toHex(device.getModelCode(), 8));
    }
    return false;
  }
}
