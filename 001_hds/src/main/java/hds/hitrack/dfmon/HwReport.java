package hds.hitrack.dfmon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * A Hardware Report is an XML file read from a device.
 */
final class HwReport { 

	// symbolic constants for table rows:
	private static int ROW_ONE = 1;
	private static int ROW_TWO = 2;
	private static int ROW_THREE = 3;
	private static int ROW_FOUR = 4;
	private static int ROW_FIVE = 5;
	
	/** Base for error codes in the hw parser. This space has 90XXX. */
	private static final int ERROR_BASE = 90000;
	
	private int clusterNodeId;
	private String serialNumber;
	private String nasOsVersion;
	private String bootDate;
	private String productName;

	/** FRU sub-units of this device, keyed by unit name and index. */
	private Hashtable fruUnits;
	
	/** Default constructor. */
	HwReport() {
		fruUnits = new Hashtable();
	}
	
	/**
	 * A helper parse function that checks if a change has occurred on the field,
	 * logs if it has and returns the new value. Old value handed back if there is
	 * no change, or an exception occurs.
	 *
	 * @return String either newly parsed or the older value.
	 */
	private static String checkAndStore(String sCurrent, XmlNode nodeOwner, String sField) {
		try {
			String sNew = childText(nodeOwner, sField);
			// The first read stores the value without logging. A missing element reads as "", so
			// it is logged as a change to "".
			if (sCurrent == null)
				return sNew;
			else if (sCurrent.equals(sNew))
				return sCurrent;
			else {
				Logger.log( 90100 , sField + " Changed from " + sCurrent + " to " + sNew);
				return sNew;
			}
		} catch (NullPointerException npe) {
			Logger.log( 90500 , "checkAndStore Null: " + sCurrent + "/" + sField);
		}
		return sCurrent;
	}

	/**
	 * Get a field by row index. */ 
	final String getColumn(int idx) {
		switch (idx) {
		case 1:
			return Integer.toString(clusterNodeId);
		case 2:
			return serialNumber;
		case 3:
			return nasOsVersion;
		case 4:
			return bootDate;
		case 5:
			return productName;
		default:
			return "HW Row Invalid: " + idx;
		}
	}

	/** 
	 * Get my units for the FRU table so they can be viewed.
	 * @return Hashtable containing the units currently seen.
	 */
	final Hashtable getFruUnits() { return fruUnits; }

	/**
	 * Get the value of a child node with the given name.
	 * @param node XmlNode
	 * @param sName String element name
	 * @return String child element value, empty if missing
	 */
	private static String childText(XmlNode node, String sName) {
		try {
			XmlNode nodeChild = node.getChild(sName);
			return nodeChild.value;
		} catch (NullPointerException npe) {
		}
		return "";
	}
	
	/**
	 * Parse an HW report, logging failures.
	 * @param s String contents of the file to parse.
	 * @return int status code: 1=ok, 2=report could not be read, 3=a unit was already failed, 4=a unit has just failed. 
	 */
	final int readFrom(String s) {
		return parseXml(s, false);
	}

	/** Parses the HW report file at path; a missing or unreadable file returns 2. */
	final int load(String path, boolean bSilent) {
		try {
			return parseXml(new String(Files.readAllBytes(Paths.get(path))), bSilent);
		} catch (IOException e) {
			if (!bSilent) Logger.log( 90502 , "HX_HW.load() " + path + ": " + e);
			return 2;
		}
	}
	
	/**
	 * Parse the interesting parts of an HW report.
	 * 
	 * @param s String contents of the XML file to parse, including all elements.
	 * @param bSilent boolean true to suppress logging of parse failures
	 * @return int status code: 1=ok, 2=report could not be read, 3=a unit was already failed, 4=a unit has just failed. 
	 */
	final int parseXml(String s, boolean bSilent) {
		int iReturn = 1;
		try {
			// create the parser
			XmlParser parser = new XmlParser(s, bSilent);
			XmlNode nodeTop = parser.getRoot();
			
			// check for the top-level element
			if (nodeTop == null || !nodeTop.name.equals("Report"))
				throw new ConfigException("No Top-Level Element");

			// retrieve the unit information
			XmlNode nodeUnit = nodeTop.getChild("Unit");
			if (nodeUnit == null)
				throw new ConfigException("No <Unit> Element");
			// ClusterNodeID
			String sTemp = childText(nodeUnit, "ClusterNodeId");
			try {
				int iTemp = Integer.parseInt(sTemp);
				// clusterNodeId starts at 0, so the first report with a non-zero id logs a change.
				if (iTemp != this.clusterNodeId) {
					Logger.log( 90100 , "ClusterNodeId Changed from " + this.clusterNodeId + " to " + iTemp);
					this.clusterNodeId = iTemp;
				}
			} catch (NumberFormatException nfe) {
				if (ConfigManager.hasFlags(4096)) 
					Logger.log( 90501 , "ClusterNodeId Not Numeric: " + sTemp);
			}
			// other unit fields
			this.serialNumber = checkAndStore(this.serialNumber, nodeUnit, "SerialNumber");
			this.nasOsVersion = checkAndStore(this.nasOsVersion, nodeUnit, "NasOsVersion");
			this.bootDate = checkAndStore(this.bootDate, nodeUnit, "BootDate");
			// ProductName is reset on every parse, so a report without that element sets it to
			// NOT_SET.
			this.productName = "NOT_SET";
			XmlNode nodeChild = nodeUnit.getChild("ProductName");
			if (nodeChild != null)
				this.productName = nodeChild.value;
			
			// retrieve the configuration data node
			XmlNode nodeConfig = nodeTop.getChild("Config");
			if (nodeConfig == null)
				throw new ConfigException("No <Config> Element");

			String[] saUnitNames = nodeConfig.getChildNames();
			for (String s2 : saUnitNames) {
				// A null name ends the scan of the remaining unit names.
				if (s2 == null) break;
				XmlNode[] blades = nodeConfig.getChildren(s2);
				for (XmlNode b : blades) {
					String sIndex = childText(b, "Index");
					String sSlot = childText(b, "Slot");
					String sType = childText(b, "Type");
					String sState = childText(b, "Status");
					// key uses the index offset by 1000; 0 if the index is not numeric
					int iTemp;
					try { 
						iTemp = Integer.parseInt(sIndex);
						iTemp += 1000;
					} catch (NumberFormatException nfe) {
						// A non-numeric Index maps to key "[0]", so all such units of one name
						// share a single entry. Index -1000 maps there too.
						iTemp = 0;
					}
					// For example, unit "Fan" with Index 2 gets the key "Fan[1002]".
					String sKey = s2 + "[" + iTemp + "]";

					// check for this record, create if necessary
					FruUnit fruFound = (FruUnit)fruUnits.get(sKey);
					if (fruFound == null) {
						fruFound = new FruUnit(s2, sIndex);
						fruUnits.put(sKey, fruFound);
					}
					// a unit already failed gives 3 unless a new failure was seen
					if (fruFound.isFailed() && iReturn != 4)
						iReturn = 3;
					// update the fru unit to the state we've just read in. if it has just failed, return 4.
					if (fruFound.update(sSlot, sType, sState)) {
						iReturn = 4;
					}
				}
			}
			
		} catch (ConfigException cx) {
			if (!bSilent) Logger.log( 90502 , "HX_HW.read() failure: " + cx);
			// Fields and units read before the failure keep their new values.
			return 2;
		}
		return iReturn;
	}
}
