package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

import telbeno.SNMPObject;
import telbeno.Snmpmgr;

/**
 * MAR (maintenance and repair) log table of a CB2000 chassis (SymphonySys) or I/O expansion unit
 * (PzSystemData), column 16 of the hardware status group: entry 1 is the table header and entries
 * 2 to 33 hold the 32 log slots. The system's "MAR Latest Info" field names the slot written last.
 */
final class SymphonyMarInfoRecord extends DataStoreEntry
{
	/** Log slots, plus the header entry. */
	static final int LOG_SLOTS = 32;
	private static final int ENTRY_COUNT = LOG_SLOTS + 1;
	/** Entries requested per SNMP get. */
	private static final int BATCH = 8;


	private long parentAddress;
	private PollingDevice parent;
	private final String[] entries = new String[ENTRY_COUNT + 1];
	/** Next entry to request during a walk; above ENTRY_COUNT when all are requested. */
	private int nextRequest = ENTRY_COUNT + 1;
	/** Entries written by the last renderInfo call. */
	int entryCount;
	/** Each entry is kept at a fixed size, so the record keeps its length when written again in place. */
	private final StringField text = new StringField("MAR Entry", 128);

	SymphonyMarInfoRecord(PollingDevice parent)
	{
		super('6');
		this.parent = parent;
		this.parentAddress = parent.getPosition();
		synchronized (DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			DataStore.writeRecord(this);
		}
	}

	SymphonyMarInfoRecord(RandomAccessFile file) throws IOException
	{
		super('6');
		parentAddress = file.readLong();
		int count = file.readInt();
		for (int i = 1; i <= count && i <= ENTRY_COUNT; i++)
		{
			boolean present = file.readBoolean();
			text.readValue(file);
			entries[i] = present ? text.toString() : null;
		}
	}

	@Override
	final void dataStoreWrite(RandomAccessFile file) throws IOException
	{
		// Same order as the file constructor reads.
		file.writeLong(parentAddress);
		file.writeInt(ENTRY_COUNT);
		for (int i = 1; i <= ENTRY_COUNT; i++)
		{
			file.writeBoolean(entries[i] != null);
			text.setFromString(entries[i]);
			text.writeValue(file);
		}
	}

	@Override
	final void onLoaded()
	{
		parent = (PollingDevice) DataStore.getSpecific2(parentAddress);
		if (parent instanceof SymphonySys)
			((SymphonySys) parent).setMarInfo(this);
		else if (parent instanceof PzSystemData)
			((PzSystemData) parent).setMarMonitor(this);
	}

	/** Slot number at the start of a "MAR Latest Info" value ("12" or "12 ..." gives 12); 0 when there is none. */
	static int parseCount(String latestInfo)
	{
		int value = 0, i = 0;
		String text = latestInfo == null ? "" : latestInfo.trim();
		while (i < text.length() && Character.isDigit(text.charAt(i)) && value <= LOG_SLOTS)
			value = value * 10 + (text.charAt(i++) - '0');
		return (value > LOG_SLOTS) ? 0 : value;
	}

	/** parseCount of a field value of any kind. */
	static int maxIndexOf(Object latestInfo)
	{
		return parseCount(latestInfo == null ? null : latestInfo.toString());
	}

	/** Starts a walk of the whole table. */
	final void begin()
	{
		nextRequest = 1;
	}

	/** Puts the next batch of entry OIDs into manager; false when the walk has requested every entry. */
	final boolean fetch(Snmpmgr manager)
	{
		if (nextRequest > ENTRY_COUNT) return false;
		manager.getObjects().clear();
		for (int i = 0; i < BATCH && nextRequest <= ENTRY_COUNT; i++, nextRequest++)
			manager.getObjects().add(new SNMPObject(SymphonySys.statusOid.getOidString() + ".16." + nextRequest));
		return true;
	}

	/** Stores an answer; the last OID arc is the entry number. */
	final void storeValue(int[] oid, String value)
	{
		int n = oid[oid.length - 1];
		if (n >= 1 && n <= ENTRY_COUNT)
			entries[n] = value;
		else
			Logger.log(90600, "SymphonyMarInfoRecord.storeValue() ILLEGAL INDEX: " + n);
	}

	/** Raw text of entry n (1 is the header), or "" when it was never read. */
	final String getEntry(int n)
	{
		return (n >= 1 && n <= ENTRY_COUNT && entries[n] != null) ? entries[n] : "";
	}

	/**
	 * XML of the log slots written since slot previous, up to slot latest, wrapping after slot 32:
	 * previous 30 and latest 2 give slots 31, 32, 1 and 2. A previous of 0 or equal to latest gives
	 * every slot up to latest (the first report of a table).
	 */
	final String renderInfo(int previous, int latest)
	{
		StringBuilder xml = new StringBuilder();
		int first = (previous <= 0 || previous == latest) ? 1 : previous % LOG_SLOTS + 1;
		int slot = first;
		entryCount = 0;
		while (latest > 0 && entryCount < LOG_SLOTS)
		{
			xml.append("<MARinfo index=\"").append(slot).append("\">")
				.append(StringUtil.escapeXml(getEntry(slot + 1))).append("</MARinfo>\r\n");
			entryCount++;
			if (slot == latest) break;
			slot = slot % LOG_SLOTS + 1;
		}
		return xml.toString();
	}
}
