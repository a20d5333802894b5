/*
 * Holds one fixed 221-byte text record describing a fibre device, with every field at a fixed byte
 * offset. The first constructor fills a space-padded record from the device: signature, timestamp,
 * description, name, manufacturer, type, firmware, address and status, ending in CR LF. The second
 * constructor rebuilds a record whose four signature bytes have already been read, and reads the
 * rest from a stream. fieldValue reads some fields back as strings, and the setters patch the
 * status, event and date bytes in place.
 */
package hds.hitrack.dfmon;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

//==============================================================
class FcReport {

	private static final int ERROR_BASE = 90000;
	private static final String HEADER_SIGNATURE = "HTKA";
	private static int DESC_LENGTH = 40;
	private static int NAME_LENGTH = 40;
	private static int ADDRESS_LENGTH = 40;
	private static int MFR_LENGTH = 20;
	private static int FIRMWARE_LENGTH = 15;
	private static int SIGNATURE_LENGTH = 4;
	private static int REPORT_DATE_LENGTH = 14;
	/**
	 * Each field runs up to the next offset. For example, the description spans bytes 23 to 62 (40
	 * bytes), reserved spans 195 to 218, and CR LF fills 219 and 220 of the 221 bytes.
	 */
	private static int FIELD_SIGNATURE = 0;
	private static int FIELD_SEND_TIME = 4;
	private static int FIELD_SEND_DATE = 10;
	private static int FIELD_LOCAL_TIME = 16;
	private static int FIELD_DESC = 23;
	private static int FIELD_NAME = 63;
	private static int FIELD_ADDRESS = 103;
	private static int FIELD_STATUS = 143;
	private static int FIELD_EVENT = 144;
	private static int FIELD_REPORT_DATE = 145;
	private static int FIELD_MFR = 159;
	private static int FIELD_TYPE = 179;
	private static int FIELD_FIRMWARE = 180;
	private static int FIELD_RESERVED = 195;
	private static int FIELD_TERMINATOR = 219;
	private static int RECORD_LENGTH = 221;

	private byte [] buffer;
	private boolean valid;
	private String ipLabel;
	private int sequence;

	//===================================
	private FcReport(FibreDevice fcDev) {
		boolean hideIP = ConfigManager.getBoolean("HideIPaddresses");
		NetworkAddress mgmtAddr = fcDev.getInterface(1);
		buffer = new byte[RECORD_LENGTH];
		// Filling with spaces keeps unwritten fields blank, including reserved, event and report
		// date, and type and firmware when no system data exists.
		Arrays.fill(buffer, (byte) ' ');
		StringUtil.copyInto(HEADER_SIGNATURE, buffer, FIELD_SIGNATURE, SIGNATURE_LENGTH);
		// The timestamp is given 12 bytes, so it covers both send time (4 to 9) and send date (10
		// to 15).
		StringUtil.copyInto(StringUtil.formatDate(new Date(),
			StringUtil.TIMESTAMP_FORMAT), buffer, FIELD_SEND_TIME, FIELD_LOCAL_TIME - FIELD_SEND_TIME);
		StringUtil.copyInto(fcDev.getFieldString(4), buffer, FIELD_LOCAL_TIME, FIELD_DESC - FIELD_LOCAL_TIME);
		StringUtil.copyInto(fcDev.getFieldString(0), buffer, FIELD_DESC, DESC_LENGTH);
		StringUtil.copyInto(fcDev.getFieldString(1), buffer, FIELD_NAME, NAME_LENGTH);
		StringUtil.copyInto(fcDev.getFieldString(3), buffer, FIELD_MFR, MFR_LENGTH);
		// refresh runs before getSystemData; type and firmware are copied only when that call
		// returns data.
		fcDev.refresh();
		PollingDevice systemData;
		if ((systemData = fcDev.getSystemData()) != null) {
			buffer[FIELD_TYPE] = systemData.getTypeCode();
			StringUtil.copyInto(systemData.getFieldText(-2),
				buffer, FIELD_FIRMWARE, FIRMWARE_LENGTH);
		}
		// The address is written only when interface 1 exists. When HideIPaddresses is set, the
		// configured HiddenIPtext, or "hidden" by default, replaces the host.
		if (mgmtAddr != null) {
			if (hideIP)
				StringUtil.copyInto(ConfigManager.getStringOrDefault("HiddenIPtext", "hidden"),
					buffer, FIELD_ADDRESS, ADDRESS_LENGTH);
			else
				StringUtil.copyInto(mgmtAddr.getHost(), buffer, FIELD_ADDRESS, ADDRESS_LENGTH);
		}
		// The dump type is cast to a single byte.
		buffer[FIELD_STATUS] = (byte) DumpWriter.getDumpType();
		buffer[FIELD_TERMINATOR] = 0x0D;
		buffer[FIELD_TERMINATOR + 1] = 0x0A;
		valid = true;
	}

	//===================================
	private FcReport(byte [] firstBlock, FileInputStream report) {
		// The read starts at offset 4, so any firstBlock bytes from offset 4 on are overwritten.
		// The record is valid only if that single read returns all 217 remaining bytes; a short
		// read or an IOException marks it invalid.
		byte [] allBytes = new byte[RECORD_LENGTH];
		buffer = allBytes;
		for (int i = 0; i < firstBlock.length; i++)
			allBytes[i] = firstBlock[i];
		try {
			valid = (report.read(allBytes, SIGNATURE_LENGTH, RECORD_LENGTH - SIGNATURE_LENGTH)
				== (RECORD_LENGTH - SIGNATURE_LENGTH));
		} catch (IOException unexpected) {
			Logger.log(90601, "FCreport READ FAILED: " + unexpected);
			valid = false;
		}
	}

	//===================================
	private String fieldValue(int fieldNo) {
		// Fields are chosen by their starting offset. Other numbers return an error message as
		// text instead of throwing, and the bytes are decoded with the platform default charset.
		switch (fieldNo) {
		case 4:
			return new String(buffer, FIELD_SEND_TIME, FIELD_SEND_DATE - FIELD_SEND_TIME);
		case 10:
			return new String(buffer, FIELD_SEND_DATE, FIELD_LOCAL_TIME - FIELD_SEND_DATE);
		case 16:
			return new String(buffer, FIELD_LOCAL_TIME, FIELD_DESC - FIELD_LOCAL_TIME);
		case 23:
			return new String(buffer, FIELD_DESC, DESC_LENGTH);
		case 63:
			return new String(buffer, FIELD_NAME, NAME_LENGTH);
		case 159:
			return new String(buffer, FIELD_MFR, MFR_LENGTH);
		default:
			return "Invalid Field Number: " + fieldNo;
		}
	}

	//===================================
	private void setStatusByte(byte code) {
		// setStatusByte and setStatusChar write the same byte, so the later call wins.
		buffer[FIELD_STATUS] = code;
	}

	//===================================
	private void setEventFlag() {
		buffer[FIELD_EVENT] = 'E';
	}

	//===================================
	private void setDate(Date reportDate) {
		// The formatted date is copied into the 14-byte report date field.
		StringUtil.copyInto(StringUtil.formatDate(reportDate, StringUtil.DATE_FORMAT),
			buffer, FIELD_REPORT_DATE, REPORT_DATE_LENGTH);
	}

	//===================================
	private void setStatusChar(char statusChar) {
		buffer[FIELD_STATUS] = (byte) statusChar;
	}

	//===================================
	FcReport() {}

}
