/*
 * Turns binary blocks of per-port performance counters into rows of PortTarget.csv in the given
 * directory. configure must run first: it sets how many port records each block holds and writes
 * the header row. readRecords is called once per block with its timestamp. It skips a 32-byte
 * block header and decodes recordsPerBlock 64-byte records into the shared records list. flush
 * sorts that list and writes each record that has a nonzero value, and close closes the CSV file.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class SwitchCollector extends PerfCollector
{
	private int recordsPerBlock = 0;
	private ArrayList records = new ArrayList();
	private static final int PORT_LOG_CODE_BASE = 90000;
	private CsvFile csvWriter;
	private int bufferSize;
	private int bytesRead;
	private byte[] buffer;

	SwitchCollector(String dirName)
	{
		fileName = "PortTarget" + ".csv";
		directory = dirName;
		header = new ArrayList();
		header.add("Time");
		header.add("Port");
		header.add("Total IO Count");
		header.add("Input IO Count");
		header.add("Output IO Count");
		header.add("Total Transfer Size");
		header.add("Input Transfer Size");
		header.add("Output Transfer Size");
		header.add("Total Response Time");
		header.add("Input Response Time");
		header.add("Output Response Time");

		// For writing perf to csv
		csvWriter = new CsvFile(this.directory + File.separator + fileName);
	}

	@Override
	final boolean configure(int mode)
	{
		// the mode decides how many port records each block holds
		switch(mode)
		{
			// A mode outside 1 to 5 leaves recordsPerBlock unchanged, which is 0 at first, so
			// readRecords then adds no records.
			case 1:
			case 2:
			case 3:
				recordsPerBlock = 128;
				break;					
			case 4:
				recordsPerBlock = 16;
				break;
			case 5:
				recordsPerBlock = 8;
				break;
		}		

		Logger.log(999, "Opening file " + directory + File.separator + fileName);
		csvWriter.writeRow((String[])header.toArray(new String[header.size()]));
		return true;
	}

	@Override
	final boolean readRecords(Date time, FileInputStream fileStream)
	{
		try
		{
			// These first 32 bytes are only dumped to the log. A read returning 0 or less closes
			// the stream and reports failure.
			bufferSize = 32;
			buffer = new byte[bufferSize];
			if((bytesRead = fileStream.read(buffer, 0, bufferSize)) <= 0)
			{
				fileStream.close();
				return false;
			}
			if(ConfigManager.hasFlags(262144))
			{
				Logger.log(999, "Appending to " + fileName);
			}
			if(ConfigManager.hasFlags(263168))
			{
				Logger.log(999, StringUtil.hexDump(buffer, 0, buffer.length, true));
			}
			for(int ii = 0; ii < recordsPerBlock; ii++)
			{
				PortRecord portRecord = new PortRecord();
				portRecord.date = time;
				// portIndex is the slot within the block, from 0 to recordsPerBlock - 1.
				portRecord.portIndex = ii;

				bufferSize = 64;
				buffer = new byte[bufferSize];
				if((bytesRead = fileStream.read(buffer, 0, bufferSize)) <= 0)
				{
					// Records already added from this block stay in records when the stream ends
					// partway.
					fileStream.close();
					return false;
				}
				if(ConfigManager.hasFlags(262144))
				{
					Logger.log(999, StringUtil.hexDump(buffer, 0, buffer.length, true));
				}
				// Reads bytes 0..3 little-endian. Bytes 01 00 00 00 give 1; bytes 00 00 00 80 give
				// int 0x80000000, which is negative as a long, so the next line masks it to
				// 2147483648.
				long tot_io = ((buffer[3] << 24) & 0xFF000000) | ((buffer[2] << 16) & 0x00FF0000) |
						((buffer[1] << 8) & 0x0000FF00) | (buffer[0] & 0x000000FF);
				tot_io = tot_io & 0xffffffffL;
				long in_io = ((buffer[7] << 24) & 0xFF000000) | ((buffer[6] << 16) & 0x00FF0000) |
						((buffer[5] << 8) & 0x0000FF00) | (buffer[4] & 0x000000FF);
				in_io = in_io & 0xffffffffL;
				long out_io = ((buffer[11] << 24) & 0xFF000000) | ((buffer[10] << 16) & 0x00FF0000) |
						((buffer[9] << 8) & 0x0000FF00) | (buffer[8] & 0x000000FF);
				out_io = out_io & 0xffffffffL;
				// Bytes 12..15 and 28..31 are not decoded. The three transfer counters come from
				// 16..19, 20..23 and 24..27.
				long tot_xfer = ((buffer[19] << 24) & 0xFF000000) | ((buffer[18] << 16) & 0x00FF0000) |
						((buffer[17] << 8) & 0x0000FF00) | (buffer[16] & 0x000000FF);
				tot_xfer = tot_xfer & 0xffffffffL;
				long in_xfer = ((buffer[23] << 24) & 0xFF000000) | ((buffer[22] << 16) & 0x00FF0000) |
						((buffer[21] << 8) & 0x0000FF00) | (buffer[20] & 0x000000FF);
				in_xfer = in_xfer & 0xffffffffL;
				long out_xfer = ((buffer[27] << 24) & 0xFF000000) | ((buffer[26] << 16) & 0x00FF0000) |
						((buffer[25] << 8) & 0x0000FF00) | (buffer[24] & 0x000000FF);
				out_xfer = out_xfer & 0xffffffffL;
				// The response times are unsigned 8-byte little-endian values at bytes 32..39,
				// 40..47 and 48..55, and bytes 56..63 are not read.
				BigInteger tot_rt = readBigInteger(buffer, 39);
				BigInteger in_rt = readBigInteger(buffer, 47);
				BigInteger out_rt = readBigInteger(buffer, 55);

				// The counters are stored as decimal strings, which flush compares against "0".
				portRecord.totalIoCount = tot_io + "";
				portRecord.inputIoCount = in_io + "";
				portRecord.outputIoCount = out_io + "";
				portRecord.totalTransferSize = tot_xfer + "";
				portRecord.inputTransferSize = in_xfer + "";
				portRecord.outputTransferSize = out_xfer + "";
				portRecord.totalResponseTime = tot_rt.toString();
				portRecord.inputResponseTime = in_rt.toString();
				portRecord.outputResponseTime = out_rt.toString();

				records.add(portRecord);
			}
			return true;
		}
		catch(IOException e)
		{
			Logger.log(999, e, "stacktrace:");
		}
		return false;
	}

	@Override
	final boolean flush()
	{
		// Relies on PortRecord's natural ordering, so PortRecord must be Comparable.
		Collections.sort(records);

		ArrayList line = new ArrayList();

		for(int ii = 0; ii < records.size(); ii++)
		{
			line.clear();
			PortRecord record = (PortRecord)records.get(ii);
			// A row is dropped only when all nine counters are "0". One nonzero field is enough to
			// write it.
			if(!(record.totalIoCount.equals("0") && record.inputIoCount.equals("0") && record.outputIoCount.equals("0") &&
			     record.totalTransferSize.equals("0") && record.inputTransferSize.equals("0") && record.outputTransferSize.equals("0") &&
			     record.totalResponseTime.equals("0") && record.inputResponseTime.equals("0") && record.outputResponseTime.equals("0")))
			{
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				line.add(StringUtil.formatDate(record.date, sdf));
				// The column order matches the header list built in the constructor.
				line.add(record.portIndex + "");
				line.add(record.totalIoCount);
				line.add(record.inputIoCount);
				line.add(record.outputIoCount);
				line.add(record.totalTransferSize);
				line.add(record.inputTransferSize);
				line.add(record.outputTransferSize);
				line.add(record.totalResponseTime);
				line.add(record.inputResponseTime);
				line.add(record.outputResponseTime);

				csvWriter.writeRow((String[])line.toArray(new String[line.size()]));
			}
		}
		return true;
	}

	@Override
	final void close()
	{
		csvWriter.close();
	}

	/**
	 * Copies 8 bytes from start down to start-7, turning little-endian into the big-endian
	 * order that BigInteger reads as an unsigned magnitude. For example, start 39 copies bytes 39..32.
	 * start must be at least 7 and less than buffer.length.
	 */
	private static BigInteger readBigInteger(byte[] buffer, int start)
	{
		int count = 0;
		byte[] values = new byte[8];
		int ii = start;

		while(count < 8)
		{
			values[count] = buffer[ii];
			count = count + 1;
			ii = ii - 1;
		}
		return new BigInteger(1, values);
	}
}
