/*
 * Keeps the persisted record for one node of a cluster and uses an SSH session to pull that node's
 * event log, software details and diagnostics files. Seven fields are written to and read from the
 * data store in one fixed order. fetchEventLog reads event lines until it meets the remembered
 * newest event. It collects events newer than the stored time in newEvents and merges the raw
 * lines into a per-serial history file. startDiagnostics or startLogFetch set diagStartTime and a
 * fetch listener; fetchDiagnostics then downloads the file, reports to that listener, and clears
 * diagStartTime on success or timeout.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

final class HnasSmuNodeRecord extends DataStoreEntry
{
	private static final int MAX_EVENT_CODE = 90000;
	private static int STATE_IDLE = 0;
	private static int STATE_PENDING = 1;
	private static int STATE_RUNNING = 2;
	private static int STATE_DONE = 3;
	private static int STATE_RETRY = 4;
	private static int STATE_TIMEOUT = 5;
	private static int STATE_FAILED = 6;
	private static int STATE_CANCELLED = 7;
	private static int TYPE_EVENT = 1;
	private static int TYPE_DIAG = 2;
	private static int TYPE_DUMP = 3;
	private static int TYPE_OTHER = 4;
	private static int NO_INDEX = -1;
	private static int LAST_EVENT_INDEX = -2;
	private static int DIAG_TIMEOUT_MINUTES = 60;
	private static int EVENT_TIMEOUT_SECONDS = 30;
	private SimpleDateFormat fileStampFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
	private FieldSet[] properties;
	/**
	 * Newest event seen so far; fetchEventLog stops reading when it meets an event equal to this
	 * one.
	 */
	private ClusterEvent currentEvent;
	private HnasCluster node;
	/**
	 * Non-null while a diagnostics or log fetch is active; canRequestDump refuses new requests
	 * while it is set.
	 */
	private Date diagStartTime;
	/**
	 * Starts at epoch 0 so the first updateSoftwareInfo call always runs; later calls are
	 * throttled against it.
	 */
	private Date lastSoftwareCheck;
	int fetchType;
	private DumpFetchRequest fetchListener;
	List newEvents = null;
	/**
	 * Raw lines from the current fetch, in the order received; writeEventHistory puts them at the
	 * top of the history file.
	 */
	private List eventLines = null;
	String diagFileName;
	/**
	 * Set by updateSoftwareInfo and chooses the event-log-show form that takes a --from time.
	 */
	private boolean legacyVersion;
	boolean hardwareSuffixed;

	/**
	 * Reserves the position and writes the first record under DataStore.lock, so no other writer
	 * can take this position before the record is written; the index is stored as a short.
	 */
	HnasSmuNodeRecord(HnasCluster node, int index)
	{
		super('\'');
		initFields();
		this.node = node;
		synchronized (DataStore.lock)
		{
			position = DataStore.reservePosition(entryType);
			((AddressField)properties[0]).setValue(node.getId());
			((IndexField)properties[1]).setValue((short)index);
			DataStore.writeRecord(this);
		}
	}

	/**
	 * Reads the fields in the same array order that dataStoreWrite writes them; node stays null
	 * until onLoaded resolves it.
	 */
	HnasSmuNodeRecord(RandomAccessFile source) throws IOException
	{
		super('\'');
		initFields();
		for (int i = 0; i < properties.length; i++)
		{
			properties[i].readFrom(source);
		}
	}
	
	/**
	 * Also sets fetchListener as a side effect, to any request the central fetch already holds for
	 * this record.
	 */
	final boolean canRequestDump()
	{
		if(diagStartTime != null)
		{
			return false;	
		}
		else
		{
			Logger.log(90401, "Check for Local DumpRequest");
			//wait for DumpRequest to finish
			fetchListener = CentralDumpFetch.instance.findDumpRequestBySerial(this);
			if(fetchListener != null)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Field indices are 0 parent, 1 index, 2 last event time, 3 serial, 4 software version, 5 last
	 * diagnostics, 6 last event diags; serial "NOT_SET" is what updateSoftwareInfo checks for its
	 * first run.
	 */
	private void initFields()
	{
		properties = new FieldSet[7];
		properties[0] = new AddressField("Parent");
		properties[1] = new IndexField("Index");
		properties[2] = new DateField("Last Event Time", new Date(0), StringUtil.DATE_FORMAT);
		properties[3] = new StringField("Serial", 30, 2);
		properties[3].setValue("NOT_SET");
		properties[4] = new StringField("Software Version", 60, 2);
		properties[4].setValue("NOT_SET");
		properties[5] = new DateField("Last Diagnostics", new Date(0L), StringUtil.DATE_FORMAT);
		properties[6] = new DateField("Last Event Diags", new Date(0L), StringUtil.DATE_FORMAT);
		newEvents = new LinkedList();
		eventLines = new LinkedList();
		lastSoftwareCheck = new Date(0L);
		hardwareSuffixed = false;
	}

	@Override
	final void dataStoreWrite(RandomAccessFile log) throws IOException
	{
		FieldSet.writeAll(properties, log);
	}
	/**
	 * Returns true once the output is read to the prompt or to currentEvent, and false on a wait
	 * failure or parse exception.
	 */
	final boolean fetchEventLog(SshSession session, String linePrompt)
	{
		String eventLine;
		String prompt;
		boolean firstDone;
		int majorVersion;
		Date lastEvent;
		ClusterEvent firstEvent = null;
		if (currentEvent == null)
			//first time called for this node we need the date out of the file
			findLastEventTime(); 
		newEvents.clear();
		eventLines.clear();
		firstDone = false;
		// Versions below 7, including an unknown version that parses as 0, use a plain cn command.
		// From 7 up, legacy versions get --from with the stored time when it is above 1 ms, so the
		// epoch default is not sent. Otherwise the first call reads without a pager and later
		// calls page through more.
		if ((majorVersion = parseMajorVersion()) < 7)
		{
			if (currentEvent == null)
				session.send("cn " + getPropertyValue(1) + " event-log-show\n");
			else
				session.send("cn " + getPropertyValue(1) + " event-log-show | more\n");
		}
		else
		{
			if (legacyVersion)
			{
				StringBuilder command = new StringBuilder("nolog cn ");
				command.append(getPropertyValue(1));
				command.append(" event-log-show");
				if (getPropertyLong(2) > 1L)
				{
					command.append(" --from '");
					command.append(getPropertyValue(2));
					command.append("'");
				}
				command.append("\n");
				session.send(command.toString());
			}
			else if (currentEvent == null)
				session.send("nolog cn " + properties[1].toString() +" event-log-show\n");
			else
				session.send("nolog ssrun -c \"cn " + properties[1].toString() + " event-log-show | more\"\n");
		}
		prompt = linePrompt;
		lastEvent = ((DateField)properties[2]).getDate();
		Date deviceTime = lastEvent;
		while (session.waitForPromptOrEnd(prompt, 600, true))
		{
			try
			{
				List received = session.getReceived();
				synchronized (received)
				{
					Iterator it = received.iterator();
					while (it.hasNext())
					{
						eventLine = ((String) it.next());
						if (!firstDone)
						{
							// Lines before the "Current time" header are skipped. indexOf must be
							// above 0, so the header cannot start at column 0. The 19 characters
							// starting at the '2' are parsed with DATE_FORMAT, and that time
							// becomes the new stored last event time.
							if (eventLine.indexOf("* Current time : 2") > 0)
							{
								firstDone = true;
								int pos = eventLine.indexOf(": 2");
								deviceTime = StringUtil.DATE_FORMAT.parse(eventLine.substring(pos + 2, pos + 21));
							}
							continue;
						}
						// skip lines that don't look like a cluster event
						if (eventLine.startsWith("[event-") || 
								eventLine.startsWith("[cn") ||
								eventLine.startsWith("******")	|| 
								eventLine.length() <= 40 ||
								eventLine.startsWith(node.getFieldString(-113)))
						{
							continue;
						}
						ClusterEvent parsedEvent = new ClusterEvent(eventLine, node.getParent().getEventFormat());
						// Reaching the remembered event means everything below it is already in
						// the history file, so reading stops here.
						if ((currentEvent != null) && parsedEvent.isSameAs(currentEvent))
						{
							// A ':' left in the line buffer means the pager is still waiting; q
							// ends it so the next command starts at a clean prompt.
							if (session.getLineBuffer().equals(":"))
							{
								// q out of more, wait until prompt
								session.send("q");
								if (!session.waitForPromptOrEnd(prompt, 600, false))
									Logger.log(90500, "Failed to get prompt after more quit");
							}
							((DateField)properties[2]).setValue(deviceTime);
							if (eventLines.size() > 0)
								writeEventHistory();
							if (firstEvent != null)
								//first entry is the new first event
								currentEvent = firstEvent;
							return true;
						}
						// The first event in the output becomes currentEvent, the stop marker for
						// the next call.
						if (firstEvent == null)
						{
							firstEvent = parsedEvent;
						}
						
						eventLines.add(eventLine);
						
						// Every line goes to the history file, but only events after the stored
						// time count as new.
						if (parsedEvent.isAfter(lastEvent))
							newEvents.add(parsedEvent);
					}
				}
				
				//no new events, write anyway to get timestamp
				((DateField)properties[2]).setValue(deviceTime);
				// Pager waiting: a space shows the next page and the loop waits for more lines.
				if (session.getLineBuffer().equals(":")) {
					session.send(" ");
					continue;
				}

				if (firstEvent != null)
					currentEvent = firstEvent;
				if (eventLines.size() > 0)
					writeEventHistory();
				return true;
			}
			catch (Exception ex)
			{
				Logger.log(90601, "fetchEventLog Failure: " + ex);
				return false;
			}
		}
		return false;
	}

	/**
	 * Once the serial is set, the ver query runs at most once per 86400000 ms (24 hours). A
	 * timeout replaces the serial with "Node" plus the index.
	 */
	final void updateSoftwareInfo(SshSession session, String prompt)
	{
		Date now;
		final String swStr = "Software: ";
		final String model = "model: ";
		String modelVal = "Unknown";
		if (!properties[3].toString().equals("NOT_SET"))
		{
			now = new Date();
			if (now.getTime() - lastSoftwareCheck.getTime() < 86400000L)
				return;
		}
		lastSoftwareCheck = new Date();
		boolean isNC09 = true;
		if(node != null)
		{
			// isNC09 is false whenever HnasCluster.isNc09Poll is set, which turns off the serial
			// suffix below.
			if(HnasCluster.isNc09Poll)isNC09 = false;
		}
		session.send("cn " + properties[1].toString() + " ver\n");
		if (session.waitForPromptOrEnd(prompt, 20, false))
		{
			List received = session.getReceived();
			synchronized (received)
			{
				String s;
				String sr;
				for (Iterator it = received.iterator(); it.hasNext();)
				{
					s = ((String) it.next());
					sr = s.trim();

					if (sr.toLowerCase().startsWith(model))
					{
						modelVal = sr.substring(model.length()).trim();
						Logger.log(90499, "Model: " +modelVal);
					}
					if (sr.startsWith(swStr))
					{
						properties[4].setValue(sr.substring(swStr.length()).trim());
						// True only when the new version is above 11.2.3313 at the first component
						// that differs; an equal version gives false.
						legacyVersion = isVersionAtLeast("11.2.3313");
					}
					else if (sr.startsWith("Hardware: "))
					{
						// The serial is the text inside the first parentheses. With isNC09 and a
						// model starting g, f or n, index 2 turns "(1234)" into "1234-2". The
						// method returns here, so the model line must come before the Hardware
						// line to affect the suffix.
						int startPos = sr.indexOf('(');
						int endPos = -1;
						if (startPos >= 0)
							endPos = sr.indexOf(')', startPos);
						if ((startPos >= 0) && (endPos >= 0))
						{
							String nodeNum = sr.substring(startPos + 1, endPos);
							if (isNC09 && 
									(modelVal.toLowerCase().startsWith("g") || modelVal.toLowerCase().startsWith("f") || modelVal.toLowerCase().startsWith("n"))						
								)
							{
								nodeNum = nodeNum + "-" + getPropertyValue(1);
								hardwareSuffixed = true;
							}
							else hardwareSuffixed = false;
							properties[3].setValue(nodeNum);
							return;
						}
					}
				}
			}
		}
		else
		{
			properties[3].setValue("Node" + properties[1].toString());
		}
	}

	/**
	 * Maps a selector to a date. -2 gives the later of fields 5 and 6, taking field 6 on a tie; -1
	 * gives diagStartTime, which may be null; 2, 5 and 6 give that field's date; any other value
	 * gives epoch 0.
	 */
	final Date setDefaultType(int fetchType)
	{
		switch (fetchType)
		{
		case -2:
			//get the later of diag prop dates
			Date diagDate = setDefaultType(5);
			Date dumpDate = setDefaultType(6);
			if(diagDate.after(dumpDate))return diagDate;
			return dumpDate;
			
		case -1:
			// start time of the active diag fetch
			return diagStartTime;
		
		case 2:
		case 5:
		case 6:
			return ((DateField)properties[fetchType]).getDate();
		}
		
		return new Date(0L);
	}

	final boolean fetchDiagnostics(SshSession session, String prompt)
	{
		
		if(diagStartTime == null)return false;//bad startup
		// Whole minutes since the fetch started; anything over 30 ends the fetch, clears
		// diagStartTime and reports failure.
		long runTime = (new Date().getTime() - diagStartTime.getTime()) / 60000;
		if(runTime > 30)
		{
			Logger.log(90611, "Diagnostics fetch Timed Out after " + runTime + " minutes");
			diagStartTime = null;
			notifyFailure(5, "DumpFailed", "Diagnostics fetch Timed Out after " + runTime + " minutes");
			return false;
		}
		// The result of this short wait is not checked; the download command is sent either way.
		session.send("evssel 1\n");
		session.waitForPromptOrEnd(prompt, 3, false);
		// The name is "<serial>_diagnostics_" plus the yyyy-MM-dd_HHmm stamp plus ".tgz", and it
		// must appear in a "Downloaded" line for success.
		String fileName = getPropertyValue(3) + "_diagnostics_" + fileStampFormat.format(new Date()) + ".tgz";
		session.send("getdiagnostic --cnode " + getPropertyValue(1) + " " + fileName + "\n");
		if (!session.waitForPromptOrEnd(prompt, 300, false)) {
			Logger.log(90509, "Fetch Diagnostics Failed on Node: " + getPropertyValue(1));
			notifyFailure(5, "DumpFailed", "Fetch Diagnostics Failed on Node: " + getPropertyValue(1));
			return false;
		}
		List received = session.getReceived();
		synchronized (received)
		{
			Iterator it = (received).iterator();
			while (it.hasNext())
			{
				String s = (String) it.next();
				if (s.startsWith("Downloaded")) {
					if (s.contains(fileName))
						{
						diagFileName = fileName;
						Logger.log(90114, "Diagnostics (" + fetchType + ") '" + diagFileName + "' Fetched");
						// A TYPE_DUMP fetch updates field 6; every other type updates field 5.
						if(fetchType == TYPE_DUMP)
						{
							((DateField)properties[6]).setValue(new Date());
						}
						else
						{
							((DateField)properties[5]).setValue(new Date());
						}
						//invalidate current
						diagStartTime = null;
						notifyFetchState(7);
						return true;
					}
				}
			}
		}
		Logger.log(90509, "Fetch Diagnostics Failed on Node: " + getPropertyValue(1));
		notifyFailure(5, "DumpFailed", "Fetch Diagnostics Failed on Node: " + getPropertyValue(1));
		return false;
	}

	/**
	 * Keeps history events not before the stored last event time. A missing file gives an empty
	 * list; a read error is logged and returns what was loaded up to that point.
	 */
	final List loadEventsFromFile()
	{
		Scanner fileReader;
		ClusterEvent parsedEvent;

		List loaded = new LinkedList();
		File src = new File(eventFilePath());
		Date lastEventTime = ((DateField)properties[2]).getDate();
		try
		{
			if (src.exists())
			{
				fileReader = new Scanner(src);
				try
				{
				while (fileReader.hasNextLine())
				{
					parsedEvent = new ClusterEvent(fileReader.nextLine(), node.getParent().getEventFormat());
					if (parsedEvent.isNotBefore(lastEventTime))
					{
						loaded.add(parsedEvent);
					}
				}
				}
				finally
				{
				fileReader.close();
				}
			}
		}
		catch (IOException io)
		{
			Logger.log(90602, "FAILED TO READ EVENTFILE '" + eventFilePath() + "' - " + io);
		}
		return loaded;
	}
	/**
	 * Depends on the serial, so a new serial from updateSoftwareInfo points to a different history
	 * file.
	 */
	private String eventFilePath()
	{
		return node.getDetail() + File.separatorChar + properties[3].toString() + "_EventLog.txt";
	}

	/**
	 * -2 returns the text of the later diagnostics date, using the same tie rule as
	 * setDefaultType. Other negative or out-of-range indices return "BAD INDEX: n", and exceptions
	 * are swallowed.
	 */
	final String getPropertyValue(int propertyIndex)
	{
		try
		{
			if (propertyIndex == -2)
			{
				Date diags = setDefaultType(5);
				Date dump = setDefaultType(6);
				if(diags.after(dump)) return getPropertyValue(5);
				return getPropertyValue(6);
			}
			if (propertyIndex >= 0) return properties[propertyIndex].toString();
		}
		catch (Exception e)
		{
		}
		return "BAD INDEX: " + propertyIndex;
	}

	final long getPropertyLong(int propertyIndex)
	{
		try
		{
			return properties[propertyIndex].getLong();
		}
		catch (Exception e)
		{
		}
		return -1L;
	}

	/**
	 * Digits before the first '.': "12.3.4" gives 12. No dot, a leading dot, or non-numeric text
	 * such as "NOT_SET" gives 0.
	 */
	private int parseMajorVersion()
	{
		String vs = getPropertyValue(4);
		int point;
		if ((vs != null) && (vs.length() > 0))
		{
			if ((point = vs.indexOf('.')) <= 0)
				return 0;
			try
			{
				return Integer.parseInt(vs.substring(0, point));
			}
			catch (NumberFormatException nfe)
			{
				return 0;
			}
		}
		return 0;
	}

	final HnasCluster getNode()
	{
		return node;
	}

	/**
	 * Returns null when central dump acquisition is off or when the serial carries the index
	 * suffix.
	 */
	final XmlNode toSystemsRecord()
	{
		if(!ConfigManager.getBoolean("CentralDumpAcquisition"))
		{
			return null;
		}
		if(hardwareSuffixed)
		{
			return null;
		}		
		XmlNode systemRecord = new XmlNode("Systems");
		systemRecord.setAttribute("Serial", getPropertyValue(3));
		systemRecord.setAttribute("DeviceType", CentralDumpFetch.getDeviceLabel(3));
		systemRecord.setAttribute("NodeType", "Node");
		systemRecord.setAttribute("Polling", "Dump");
		return systemRecord;
	}
	@Override
	final void onLoaded()
	{
		// The parent must be resolved first, because findLastEventTime builds the file path from
		// node.
		node = (HnasCluster)DataStore.getSpecific2(properties[0].getLong());
		//load current event from file, if it exists
		findLastEventTime();
		//hand the persisted node events to the node
		node.addNodeEvents(this, newEvents);
	}
	/**
	 * Reads the history from the top, newest first. The first valid event becomes currentEvent,
	 * and events after the stored time go to newEvents. Reading stops at the first valid event
	 * whose time does not match the stored time. A missing file returns before currentEvent is
	 * reset.
	 */
	private void findLastEventTime()
	{
		Scanner fileReader;
		File src;
		ClusterEvent parsedEvent;
		String nextLine;
		if((src = new File(eventFilePath())).exists() == false)return;//path varies per node
		boolean foundDate = false;
		Date dropOld = setDefaultType(2);
		currentEvent = null;
		try
		{
			fileReader = new Scanner(src);
			try
			{
			while (fileReader.hasNextLine() && !foundDate)
			{
				nextLine = fileReader.nextLine();
				parsedEvent = new ClusterEvent(nextLine, node.getParent().getEventFormat());
				if(parsedEvent.valid)
				{
					if (currentEvent == null) currentEvent = parsedEvent;
					
					foundDate = !parsedEvent.matchesTime(dropOld);
					if(parsedEvent.isAfter(dropOld))
						newEvents.add(parsedEvent);
				}
			}
			}
			finally
			{
			fileReader.close();
			}
			if(!foundDate)Logger.log(90603, "FAILED TO FIND EVENT TIMESTAMP IN " + eventFilePath());
			return;
		}
		catch (IOException io)
		{
			Logger.log(90604, "FAILED TO PROCESS " + eventFilePath());
			return;
		}
		catch(Exception ex)
		{
			Logger.log(90604, "FAILED TO PROCESS " + eventFilePath() + " - " + ex);
			return;
		}
	}
	/**
	 * Compares dot-separated components parsed as hex. "11.2.3314" against "11.2.3313" matches 11
	 * and 2, then 0x3314 > 0x3313 gives true. Equal versions, a shorter equal prefix, or a non-hex
	 * component give false.
	 */
	private boolean isVersionAtLeast(String reference)
	{
		int localInt;
		int refInt;
		String local = getPropertyValue(4);
		String[] locals = local.split("\\.");
		String[] refs = reference.split("\\.");
		for (int i = 0; (i < locals.length) && (i < refs.length); i++)
		{
			try
			{
				localInt = Integer.parseInt(locals[i], 16);
				refInt = Integer.parseInt(refs[i], 16);
			}
			catch (NumberFormatException ne)
			{
				return false;
			}
			if (localInt != refInt)
			{
				if (localInt > refInt)
					return true;
				return false;
			}
		}
		return false;
	}

	@Override
	final long allocatePosition()
	{
		DataStore.writeRecord(this);
		return position;
	}

	/**
	 * Writes the new lines first and then the valid old lines, so the file stays newest-first,
	 * which findLastEventTime relies on. Copying stops at the first old event more than
	 * TIME_WINDOW_MS older than the last event time, or once more than 10000 lines are written.
	 * The temp file then replaces the original.
	 */
	private void writeEventHistory()
	{
		String temp = null;
		int added = 0;
		int junked = 0;
		
		Date lastEventTime = ((DateField)properties[2]).getDate();
		//merge with new events, prune old
		String filePath = eventFilePath();
		try
		{
			File dstFile = File.createTempFile("SMU_" + node.getFieldString(27) + "_" + properties[1].toString(), ".events", new File(node.getDetail()));			
			OutputStreamWriter streamer = new OutputStreamWriter(new FileOutputStream(dstFile));
			File src = new File(filePath);
			try
			{
			
			//write cached entries first
			Iterator it = eventLines.iterator();
			while (it.hasNext())
			{
				streamer.write((String)it.next());
				streamer.write("\r\n");
				added++;
			}
			
			//now copy current history
			if (src.exists())
			{
				Scanner fileReader = new Scanner(src);
				try
				{
				while (fileReader.hasNextLine())
				{
					temp = fileReader.nextLine();
					ClusterEvent tmpEvt = new ClusterEvent(temp, node.getParent().getEventFormat());
					// Unparseable lines are dropped from the history and logged only when flag
					// 4096 is set.
					if (!tmpEvt.valid)
					{
						if (ConfigManager.hasFlags(4096))
							Logger.log(90410, "Invalid SMU Event: '"+filePath+"' " + temp);
						continue;
					}
					if (lastEventTime.getTime() - tmpEvt.timestamp.getTime() > ClusterEvent.TIME_WINDOW_MS || added > 10000)
					{
						junked++;
						// The break drops this line and every line after it, so junked is at most
						// 1.
						break;
					}
					streamer.write(temp);
					streamer.write("\r\n");
					added++;
				}
				}
				finally
				{
				fileReader.close();
				}
				
				if (!src.delete())
					Logger.log(90605, "FAILED TO DELETE CURRENT EVENTS HISTORY - " + filePath);
			}
			}
			finally
			{
			streamer.close();
			}
			Logger.log(90100, "Write " + added + " Discarded: " + junked + " Events to " + filePath);
			if (!dstFile.renameTo(src))
				Logger.log(90606, "FAILED TO RENAME TEMP EVENTS HISTORY '" +dstFile.getCanonicalPath() + "' TO " + src.getCanonicalPath());
		}
		catch (IOException ex)
		{
			Logger.log(90607, "FAILED TO WRITE EVENTS HISTORY: '"+filePath+"' - " + ex);
		}
	}
	
	final boolean hasNewEvents()
	{
		if((newEvents != null) && (newEvents.size() > 0))
		return true;
		return false;
		
	}
	
	final void logNode()
	{
		Logger.log(90208, "  " + describePosition() + " Node [" + properties[1].getLong() + "]");
	}
	
	/**
	 * Skips the canRequestDump check and uses the caller as the listener, with type TYPE_OTHER.
	 */
	final void startLogFetch(DumpFetchRequest caller)
	{
		fetchType = TYPE_OTHER;
		diagStartTime = new Date();
		diagFileName = null;
		fetchListener = caller;
		Logger.log(90112, "Log Fetch(CENTER) On Node " + getPropertyValue(1) + " Started");
	}
	
	/**
	 * The request is registered with the central fetch only when canRequestDump allows it, and the
	 * listener is looked up again only when the request is accepted.
	 */
	final void startDiagnostics(int type)
	{
		Logger.log(90401, "startDiagnostics");
		boolean go = false;
		if(canRequestDump())
		{
			fetchType = type;
			diagStartTime = new Date();
			diagFileName = null;
			go = CentralDumpFetch.instance.addDumpRequestFromNode(this);
			if(go) fetchListener = CentralDumpFetch.instance.findDumpRequestBySerial(this);
		}
		if(go)
			Logger.log(90112, "Log Fetch(" + type + ") On Node " + getPropertyValue(1) + " Started");
		else
		{
			Logger.log(90513, "Log Fetch(" + type + ") Request Rejected on Node " + getPropertyValue(1));
		}
	}
	
	/**
	 * Does nothing when no listener is attached.
	 */
	final void notifyFetchState(int status)
	{
		if(fetchListener != null)
		{
			fetchListener.setStatus(status);
		}
	}
	private void notifyFailure(int status, String title, String msg)
	{
		if(fetchListener != null)
		{
			fetchListener.setStatusWithMessage(5, title, msg);
		}
	}
}
