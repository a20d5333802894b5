/*
 * Requests one configuration page and hands its bytes to a ResponseHandler under the caller's tag.
 * The constructor splits the packed page number and looks up the expected length on the device's
 * link. Page 62 gets its own request layout and command id, and parseResponse compares the
 * reported length with the expected one.
 */
package hds.hitrack.dfmon;

final class ConfigPageCommand
        implements DeviceCommand {

    private static final byte[] request62Template = {20, 0, 0, 10, -31, 0, 62, 53, 0, 0, 0, 0, 0, 0, 96, 0, 0, 0};
    private static final byte[] requestTemplate = {20, 0, 0, 10, 90, 0, 0, 0, 0, 0, 0, -50, 16, 0};
    private int expectedLength;
    private short pageCode;
    private short subPage;
    private short pageOffset;
    private int requestTag;
    private ResponseHandler handler;
    private DeviceRecord device;
    private DeviceLink session;


    private ConfigPageCommand() {
    }

    ConfigPageCommand(DeviceRecord dev, ResponseHandler theHandler, int pageNum, int rqTag) {
        handler = theHandler;
        device = dev;
        // The page number is packed as three bytes, so 0x3E0102 gives page 62, sub-page 1 and
        // offset 2.
        pageCode = (short) (pageNum >> 16 & 0xFF);
        subPage = (short) (pageNum >> 8 & 0xFF);
        pageOffset = (short) (pageNum & 0xFF);
        requestTag = rqTag;
        session = device.getLink();
        if (pageCode == 62) {
            // Page 62 lengths are keyed by page and sub-page, so 62 and 1 give 15873, the same
            // value getCommandId returns.
            expectedLength = session.pageLength((pageCode << 8) + subPage);
        } else {
            expectedLength = session.pageLength(pageCode);
        }
    }

    @Override
    public final byte[] buildRequest() {
        byte[] template = pageCode != 62 ? requestTemplate : request62Template;
        byte[] pkt = new byte[template.length];
        for (int i = 0; i < template.length; i++) {
            pkt[i] = template[i];
        }
        if (pageCode != 62) {
            pkt[6] = (byte) pageCode;
        } else {
            pkt[7] = (byte) subPage;
            pkt[8] = (byte) pageOffset;
        }
        return pkt;
    }

    @Override
    public final int getCommandId() {
        if (pageCode != 62) {
            return pageCode;
        }
        return (pageCode << 8) + subPage;
    }

    @Override
    public final boolean parseResponse(byte[] resp, byte transLinkFlags) {
        if (resp.length < 60) {
            Logger.log(90600, "Short Response: " +
                    resp.length + "  PageCode " + ByteUtils.formatHex(pageCode, 2) + "_" + ByteUtils.formatHex(subPage, 2));
            return false;
        }
        int reportedLen;
        if (pageCode != 62) {
            // The reported length is the 2-byte field at 23 plus 3, or for page 62 the 4-byte
            // field at 26 plus 8.
            reportedLen = (int) ByteUtils.readBigEndian(resp, 23, 2) + 3;
        } else {
            reportedLen = (int) ByteUtils.readBigEndian(resp, 26, 4) + 8;
        }
        // A mismatch is only logged, and the page is still built at the reported length.
        if (reportedLen != expectedLength) {
            Logger.log(90500, "Dfsc3EConfig: Length MisMatch! pc" + ByteUtils.formatHex(pageCode, 2) +
                    (subPage == 0 ? "" : ByteUtils.formatHex(subPage, 2)) + "  actual/expected = x" +
                    ByteUtils.formatHex(reportedLen - 8, 8) + " / x" + ByteUtils.formatHex(expectedLength - 8, 8));
        }
        byte[] page = new byte[reportedLen];
        // Page bytes start at offset 22; if the reply ends early, the rest of the page stays zero.
        int i = 22;
        for (int j = 0; (i < resp.length) && (j < page.length); j++) {
            page[j] = resp[i];
            i++;
        }
        handler.onResponse(requestTag, page);
        return true;
    }
}
