package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

final
class Cr220Record extends ChassisDevice
{
	private static String modelName = "CR220";

	private List storedEvents;
	private int lastEventId;
	private Date lastEventTime;
	private List newEvents;
	private boolean eventsDirty;

	final static String alertTypes[] =
	{
		"PWR",
		"ERR",
		"LID",
	};

	final static String firmwareTypes[] =
	{
		"EFI",
		"BMC",
	};

	private static final String eventsTag = "events";

	/////////////////////
	// CONSTRUCTOR
	/////////////////////
	Cr220Record(
			String chassisName, String ipAddr1, String username, String pw)
	{
		super('\u013a', 0x170, chassisName, ipAddr1, username, pw);

		storedEvents = new LinkedList();
		lastEventId = 0;
		// The epoch start makes the first chassis event time compare as newer, so the first poll
		// always fetches details.
		lastEventTime = new Date(0);
	}

	/////////////////////
	// CONSTRUCTOR
	/////////////////////
	Cr220Record(RandomAccessFile raf)
		throws IOException
	{
		super('\u013a', raf);

		lastEventId = 0;
		lastEventTime = new Date(0);
		storedEvents = loadChassisXml(new XmlParser(getXmlFilePath(3)));

		if (storedEvents.size() > 0)
		{
			// propagate changes from events record
			Cr220Event event = (Cr220Event) storedEvents.get(0);
			lastEventTime = event.eventTime;
			lastEventId = event.eventId;
		}
	}

