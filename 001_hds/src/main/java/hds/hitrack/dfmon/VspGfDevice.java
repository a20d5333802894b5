package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// -----------------------------------------------------------------------------------
// VSP G/F130, G/F350, G/F370, G/F700, G/F900 device
public final class VspGfDevice extends DkcMonitor {

    // Constructor to create a new device
    public VspGfDevice(String siteName, String siteLocation, String addressA, String addressB, String serialNumber, String siteId)
    {
        super(siteName, siteLocation, addressA, addressB, serialNumber, siteId,
              "VSP G/F130, G/F350, G/F370, G/F700, G/F900",
              "HM850",
              '\u0104',
              "2",
              16);
    } // end constructor(...)

    // Constructor for restore from file
    public VspGfDevice(RandomAccessFile raf) throws IOException {
      super(raf, "VSP G/F130, G/F350, G/F370, G/F700, G/F900", "HM850", '\u0104', "2");
    } // end constructor reading from DataStore

    @Override
    final int getDeviceCode() {
        // Fixed code 44, whatever the device state.
        return 44;
    }

    @Override
    protected final String getJsonDetail(boolean scripting) {
         // A new VspGSeriesDevice is built on each call, with scripting passed through.
         VspGSeriesDevice jd = new VspGSeriesDevice(this, scripting);
         return jd.buildReport();
    }
} // end class
