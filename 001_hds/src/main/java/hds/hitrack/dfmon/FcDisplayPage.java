/*
 * Specializes the fibre display page for Fibre Channel devices. Both public constructors accept
 * only devices whose status bits masked with 4080 equal 48. They set the title for such devices,
 * and otherwise log code 90600 and null the device. The body has two tables, revisions at index 0
 * and sensors at index 1, which are either written directly or added to the summary.
 */
package hds.hitrack.dfmon;

final class FcDisplayPage extends FibreDisplayPage {
    private FcConnUnitRecord controlUnit;
    private long timestamp;
    private int counter;

    private FcDisplayPage(FibreDevice device, boolean hostName) {
        super(device, hostName);
    }

    FcDisplayPage(CgiRequest request) {
        super(request, 0);
        // 4080 is 0xFF0, covering bits 4 to 11. For example, status 0x35 & 0xFF0 = 0x30 = 48,
        // which is accepted.
        switch (this.device.getStatusBits() & 4080) {
            case 48: {
                this.title = "Fibre Channel Device Display";
                break;
            }
            default: {
                Logger.log(90600, "(CGI_FcDisplay) Invalid Device:" + this.device);
                this.device = null;
            }
        }
    }

    FcDisplayPage(StringBuffer buffer, FibreDevice device) {
        // This constructor passes the same masked value to the superclass before the check below.
        super(buffer, device, device.getStatusBits() & 4080);
        switch (this.device.getStatusBits() & 4080) {
            case 48: {
                this.title = "Fibre Channel Device Display";
                break;
            }
            default: {
                Logger.log(90600, "(CGI_FcDisplay) Invalid Device:" + this.device);
                this.device = null;
            }
        }
    }

    @Override
    protected final void writeBody() {
        // The two tables differ in index and in the final flag, which is true only for the sensor
        // table.
        this.writeTable("Control Unit Revisions Table", null, 0, false);
        this.writeTable("Control Unit Sensor Table", null, 1, true);
    }

    @Override
    protected final void buildBody() {
        this.summary.add(this.buildTable("Control Unit Revisions Table", 0));
        this.summary.add(this.buildTable("Control Unit Sensor Table", 1));
    }
}
