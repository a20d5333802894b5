/*
 * Converts the MP section of every monitor point in a performance dump into rows of MP.csv, one
 * row per MP entry. configure sets the number of entries per section from the model type and
 * writes the header. readRecords is called once per monitor point on the shared dump stream. It
 * reads that many 40-byte entries and keeps eight unsigned 32-bit time values from each as an
 * MpRecord. flush orders the buffered records by timestamp, then by MP index, drops those whose
 * values are all zero and writes the rest; close then ends the file.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/********************************************************************
 * Reads the MP entries of each monitor point; each entry represents
 * a row of MP.csv.
 ********************************************************************/
public final class MpCollector extends PerfCollector {

	private int recordSize;
	private byte[] buffer;
	/**
	 * Remains 0 for model types not listed in configure, so no entries are read.
	 */
	private int recordCount = 0;
	private int bytesRead;
	private CsvFile csvWriter;
	/**
	 * Buffers MpRecords from all monitor points until flush.
	 */
	private ArrayList records = new ArrayList();
	private static final int defaultCode = 90000;

	/********************************************************************
	 * @param directory
	 *            the reporting directory
	 ********************************************************************/
	MpCollector(String directory) {
		this.fileName = "MP.csv";
		this.directory = directory;
		this.header = new ArrayList();
		header.add("Time");
		header.add("MP");
		header.add("Kernel Time");
		header.add("MP Op-Target Operation Time");
		header.add("MP Op-Initiator Operation Time");
		header.add("MP Op-Ext Operation Time");
		header.add("MP MF-Target Operation Time");
		header.add("MP MF-Ext Operation Time");
		header.add("MP Backend Operation Time");
		header.add("MP Others Operation Time");
		this.csvWriter = new CsvFile(directory + File.separator + fileName);
	}

	/********************************************************************
	 * @param modelType
	 *            the model type detected from the dump
	 * @return always returns true
	 ********************************************************************/
	@Override
	final boolean configure(int modelType) {
		// Types 1 to 3 give 64 entries, 4 gives 16 and 5 gives 8; other types, including 0 and 6,
		// leave the count unchanged.
		switch (modelType) {
			case 1 :
			case 2 :
			case 3 :
				recordCount = 64;
				break;
			case 4 :
				recordCount = 16;
				break;
			case 5 :
				recordCount = 8;
				break;
		}

		Logger.log(90100, "Opening file " + directory + File.separator
				+ fileName);
		// Written on every configure call, so configure must run exactly once before any rows are
		// flushed.
		csvWriter.writeRow((String[]) header.toArray(new String[header
				.size()]));

		return true;
	}