	@Override
	final AlarmReport buildResult()
	{
		AlarmReport result = new AlarmReport();

		label = "";

		renameFileToChassisSerial();

		// report the first active new event
		if (newEvents != null && newEvents.size() > 0)
		{
			Iterator iter = newEvents.iterator();

			while (iter.hasNext())
			{
				Cr220Event event = (Cr220Event) iter.next();

				if (event.isActive())
				{
					// Only the first active new event raises the alarm. An active stored event
					// below adds text but never sets hasAlarm.
					result.sendEmail = true;
					String desc = event.getDescription();
					result.addText(desc);
					appendDescription(desc);
					break;
				}
			}
		}

		// add the first active previous event
		if (storedEvents != null)
		{
			Iterator iter = storedEvents.iterator();

			while (iter.hasNext())
			{
				Cr220Event event = (Cr220Event) iter.next();

				if (event.isActive())
				{
					result.addText(event.getDescription());
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Parse the events of an events XML document.
	 */
	private static List loadChassisXml(XmlParser xml)
	{
		List events = new LinkedList();
		XmlNode[] eventNodes;

		if (!xml.hasRoot())
			return events;

		XmlNode top = xml.getRoot();
		if (!"unit".equals(top.tagName))
		{
			Logger.log(33503,
				"Events File Top XML Not 'unit': " +
					(top == null ? "null" : top.tagName));
			return events;
		}

		XmlNode eventList = top.getChild(eventsTag);
		if (eventList == null)
		{
			Logger.log(33503,
				"No Events in Events File");
			return events;
		}

		// read in details of each event
		eventNodes = eventList.getChildren("eventDetail");
		for (XmlNode eventDetail : eventNodes)
		{
			Cr220Event event = new Cr220Event(eventDetail);

			if (event.isComplete())
			{
				if (ConfigManager.hasFlags(4096))
					Logger.log(33463,
							"Add Event: " + event.eventId);
				Cr220Event.addEvent(events, event);
			}
		}
		return events;
	}

	/** Remove any events that are too old */
	private void initCollections()
	{
		if (storedEvents == null || storedEvents.size() < 0)
			return;

		// traverse backwards to remove old events
		ListIterator iter = storedEvents.listIterator(storedEvents.size());

		while (iter.hasPrevious())
		{
			Cr220Event event = (Cr220Event) iter.previous();

			if (!event.isRecent())
			{
				iter.remove();
				// This marks the stored list as changed, so onStart rewrites the events file even
				// when there are no new events.
				eventsDirty = true;
			}
			else break;
		}
	}

	/**
	 * Collect the file names of all devices of this type
	 * and pass them to purgeDirectory.
	 */
	private static void collectDeviceFiles(String dir)
	{
		List files = null;

		Device dev = Device.firstDevice();
		while (dev != null)
		{
			// The 0xFF0 mask ignores the low four bits, so any portB value from 0x170 to 0x17F
			// matches.
			if ((dev.portB() & 0xFF0) == 0x170)
			{
				// include file name in collection
				if (files == null)
					files = new LinkedList();
				files.add(dev.getFieldString(3));
			}

			dev = dev.nextDevice();
		}

		purgeDirectory(files, dir);
	}

	/**
	 * Assemble all active events into a single list to
	 * make display easy.
	 */
	final List getAllEvents()
	{
		// With no new events this returns the stored list itself, not a copy. Otherwise the new
		// events come first, then the stored ones.
		if (newEvents == null || newEvents.size() <= 0)

			return storedEvents;

		List events = new LinkedList();

		// add latest events
		Iterator iter = newEvents.iterator();
		while (iter.hasNext())
		{
			Cr220Event event = (Cr220Event) iter.next();

			events.add(event);
		}

		// add stored events
		iter = storedEvents.iterator();
		while (iter.hasNext())
		{
			Cr220Event event = (Cr220Event) iter.next();

			events.add(event);
		}

		return events;
	}

	////////////////////////////////////////////////////////////
	//		FAILURE DETAIL	(hitrack.failureDetail.get)
	////////////////////////////////////////////////////////////

	/**
	 * Retrieve a recent failure detail report. Place
	 * events in collection. If there are any new events
	 * containing alarms then replace the current event
	 * list.
	 */
	@Override
	final boolean fetchFailureDetail()
	{
		// The flag and newEvents are cleared before any early return, so events from an earlier
		// poll are never reported or saved twice.
		eventsDirty = false;

		// remove old stored events first
		initCollections();
		newEvents = null;

		if (chassisInfo == null)
			return true;

		// check if any new events are likely available
		if (!chassisInfo.getLatestEventTime().after(lastEventTime))

			return true;

		// need to get failure details!

		// parse id number
		int targetIndex;
		String eid = chassisInfo.getField(15);

		try {
			targetIndex = Integer.parseInt(eid);
		}
		catch(NumberFormatException e)
		{
			Logger.log(33561,
				"Invalid EventID: " + eid);

			// A non-numeric event id gives false without sending a request.
			return false;
		}

		// set up event collection
		List eventWrk = new LinkedList();

		// parse time-stamp - leave format as is
		String timeStamp =
		chassisInfo.getField(16);

		if (!requestFailureDetail(targetIndex, timeStamp))

			return false;

		// add all new events to event collection
		Iterator iter = newEvents.iterator();
		while (iter.hasNext())
		{
			Cr220Event event = (Cr220Event) iter.next();
			if (event.isComplete())

				Cr220Event.addEvent(eventWrk, event);
		}

		// install new events
		if (eventWrk.size() > 0)
		{
			Cr220Event event = (Cr220Event) eventWrk.get(0);
			lastEventId = event.eventId;
			lastEventTime = event.eventTime;
			newEvents = eventWrk;
			eventsDirty = true;
			statusLog.add("FD");
		}

		return true;
	}

	// field codes

	@Override
	final String getFieldString(int code)
	{
		switch(code)
		{
		case -31:
	// Before chassis info exists, a fixed model text is returned.
	return chassisInfo == null ?
						"CR 220" : chassisInfo.getField(1);
		case -10:
			return "Contoso Compute Rack 220";
		default:
			break;
		}

		return super.getFieldString(code);
	}

	/**
	 * Retrieve a failure-detail log for a given
	 * event-ID and time-stamp.
	 */
	private boolean requestFailureDetail(
		int targetIndex, String timeStamp)
	{
		// build request
		RpcMessage request = new RpcMessage("hitrack.failureDetail.get");

		// attach standard header
		request.addValue(buildHeader());

		// attach failure request parameters
		RpcStruct params = new RpcStruct("params");
		params.addMember(
			new RpcInt4("type",			2));
		params.addMember(
			new RpcInt4("mode",	 		2));
		params.addMember(
			new RpcInt4("targetIndex",	targetIndex));
		params.addMember(
			new RpcString("timeStamp",	timeStamp));
		request.addValue(params);


		if (!sendRequest(request))
		{
			statusText = "Request failed";

			return false;
		}

		RpcStruct msg = rpcResponse.getFirstStruct();
		if (msg == null)
		{
			statusText = "No RPC structure!";

			return false;
		}

		// examine response code
		RpcStruct head = msg.getStruct("header");
		if (head == null)
		{
			statusText = "No Header";

			return false;
		}
		if (checkReturnCode(head) != 0)

			return false;

		// get parameters

		RpcStruct data = msg.getStruct("params");
		if (data == null)
		{
			statusText = "No Params";

			return false;
		}



		String xmlText = data.getString("xml");

		// need failure XML

		int start = xmlText.indexOf("<unit>");
		// The end index points at the start of "</unit>", so adding 7, the tag's length, keeps the
		// closing tag. For example, start 10 and end 50 take characters 10 through 56.
		int end = xmlText.indexOf("</unit>");
		// This also rejects a missing "</unit>", because end is then -1 and never greater than a
		// non-negative start.
		if (end <= start || start < 0)
		{
			statusText = "No CDATA! " + xmlText;

			return false;
		}
		// The substring drops whatever came before "<unit>", so an XML declaration is added back
		// before parsing.
		xmlText = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
				+ xmlText.substring(start, end + 7);
		if (ConfigManager.hasFlags(4096))
			Logger.log(33401,"Failuredetail=" +	xmlText);

		newEvents = loadChassisXml(new XmlParser(xmlText.getBytes()));

		return true;
	}

	@Override
	final String getDetail()
	{
		return FileStoreDevice.fileStorePath +
			File.separatorChar + "CR220" +
			File.separatorChar + getFieldString(3);
	}

	/**
	 * Get HTML page showing the events.
	 */
	@Override
	protected final String getJsonDetail(boolean html)
	{
		return new Cr220ChassisPage(this, html).renderEventsHtml();
	}

	@Override
	final ChassisInfo createChassisInfo()
	{
		return new ChassisInfo(
			2, alertTypes, firmwareTypes);
	}

	/////////////////////////
	// PRINT
	/////////////////////////

	/**
	 * Write the XML report.
	 */
	@Override
	protected final void onChar(char flag)
	{
		writeReport(flag, "<siteid>_<serial>_<timestamp>_<unique>_cr2x0hs.xml");
	}

	// load previous events and initialize collections
	private void loadSettings()
	{
		// This repeats the constructor's load: element 0 of the stored list sets the last-seen id
		// and time.
		storedEvents = loadChassisXml(new XmlParser(getXmlFilePath(3)));
		if (storedEvents.size() > 0)
		{
			// propagate changes from events record
			Cr220Event event = (Cr220Event) storedEvents.get(0);
			lastEventTime = event.eventTime;
			lastEventId = event.eventId;
		}
	}

	/** Complete diagnostic report */
	@Override
	final String getReportType(char flag)
	{
		// build XML string
		StringBuilder page = new StringBuilder(5000);
		page.append("<?xml version=\"1.0\"?>\r\n");

		page.append("<Report>\r\n");

		appendReport(page, hideIpAddresses, flag);

		// chassis configuration

		page.append("<ChassisConfig>\r\n");
		page.append(getEscapedField(1));
		page.append("</ChassisConfig>\r\n");

		// only copy in latest events if 'I'ncident flag-code
		if (flag == 'I' && newEvents != null && newEvents.size() > 0)
		{
			page.append("<NewEvents>\r\n");
			Iterator iter = newEvents.iterator();
			while (iter.hasNext())
			{
				Cr220Event event = (Cr220Event) iter.next();
				page.append(event.toXml());
			}
			page.append("</NewEvents>\r\n");
		}

		page.append("<EventsHistory>\r\n");
		page.append(
			getEscapedField(3));
		page.append("</EventsHistory>\r\n");

		page.append("</Report>\r\n");

		return page.toString();
	}

	/////////////////////////////
	// SHUT DOWN
	/////////////////////////////
	/**
	 * Save any newer events.
	 */
	@Override
	protected final void onStart()
	{
		// do we need to create file?
		try {

			// The file is written only when old events were pruned or new ones arrived.
			boolean readyToSave = eventsDirty;
	
			if (newEvents != null && newEvents.size() > 0)
	
				readyToSave = true;
	
			if (!readyToSave)
	
				return;
	
			// create output stream
			FileWriter out = null;
	
			try {
	
				out = new FileWriter(getXmlFilePath(3));
				int eventCount = 0;
	
				// need total count
				if (newEvents != null)
					eventCount += newEvents.size();
				if (storedEvents != null)
					eventCount += storedEvents.size();
	
				out.write("<?xml version=\"1.0\" ?>\r\n");
				out.write("<unit>\r\n<events listCount=\"" + eventCount + "\">\r\n");
	
				// commit latest events to storage
				if (newEvents != null)
				{
					Iterator iter = newEvents.iterator();
					while (iter.hasNext())
					{
						Cr220Event event = (Cr220Event) iter.next();
						// New events are merged into storedEvents before writing, so the file and
						// the in-memory list both hold them afterwards.
						Cr220Event.addEvent(storedEvents, event);
					}
				}
	
				// write out latest events
				if (storedEvents != null)
				{
					Iterator iter = storedEvents.iterator();
					while (iter.hasNext())
					{
						Cr220Event event = (Cr220Event) iter.next();
						out.write(event.toXml());
					}
				}
	
				out.write("</events>\r\n</unit>\r\n");
	
				out.close();
	
				// This is cleared after a successful close so the finally block does not close the
				// writer again.
				out = null;
			}
			catch(IOException ioe) {
	
				Logger.log(33662,
					"FAILED TO RE_WRITE EVENT FILE: " + ioe);
			}
			finally {
	
				if (out != null)
					try { out.close(); } catch(Exception ex) {};
			}
		}
		catch(NullPointerException e) {

			Logger.log(33564,
				"Failed to rewrite all: " +
					eventsDirty + ", " + (newEvents == null));
		}
	}

	// rewrite status and event logs

	private void rewriteEventFile()
	{
		// create output stream

		FileWriter out = null;
		try {

			out = new FileWriter(getXmlFilePath(3));
			int eventCount = 0;

			// need total count
			if (newEvents != null)
				eventCount += newEvents.size();
			if (storedEvents != null)
				eventCount += storedEvents.size();

			out.write("<?xml version=\"1.0\" ?>\r\n");
			out.write("<unit>\r\n<events listCount=\"" + eventCount + "\">\r\n");

			// commit latest events to storage
			if (newEvents != null)
			{
				Iterator iter = newEvents.iterator();
				while (iter.hasNext())
				{
					Cr220Event event = (Cr220Event) iter.next();
					Cr220Event.addEvent(storedEvents, event);
				}
			}

			// write out latest events
			if (storedEvents != null)
			{
				Iterator iter = storedEvents.iterator();
				while (iter.hasNext())
				{
					Cr220Event event = (Cr220Event) iter.next();
					out.write(event.toXml());
				}
			}

			out.write("</events>\r\n</unit>\r\n");

			out.close();
			out = null;
		}
		catch(IOException ioe) {

			Logger.log(33662,
				"FAILED TO RE_WRITE EVENT FILE: " + ioe);
		}
		finally {

			if (out != null)

				try { out.close(); } catch(Exception ex) {};
		}
	}
}
