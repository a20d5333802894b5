/*
 * Keeps one record of a timestamp and a 16-byte payload in the data store. The no-argument
 * constructor reserves space, stamps the current time and writes the record while holding
 * DataStore.lock. The file constructor reads the same fields in the same order. Both constructors
 * set the shared static instance.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

final class HtmConfigData extends DataStoreEntry
{
	private static int PAYLOAD_LENGTH = 16;
	Date timestamp;
	private byte[] payload;
	static HtmConfigData instance = null;

	/**
	 * Creates a new entry and writes it to the data store
	 */
	HtmConfigData()
	{
		super('\u013b');
		synchronized(DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			timestamp = new Date();
			payload = new byte[PAYLOAD_LENGTH];
			DataStore.writeRecord(this);
			instance = this;
		}
	}

	HtmConfigData(RandomAccessFile file) throws IOException
	{
		super('\u013b');
		timestamp = new Date(file.readLong());
		payload = new byte[PAYLOAD_LENGTH];
		file.read(payload);
		instance = this;
	}

	@Override
	final void dataStoreWrite(RandomAccessFile file) throws IOException
	{
		// The write order of timestamp first, then payload, must match the order the file
		// constructor reads them.
		file.writeLong(timestamp.getTime());
		file.write(payload);
		if(instance == null)
		{
			instance = this;
		}
		else if(instance != this)
		{
			Logger.log(501, "Duplicate HtmConfigData");
		}
	}
}
