package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

/** 
 *  Handles the requirements specific to the CB500 blade chassis device.
 *  Look to BladeDumpDevice for the code common to all blade devices.
 */

final class Cb500Record extends BladeDumpDevice {
    /**
     *   Internal name of this device
     */

    private static String MODEL_NAME = "CB500";

	//  Alarm codes

	static final String ALARM_CODES[] = {"PWR","ALM","WRN","LID"};

	//  Configuration sections

	static final String CONFIG_SECTIONS[] = {"dictionary","equipmentParameter"};

    /** 
     * Construct new Blade.
     */
    Cb500Record(String siteId,String alias,String ipv4_1,String serial)
    {
        super('\u0137',112,siteId,alias,ipv4_1,serial);
    }

    /**
     *  Construct device and load settings from the device file.
     *
     */
    Cb500Record(RandomAccessFile f) throws IOException {
        super('\u0137',f);
    }

    /**
     *  Collect the serial numbers of all CB500 devices and pass them on
     * together with the given user ID.
     */

    static void startDumpForAll(String userId) {
         // consider stays null when no CB500 device exists, and null is what purgeDirectory then
         // receives.
         List consider = null; 

         for (DeviceBase device = (DeviceBase) DeviceBase.firstDevice(); device != null; device = (DeviceBase) device.nextDevice()) {
             // 112 is the device code passed to the constructor. The mask drops the low four
             // status bits before comparing.
             if ((device.getStatusBits() & 0xff0) == 112) {
                 if (consider == null) consider = new LinkedList();
                 // Field 3 is the same field that names this device's data folder in getDetail.
                 consider.add(device.getFieldString(3));
             }
         }

         purgeDirectory(consider,userId);
     }

	/**
     *  Return common enumerated ID which identifies this device strain
     */
    @Override
    final int getDeviceCode() {
        // Must match the label code passed to CentralDumpFetch.getDeviceLabel in getTransport.
        return 6;
    }

    /**
     *  Override super method to return model, ID and name for this device.
     */
    @Override
    final String getFieldString(int fieldNumber) {
        switch(fieldNumber) {
            case -35: return MODEL_NAME;
            // BladeDumpDevice.startDumpFetch compares this exact string, though 500 is also its
            // default model.
            case -31: return "CB 500";
            case -10: return "Acme Compute Blade 500";

            default: {
                return super.getFieldString(fieldNumber);
            }
        }
    } 

    /**
     * Return path to folder where my unique data files live 
     */
    @Override
    final String getDetail() {
        // Each device gets its own folder under the CB500 directory, named by field 3.
        return FileStoreDevice.fileStorePath + File.separatorChar + "CB500" +
            File.separatorChar + getFieldString(3);
    }

    /**
     *  Get Transport information for CB500 Device
     */

    @Override
    final XmlNode getTransport() {

         // No transport entry is offered while central dump acquisition is switched off.
         if (ConfigManager.getBoolean("CentralDumpAcquisition") == false) return null;

         // TEMPORARY DEVICE??

         if (getFieldString(3).startsWith("TMP")) return null;
         
         // Definitely check if the Dump Device has been configured and is ready to issue a dump
 
         if (getDisplayStatus().equals("Available") == false) return null;

         // The entry is built only for a configured device with a usable dump login.
         XmlNode AA = new XmlNode("Systems");
         AA.setAttribute("Serial",getFieldString(3));
		 AA.setAttribute("DeviceType",CentralDumpFetch.getDeviceLabel(6));
	  	 AA.setAttribute("Polling","Dump");
         return AA;
     }

	// Use new JSON Detail page for all detail displays using sections
   
	@Override
	protected final String getJsonDetail(boolean mobile) {
		return new Cb500DumpPage(this,mobile).renderToString();
	}

    /**
     * Create new ChassisInfo object tailored to CB500 chassis devices.
     *
     */
    @Override
    final ChassisInfo createChassisInfo() {
        return new ChassisInfo(1, ALARM_CODES, CONFIG_SECTIONS); 
    }

    /**
     *  Write the report for the CB500 Device.
     */
    @Override
    protected final void onChar(char requestType) {
        // The placeholders in this pattern are filled in by writeReport.
        writeReport(requestType,"<siteid>_<serial>_<timestamp>_<unique>_CB500.xml");
    }

   /**
      * My LogFetch action has been selected from the browser.  
      * Kick off the dump fetch and generate the structure to report back to the client.
      */
     @Override
     protected final String getCustomField(String userInput) {

         XmlElement result = new XmlElement("dump");
 
         GenericDumpFetch.start(this);
         Logger.log(33100,"Starting Log Fetch");
 
         result.add(new XmlElement("note").add("text","LogFetch was started"));
         String p = "Log Fetch Started.";
		 result.add("error", true);
         result.add("errorText",p);

         return result.toString();
     }

     /**
      *  Return value to stuff in statusBits field.
      */
     @Override
     final int computeStatus(XmlNode deviceNode) {
         // deviceNode is not read, so the status is the same for every node.
         return 33;
     }
   
 } // end class Cb500Record
