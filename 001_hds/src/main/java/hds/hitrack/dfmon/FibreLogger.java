/*
 * Decodes per-port error counters from a stream and writes them to Fibre.csv. configure picks how
 * many ports one sample holds from a mode and writes the header row. Each readRecords call then
 * reads one 48-byte block per port and turns ten 32-bit counters into a FibreRecord, added to a
 * list kept across calls. flush sorts that list and writes every record with a nonzero counter,
 * and close releases the writer.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class FibreLogger extends PerfCollector
{
	/**
	 * Number of 48-byte port blocks per sample. It stays 0 until configure sets it, and while it
	 * is 0 readRecords reads nothing and returns true.
	 */
	private int recordCount;
	private int recordLength;
	private byte buffer[];
	private int bytesRead;
	private CsvWriter writer;
    private ArrayList records = new ArrayList();

	private static final int DEFAULT_TIMEOUT = 90000;

	FibreLogger(String collectPath)
	{
		final String FILENAME = "Fibre.csv";

		recordCount = 0;
		fileName = FILENAME;
		directory = collectPath;

		header = new ArrayList();

		header.add("Time");
		header.add("Port");
		header.add("Loss of Sig Count");
		header.add("Bad Recv Char Count");
		header.add("Loss of Synchronization Count");
		header.add("Link Failure Count");
		header.add("Received EOFa Count");
		header.add("Discarded Frame Count");
		header.add("Bad CRC Count");
		header.add("Protocol Error Count");
		header.add("Expired Frame Count");
		header.add("Uncorrectable FEC Error Count");

		writer = new CsvWriter(collectPath + File.separator + fileName);
	}

	@Override
	final boolean configure(int mode)
	{
        final int RECORDCOUNT_MODEL1 = 128;

		// Modes 1 to 3 give 128 ports, 4 gives 16 and 5 gives 8. Any other mode leaves recordCount
		// unchanged, which is 0 on a new instance.
		switch(mode)
		{
			case 1:
			case 2:
			case 3:
			{
				recordCount = RECORDCOUNT_MODEL1;
				break;
			}
			case 4:
			{
				recordCount = 16;
				break;
			}
			case 5:
			{
				recordCount = 8;
				break;
			}
		}
		
        Logger.log(999,"Opening file "+directory+File.separator+fileName);

        writer.writeRow((String[])header.toArray(new String[header.size()]));

        return true;
	}

	@Override
	final boolean readRecords(Date time, FileInputStream inputStream)
	{
		try 
		{
            Logger.log(999,"Beginning "+fileName);

			// The loop index becomes the port number, so ports are numbered 0 to recordCount-1 in
			// stream order.
			for (int i = 0; i < recordCount; i++)
			{
				FibreRecord record;

				record = new FibreRecord();
				record.date = time;
				record.port = i;

                // Reading 48 bytes per port keeps the stream on block boundaries, though only
                // bytes 0 to 39 are decoded.
                recordLength = 48;
				buffer = new byte[recordLength];
				// A short read still decodes, with the unfilled bytes at zero in the new array. A
				// result of 0 or -1 ends the sample.
				bytesRead = inputStream.read(buffer,0,recordLength);

				if (bytesRead > 0)
				{
					if (Settings.hasFlags(262144)) 
						Logger.log(999,"Appending to "+fileName);

					if (Settings.hasFlags(263168))
						Logger.log(999,ByteUtils.hexDump(buffer,0,buffer.length, true));

					// Process the records into the ArrayList
	                long lossOfSigCount = (((buffer[3]<<24&0xffffffffff000000L)|(buffer[2]<<16&0x0000000000ff0000L)|(buffer[1]<<8&0x000000000000ff00)|(buffer[0]&0x00000000000000ff))&0x00000000ffffffffL);
	                // Each counter is four little-endian bytes at offset 4*k, where the group's
	                // byte 3 is the most significant. The shifts sign-extend into long, and the
	                // last mask keeps 32 bits, so bytes FF FF FF FF give 4294967295 and 01 01 00
	                // 00 give 257.
	                long badRecvCharCount = (((buffer[7]<<24&0xffffffffff000000L)|(buffer[6]<<16&0x0000000000ff0000L)|(buffer[5]<<8&0x000000000000ff00)|(buffer[4]&0x00000000000000ff))&0x00000000ffffffffL);
	                long lossOfSyncCount = (((buffer[11]<<24&0xffffffffff000000L)|(buffer[10]<<16&0x0000000000ff0000L)|(buffer[9]<<8&0x000000000000ff00)|(buffer[8]&0x00000000000000ff))&0x00000000ffffffffL);
	                long linkFailureCount = (((buffer[15]<<24&0xffffffffff000000L)|(buffer[14]<<16&0x0000000000ff0000L)|(buffer[13]<<8&0x000000000000ff00)|(buffer[12]&0x00000000000000ff))&0x00000000ffffffffL);
	                long receivedEofaCount = (((buffer[19]<<24&0xffffffffff000000L)|(buffer[18]<<16&0x0000000000ff0000L)|(buffer[17]<<8&0x000000000000ff00)|(buffer[16]&0x00000000000000ff))&0x00000000ffffffffL);
	                long discardedFrameCount = (((buffer[23]<<24&0xffffffffff000000L)|(buffer[22]<<16&0x0000000000ff0000L)|(buffer[21]<<8&0x000000000000ff00)|(buffer[20]&0x00000000000000ff))&0x00000000ffffffffL);
	                long badCrcCount = (((buffer[27]<<24&0xffffffffff000000L)|(buffer[26]<<16&0x0000000000ff0000L)|(buffer[25]<<8&0x000000000000ff00)|(buffer[24]&0x00000000000000ff))&0x00000000ffffffffL);
	                long protocolErrorCount = (((buffer[31]<<24&0xffffffffff000000L)|(buffer[30]<<16&0x0000000000ff0000L)|(buffer[29]<<8&0x000000000000ff00)|(buffer[28]&0x00000000000000ff))&0x00000000ffffffffL);
	                long expiredFrameCount = (((buffer[35]<<24&0xffffffffff000000L)|(buffer[34]<<16&0x0000000000ff0000L)|(buffer[33]<<8&0x000000000000ff00)|(buffer[32]&0x00000000000000ff))&0x00000000ffffffffL);
	                long uncorrectableFecCount = (((buffer[39]<<24&0xffffffffff000000L)|(buffer[38]<<16&0x0000000000ff0000L)|(buffer[37]<<8&0x000000000000ff00)|(buffer[36]&0x00000000000000ff))&0x00000000ffffffffL);
	                
	                record.lossOfSigCount = ""+lossOfSigCount;
	                record.badRecvCharCount = ""+badRecvCharCount;
	                record.lossOfSyncCount = ""+lossOfSyncCount;
	                record.linkFailureCount = ""+linkFailureCount;
	                record.receivedEofaCount = ""+receivedEofaCount;
	                record.discardedFrameCount = ""+discardedFrameCount;
	                record.badCrcCount = ""+badCrcCount;
	                record.protocolErrorCount = ""+protocolErrorCount;
	                record.expiredFrameCount = ""+expiredFrameCount;
	                record.uncorrectableFecCount = ""+uncorrectableFecCount;

					records.add(record);
					
				} 
				else
				{
					// Running out of input closes the stream and returns false. Records for ports
					// already read in this sample stay in the list and are written by flush.
					inputStream.close();

					return false;
				}
			}

			return true;
		}
        catch (IOException exception)
        {
            // The IOException is logged and false returned, with the stream left open.
            Logger.log(999,exception,"stacktrace:");
            return false;
        }	
	}

	@Override
	final boolean flush()
	{
		// The order comes from FibreRecord's compareTo.
		Collections.sort(records);
		ArrayList row = new ArrayList();

		for (int i = 0; i < records.size(); i++)
		{
			row.clear();

			FibreRecord record = (FibreRecord)records.get(i);

			// Skip records whose counters are all zero
			if (!(record.lossOfSigCount.equals("0")
					&& record.badRecvCharCount.equals("0")
					&& record.lossOfSyncCount.equals("0")
					&& record.linkFailureCount.equals("0")
					&& record.receivedEofaCount.equals("0")
					&& record.discardedFrameCount.equals("0")
					&& record.badCrcCount.equals("0")
					&& record.protocolErrorCount.equals("0")
					&& record.expiredFrameCount.equals("0")
					&& record.uncorrectableFecCount.equals("0")))
			{
				// Every timestamp is written as month/day/year with 24-hour time.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

				// Timestamp
				row.add(ByteUtils.formatDate(record.date, dateFormat));
				
				// Port
				row.add(""+record.port);

				// Loss of Signal Count
				row.add(record.lossOfSigCount);

				// Bad Recv Char Count
				row.add(record.badRecvCharCount);

				// Loss of Sync Count
				row.add(record.lossOfSyncCount);

				// Link Failure Count
				row.add(record.linkFailureCount);

				// Received EOFa	Count
				row.add(record.receivedEofaCount);
	
				// Discarded Frame Count
				row.add(record.discardedFrameCount);

				// Bad CRC Count
				row.add(record.badCrcCount);

				// Protocol Error Count
				row.add(record.protocolErrorCount);

				// Expired Frame Count
				row.add(record.expiredFrameCount);

				// Uncorrectable FEC Error Count
				row.add(record.uncorrectableFecCount);
			
                // Cells follow the header order set in the constructor: time, port, then the ten
                // counters.
                writer.writeRow((String[])row.toArray(new String[row.size()]));
			}
		}

		return true;
	}

	@Override
	final void close()
	{
		writer.close();
	}
}
