package hds.hitrack.dfmon;

/**
 * Display page of a CB2000 I/O expansion unit (PzSystemData): the fibre page plus one table per
 * component group of the system data.
 */
final class IoeuDisplayPage extends FibreDisplayPage {

    IoeuDisplayPage(FibreDevice device, boolean showSystem) {
        super(device, showSystem);
    }

    IoeuDisplayPage(CgiRequest request) {
        super(request, 0);
        checkType();
    }

    IoeuDisplayPage(StringBuffer buffer, FibreDevice device) {
        super(buffer, device, device.getStatusBits() & 0xFF0);
        checkType();
    }

    /** Only a device of this family (432) is shown; any other leaves device null. */
    private void checkType() {
        if (device != null && (device.getStatusBits() & 0xFF0) == 432) {
            title = "CB2000 I/O Expansion Unit Display";
        } else {
            Logger.log(90600, "(IoeuDisplayPage) Invalid Device:" + device);
            device = null;
        }
    }

    @Override
    protected final void writeBody() {
        writeTable("Power Supply Module Table", null, 0, false);
        writeTable("Fan Table", null, 1, false);
        writeTable("PCIe Slot Table", null, 2, false);
        writeTable("Up Port Table", null, 3, false);
    }

    @Override
    protected final void buildBody() {
        summary.add(buildTable("Power Supply Module Table", 0));
        summary.add(buildTable("Fan Table", 1));
        summary.add(buildTable("PCIe Slot Table", 2));
        summary.add(buildTable("Up Port Table", 3));
    }
}
