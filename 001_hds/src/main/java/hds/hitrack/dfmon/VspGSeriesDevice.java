/*
 * Report page for the VSP G/F130 to G/F900 models: every constructor passes its arguments
 * unchanged to DeviceReportPage, then sets title to that model list.
 */
package hds.hitrack.dfmon;

public final class VspGSeriesDevice
extends DeviceReportPage {
    VspGSeriesDevice(DkcMonitor pMonitor, boolean readOnly) {
        super(pMonitor, readOnly);
        this.title = "VSP G/F130, G/F350, G/F370, G/F700, G/F900";
    }

    VspGSeriesDevice(CgiRequest callingCgi) {
        super(callingCgi);
        this.title = "VSP G/F130, G/F350, G/F370, G/F700, G/F900";
    }

    VspGSeriesDevice(StringBuffer originator, Device targetDevice) {
        super(originator, targetDevice);
        this.title = "VSP G/F130, G/F350, G/F370, G/F700, G/F900";
    }
}
