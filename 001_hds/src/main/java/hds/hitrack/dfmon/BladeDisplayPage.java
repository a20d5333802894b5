package hds.hitrack.dfmon;

/**
 * Display page of a CB2000 chassis (SymphonySys): the fibre page plus one table per
 * component group of the system data.
 */
final class BladeDisplayPage extends FibreDisplayPage {

    BladeDisplayPage(FibreDevice device, boolean showSystem) {
        super(device, showSystem);
    }

    BladeDisplayPage(CgiRequest request) {
        super(request, 0);
        checkType();
    }

    BladeDisplayPage(StringBuffer buffer, FibreDevice device) {
        super(buffer, device, device.getStatusBits() & 0xFF0);
        checkType();
    }

    /** Only a device of this family (176) is shown; any other leaves device null. */
    private void checkType() {
        if (device != null && (device.getStatusBits() & 0xFF0) == 176) {
            title = "CB2000 Blade Display";
        } else {
            Logger.log(90600, "(BladeDisplayPage) Invalid Device:" + device);
            device = null;
        }
    }

    @Override
    protected final void writeBody() {
        writeTable("Blade Table", null, 0, false);
        writeTable("Management Module Table", null, 1, false);
        writeTable("Switch Module Table", null, 2, false);
        writeTable("Fan Table", null, 3, false);
        writeTable("Power Supply Table", null, 4, false);
        writeTable("PCI Riser Table", null, 5, false);
    }

    @Override
    protected final void buildBody() {
        summary.add(buildTable("Blade Table", 0));
        summary.add(buildTable("Management Module Table", 1));
        summary.add(buildTable("Switch Module Table", 2));
        summary.add(buildTable("Fan Table", 3));
        summary.add(buildTable("Power Supply Table", 4));
        summary.add(buildTable("PCI Riser Table", 5));
    }
}
