/*
 * Report page for the VSP E990: each constructor passes its arguments unchanged to
 * DeviceReportPage, then sets title.
 */
package hds.hitrack.dfmon;

public final class VspE990Device
extends DeviceReportPage {
    VspE990Device(DkcMonitor pMonitor, boolean readOnly) {
        super(pMonitor, readOnly);
        this.title = "VSP E990";
    }

    VspE990Device(CgiRequest callingCgi) {
        super(callingCgi);
        this.title = "VSP E990";
    }

    VspE990Device(StringBuffer originator, Device targetDevice) {
        super(originator, targetDevice);
        this.title = "VSP E990";
    }
}
