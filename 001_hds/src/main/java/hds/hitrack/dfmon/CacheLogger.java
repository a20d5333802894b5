/*
 * Turns each 920-byte cache-usage block read from a stream into 99 CacheRecord rows and writes
 * them, sorted, to Cache.csv. The constructor sets the columns and creates the CsvWriter, and
 * configure writes the header row, so it must run before flush. Each readRecords call decodes one
 * block and appends its records to a list kept across calls. flush then sorts that list and writes
 * every record that is not all zero, and close releases the writer.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class CacheLogger extends PerfCollector
{
	private int recordLength;
    private byte buffer[];
    private int bytesRead;
	private CsvWriter writer;
    /**
     * Collects records from every readRecords call until flush writes them. Each block adds 1
     * overall, 2 per-unit, 64 per-unit-and-bank and 32 per-bank records.
     */
    private ArrayList records = new ArrayList();

	static private final int DEFAULT_TIMEOUT = 90000;

	CacheLogger(String collectPath)
	{
		final String FILENAME = "Cache.csv";

		fileName = FILENAME;
		directory = collectPath;

		header = new ArrayList();
		header.add("Time");
		header.add("MPU");
		header.add("CLPR");
		header.add("Cache Use Rate");
		header.add("Write Pending Rate");
		header.add("Side File Rate");
		header.add("CL1 Cache Used");
		header.add("CL2 Cache Used");

		writer = new CsvWriter(collectPath + File.separator + fileName);
	}

	@Override
	final boolean configure(int params1)
	{
		Logger.log(90100,"Opening file "+directory+File.separator+fileName);

		writer.writeRow((String[])header.toArray(new String[header.size()]));

		return true;
	}

	@Override
	final boolean readRecords(Date params1, FileInputStream params2)
	{
		try 
		{
			CacheRecord record;

			record = new CacheRecord();
			record.date = params1;
			
			recordLength = 920;
			buffer = new byte[recordLength];
			// A short read still decodes, because the array is new and any bytes not filled stay
			// zero. A result of 0 or -1 takes the else branch.
			bytesRead = params2.read(buffer,0,recordLength);

			if (bytesRead > 0)
			{
				if (Settings.hasFlags(262144))
					Logger.log(90101,"Appending to "+fileName);
	
				if (Settings.hasFlags(263168))
					Logger.log(90102,ByteUtils.hexDump(buffer,0,buffer.length, true));

				// Process the records into the ArrayList

				record.unit = "ALL";
				record.bank = "ALL";
                // Overall rates are bytes 0 to 2, each a single byte written as its signed decimal
                // value. The capacity columns stay empty for this summary row.
                record.useRate = ""+buffer[0];
                record.writePendingRate= ""+buffer[1];
                record.sideFileRate = ""+buffer[2];
                record.cl1Used = "";
                record.cl2Used = "";

				records.add(record);

				for (int i = 0; i < 2; i++)
				{
					record = new CacheRecord();
					record.date = params1;
					record.unit = ""+i;
					record.bank = "ALL";
	                // Per-unit rates use 4-byte slots from byte 16, so unit 1 reads bytes 20 to
	                // 22.
	                record.useRate = ""+buffer[16+(i<<2)];
	                record.writePendingRate= ""+buffer[16+(i<<2)+1];
	                record.sideFileRate = ""+buffer[16+(i<<2)+2];
	                record.cl1Used = "";
	                record.cl2Used = "";

					records.add(record);
				}

				for (int i = 0; i < 32; i++)
					for (int j = 0; j < 2; j++)
					{
						record = new CacheRecord();
						record.date = params1;
						record.unit = ""+j;
						record.bank = ""+i;
		                // Each bank holds two 4-byte unit slots, giving an offset of 24 + 8*i +
		                // 4*j. For bank 3, unit 1 that is 24 + 24 + 4 = 52. Bank 31, unit 1 ends
		                // at byte 278, just below the per-bank table at 280.
		                record.useRate = ""+(buffer[24+(i<<1<<2)+(j<<2)]);
		                record.writePendingRate= ""+buffer[24+(i<<1<<2)+(j<<2)+1];
		                record.sideFileRate = ""+buffer[24+(i<<1<<2)+(j<<2)+2];
		                // Builds an unsigned 32-bit little-endian count from the table at 408,
		                // using the same stride, with byte offset+3 as the most significant. The
		                // final mask removes sign extension, so bytes 10 00 00 00 give 16 and FF
		                // FF FF FF give 4294967295.
		                record.cl1Used = ""+((((buffer[408+(i<<1<<2)+(j<<2)+3])<<24&0xffffffffff000000L)|((buffer[408+(i<<1<<2)+(j<<2)+2])<<16&0x0000000000ff0000L)|((buffer[408+(i<<1<<2)+(j<<2)+1])<<8&0x000000000000ff00)|(buffer[408+(i<<1<<2)+(j<<2)]&0x00000000000000ff))&0x00000000ffffffffL);
		                // For bank 31, unit 1 this reads bytes 916 to 919, the last four of the
		                // block.
		                record.cl2Used = ""+((((buffer[664+(i<<1<<2)+(j<<2)+3])<<24&0xffffffffff000000L)|((buffer[664+(i<<1<<2)+(j<<2)+2])<<16&0x0000000000ff0000L)|((buffer[664+(i<<1<<2)+(j<<2)+1])<<8&0x000000000000ff00)|(buffer[664+(i<<1<<2)+(j<<2)]&0x00000000000000ff))&0x00000000ffffffffL);

						records.add(record);
					}

				for (int i = 0; i < 32; i++)
				{
					record = new CacheRecord();
					record.date = params1;
					record.unit = "ALL";
					record.bank = ""+i;
	                record.useRate = ""+buffer[280+(i<<2)];
	                record.writePendingRate= ""+buffer[280+(i<<2)+1];
	                record.sideFileRate = ""+buffer[280+(i<<2)+2];
	                record.cl1Used = "";
	                record.cl2Used = "";

					records.add(record);
				}
			} 
			else
			{
				// At end of input the stream is closed and false is returned. On an IOException
				// below, the stream is left open.
				params2.close();

				return false;
			}

			return true;
		}
        catch (IOException exception)
        {
            Logger.log(90403,exception,"stacktrace:");
            return false;
        }
	}

	@Override
	final boolean flush()
	{
		// Within one timestamp, "ALL" units and banks come before numbered ones.
		Collections.sort(records);
		ArrayList row = new ArrayList();

		for (int i = 0; i < records.size(); i++)
		{
			row.clear();

			CacheRecord record = (CacheRecord)records.get(i);

			if (!record.isAllZero())
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

				// Timestamp
				row.add(ByteUtils.formatDate(record.date, dateFormat));
				
				// MPU
				row.add(record.unit);

				// CLPR
				row.add(record.bank);

				// Cache Use Rate
				row.add(record.useRate);

				// Write Pending Rate
				row.add(record.writePendingRate);

				// Side File Rate
				row.add(record.sideFileRate);
				
				// CL1 Cache Used
				row.add(record.cl1Used);

				// CL2 Cache Used
				row.add(record.cl2Used);
			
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
