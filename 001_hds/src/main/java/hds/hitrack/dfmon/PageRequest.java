/*
 * Requests a page-62 sub-page and loads the reply into the matching DataBlock on the device's
 * link; construction opens a handle on that link.
 */
package hds.hitrack.dfmon;

final class PageRequest
        implements DeviceCommand {

    private static final byte[] requestTemplate = {20, 0, 0, 10, -31, 0, 62, 8, 0, 0, 0, 0, 0, 0, 96, 0, 0, 0};
    private byte opcode;
    private int handle;
    private int pageNumber;
    private DeviceRecord device;
    private DeviceLink session;

    PageRequest(DeviceRecord dev) {
        initialize((byte) 62, dev);
        pageNumber = 8;
    }

    PageRequest(DeviceRecord dev, int family) {
        initialize((byte) 62, dev);
        pageNumber = family;
    }

    /**
     * The type argument is not used, and the opcode is always 62.
     */
    private void initialize(byte type, DeviceRecord dev) {
        opcode = 62;
        device = dev;
        session = device.getLink();
        handle = session.openHandle((byte) 62);
    }

    @Override
    public final byte[] buildRequest() {
        byte[] pkt = new byte[18];
        int opcode = this.opcode;
        for (int i = 0; i < 18; i++) {
            pkt[i] = requestTemplate[i];
        }
        pkt[7] = (byte) pageNumber;

        return pkt;
    }

    @Override
    public final int getCommandId() {
        // The sub-page is added to 0x3E00, so sub-page 8 gives 0x3E08.
        return 0x3E00 + pageNumber;
    }

    @Override
    public final boolean parseResponse(byte[] pkt, byte transLinkFlags) {
        // Sub-page 8 loads into block 62, and any other sub-page loads into 15872 plus its number,
        // so sub-page 1 gives 15873.
        int pageCode = pageNumber != 8 ? 15872 + pageNumber : 62;

        DataBlock page;
        if ((page = session.getBlock(pageCode)) == null) {
            return false;
        }

        // Data starts at byte 22 when flag bit 0x1 is set, and at byte 20 otherwise; both paths
        // return false.
        page.load(pkt, (transLinkFlags & 0x1) == 0 ? 20 : 22);

        return false;
    }
}