	/********************************************************************
	 * @param stamp
	 *            the date-time stamp for this monitor point
	 * @param in
	 *            the input stream to read from
	 * @return true if read was successful; false if IO error
	 ********************************************************************/
	@Override
	final boolean readRecords(Date stamp, FileInputStream in) {
		try {
			for (int i = 0; i < recordCount; i++) {
				MpRecord record = new MpRecord();
				record.timestamp = stamp;
				// The entry's position in the section becomes the MP column.
				record.index = i;
				recordSize = 40;
				buffer = new byte[recordSize];
				// readNBytes returns fewer than 40 only when the stream ends first.
				bytesRead = in.readNBytes(buffer, 0, recordSize);
				// End of stream, including one that cuts an entry short, closes the shared input
				// and stops reading. Entries already added are kept.
				if (bytesRead < recordSize) {
					in.close();
					return false;
				}

				if (ConfigManager.hasFlags(0x00040000)) {
					Logger.log(90101, "Appending to " + fileName);
				}

				if (ConfigManager.hasFlags(0x00040400)) {
					Logger.log(90102, StringUtil.formatBytes(buffer, 0,
							buffer.length, true));
				}

				// Each value is four little-endian bytes read as unsigned: bytes 10 00 00 80 give
				// 0x80000010 = 2147483664, where an int alone would be negative.
				long kernelTime = ((buffer[3] << 24) & 0xff000000 | (buffer[2] << 16)
						& 0x00ff0000
						| (buffer[1] << 8)
						& 0x0000ff00 | (buffer[0]) & 0x000000ff)
						& 0xFFFFFFFFL;
				// The other seven values follow at four-byte steps up to byte 31; bytes 32 to 39
				// are consumed but not decoded.
				long opT = ((buffer[7] << 24) & 0xff000000 | (buffer[6] << 16)
						& 0x00ff0000 | (buffer[5] << 8) & 0x0000ff00 | (buffer[4]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long opI = ((buffer[11] << 24) & 0xff000000 | (buffer[10] << 16)
						& 0x00ff0000
						| (buffer[9] << 8)
						& 0x0000ff00 | (buffer[8]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long opE = ((buffer[15] << 24) & 0xff000000 | (buffer[14] << 16)
						& 0x00ff0000
						| (buffer[13] << 8)
						& 0x0000ff00 | (buffer[12]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long mfT = ((buffer[19] << 24) & 0xff000000 | (buffer[18] << 16)
						& 0x00ff0000
						| (buffer[17] << 8)
						& 0x0000ff00 | (buffer[16]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long mfE = ((buffer[23] << 24) & 0xff000000 | (buffer[22] << 16)
						& 0x00ff0000
						| (buffer[21] << 8)
						& 0x0000ff00 | (buffer[20]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long bE = ((buffer[27] << 24) & 0xff000000 | (buffer[26] << 16)
						& 0x00ff0000
						| (buffer[25] << 8)
						& 0x0000ff00 | (buffer[24]) & 0x000000ff)
						& 0xFFFFFFFFL;
				long other = ((buffer[31] << 24) & 0xff000000 | (buffer[30] << 16)
						& 0x00ff0000
						| (buffer[29] << 8)
						& 0x0000ff00 | (buffer[28]) & 0x000000ff)
						& 0xFFFFFFFFL;

				// Kept as decimal strings; flush tests them against "0".
				record.kernelTime = "" + kernelTime;
				record.opTargetTime = "" + opT;
				record.opInitiatorTime = "" + opI;
				record.opExtTime = "" + opE;
				record.mfTargetTime = "" + mfT;
				record.mfExtTime = "" + mfE;
				record.backendTime = "" + bE;
				record.othersTime = "" + other;

				records.add(record);
			}
			return true;

		} catch (IOException e) {
			Logger.logException(90403, e, "stacktrace:");
		}
		return false;
	}

	/********************************************************************
	 * Writes all records that are not all zero to the CSV file.
	 * 
	 * @return always returns true
	 ********************************************************************/
	@Override
	final boolean flush() {
		// MpRecord.compareTo orders by timestamp and then by MP index, so rows sharing a timestamp
		// are written in ascending MP order.
		Collections.sort(records);
		SimpleDateFormat sdf;
		MpRecord record;
		ArrayList currentRow = new ArrayList();
		for (int i = 0; i < records.size(); i++) {
			currentRow.clear();
			record = (MpRecord) records.get(i);
			// Same test as MpRecord.isAllZero: a row is dropped only when all eight values are
			// "0".
			if (!(record.kernelTime.equals("0")
					&& record.opTargetTime.equals("0")
					&& record.opInitiatorTime.equals("0")
					&& record.opExtTime.equals("0")
					&& record.mfTargetTime.equals("0")
					&& record.mfExtTime.equals("0")
					&& record.backendTime.equals("0") && record.othersTime
					.equals("0"))) {
				// Times are written as month/day/year with a 24-hour clock.
				sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				currentRow.add(StringUtil.formatDate(record.timestamp, sdf));
				currentRow.add("" + record.index);
				currentRow.add(record.kernelTime);
				currentRow.add(record.opTargetTime);
				currentRow.add(record.opInitiatorTime);
				currentRow.add(record.opExtTime);
				currentRow.add(record.mfTargetTime);
				currentRow.add(record.mfExtTime);
				currentRow.add(record.backendTime);
				currentRow.add(record.othersTime);
				// Columns follow the header order set in the constructor: time, MP index, then the
				// eight values.
				csvWriter.writeRow((String[]) currentRow
						.toArray(new String[currentRow.size()]));
			}
		}
		return true;
	}

	/********************************************************************
	 * Closes the CSV file.
	 ********************************************************************/
	@Override
	final void close() {
		csvWriter.close();
	}
}
