/*
 * Sends a fixed inquiry request and reads the product serial from the reply; getProductSerial
 * returns "*unknown" until a reply has parsed.
 */
package hds.hitrack.dfmon;

final class InquiryCommand implements DeviceCommand {
    
    private static final byte[] requestTemplate = {20, 0, 0, 10, 18, 0, 0, 0, -72, 0, 0, 0, 0, 0};
    private String productSerial;
    private DeviceRecord device;

    
    InquiryCommand(DeviceRecord dev) {
        device = dev;
        productSerial = "*unknown";
    }
    
    @Override
    public final byte[] buildRequest() {
        byte[] pkt = new byte[requestTemplate.length];
        for (int i = 0; i < requestTemplate.length; i++) {
            pkt[i] = requestTemplate[i];
        }
        return pkt;
    }
    
    @Override
    public final int getCommandId() {
        return -1;
    }
    
    final String getProductSerial() {
        return productSerial;
    }
    

    @Override
    public final boolean parseResponse(byte[] pkt, byte transLinkFlags) {
        // Flag bit 0x2 shifts every field by 2 bytes, and a reply shorter than that offset plus 28
        // is rejected and leaves the serial unchanged.
        int idOffset = (transLinkFlags & 0x2) == 0 ? 0 : 2;
        if (pkt.length < idOffset + 28) {
            return false;
        }
        
        // Takes eight bytes from offset 20, decoded with the platform default charset and
        // upper-cased.
        productSerial = new String(pkt, idOffset + 20, 8).toUpperCase();
        // For a serial with this prefix and a reply longer than offset plus 48, a second 8-byte
        // field at offset 36 that ends in "D60H" swaps the serial for the padded 8-character value
        // below.
        if ((pkt.length > idOffset + 48) && (productSerial.startsWith("DF600"))) {
            String modelSerial = new String(pkt, idOffset + 36, 8).trim().toUpperCase();
            Logger.log(90100, "(DfscInquiry)product serial = " + modelSerial);
            if (modelSerial.endsWith("D60H")) {
                productSerial = "DF600H  ";
            }
        }
        
        return true;
    }
    
    private static void noOp() {
    }
}
