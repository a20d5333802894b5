package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// -----------------------------------------------------------------------------------
// VSP E990 device
public final class VspE990Monitor extends DkcMonitor {

    // Constructor to create a new device
    public VspE990Monitor(String siteName, String siteLocation, String addressA, String addressB, String serialNumber, String siteId)
    {
        super(siteName, siteLocation, addressA, addressB, serialNumber, siteId,
              "VSP E990",
              "HM900",
              '\u0105',
              "4",
              32);
    } // end constructor(...)

    // Constructor for restore from file
    public VspE990Monitor(RandomAccessFile raf) throws IOException {
      super(raf, "VSP E990", "HM900", '\u0105', "4");
    } // end constructor reading from DataStore

    @Override
    final int getDeviceCode() {
        // Fixed code 45, whatever the device state.
        return 45;
    }

    @Override
    protected final String getJsonDetail(boolean scripting) {
         // A new VspE990Device is built on each call, with scripting passed through.
         VspE990Device jd = new VspE990Device(this, scripting);
         return jd.buildReport();
    }
} // end class
