package hds.hitrack.dfmon;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/** Class used to fetch events from the monitored system
 *  - strips tags that are not needed from each event description
 *  - only retrieves and processes events not already known
 */
final class EventFetcher {
  // constants
  private final static int logCodeBase = 49000;

  // config values from config file
  private static Date lastSettingsCheck = new Date(0L);
  private static String libraryName = "library";
  private static String eventsFileName = "events";
  private static int maxAgeHours = 36;
  private static boolean initialized = false;

  private static final long minPollDelay = 10L;
  private static final long maxPollDelay = 500L;  // also the largest number of events asked for per request

  private static final String newEventsFileName = "newEvents.xml";
  private static String incidentEventsFileName = "incidentEvents.xml";

  // instance variables
  private List recentBatchSizes;

  private SimpleDateFormat dateFormat;
  private UcpDirector client;
  private long eventCount;
  private String nextPage;
  private int requestCount;
  boolean fetching;

  /** Constructor */
  EventFetcher(UcpDirector client) {
    this.client = client;
    recentBatchSizes = new LinkedList();
    dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    }

  /** called after processing a group of events to keep a record
   *  of what size they were (only the last ten are kept)
   */
  private void recordBatchSize(long size) {
    recentBatchSizes.add(Long.valueOf(size));
    // Drops the oldest entry so that at most ten sizes feed the average. When an eleventh size is
    // added, the first one is removed.
    if (recentBatchSizes.size() > 10) {
      recentBatchSizes.remove(0);
      }
    }

  /* average of the recent batch sizes, limited to the range
   * minPollDelay..maxPollDelay
   */
  private long computePollDelay() {
    // With no history the first fetch asks for the largest batch.
    if (recentBatchSizes.size() <= 0) {
      return maxPollDelay;
      }
    long sum = 0L;
    for (Iterator it = recentBatchSizes.iterator(); it.hasNext();) {
      sum += ((Long)it.next()).longValue();
      }
    // This is an integer average. For example, sizes 40 and 41 sum to 81 and average 40.
    long polldelay = sum / recentBatchSizes.size();
    if (polldelay > maxPollDelay) {
      return maxPollDelay;
      }
    else if (polldelay < minPollDelay) {
      return minPollDelay;
      }
    // Only an in-range average gets the extra one, so sizes 40 and 41 give 41. Clamped values are
    // returned unchanged.
    return polldelay + 1L;
    }

  /** opens (and overwrites) the given file in the data directory
   *  - returns null if it cannot be opened.
   */
  private BufferedWriter openWriter(String fname) {
    BufferedWriter writer;
    String ffname = "*UNKNOWN*";
    try {
      // FileWriter truncates any existing file of this name.
      ffname  = client.getFieldString(-201) + File.separator + fname;
      File outFile = new File(ffname);
      return writer = new BufferedWriter(new FileWriter(outFile));
      }
    catch (IOException ioe) {
      // The error is logged and null is returned. Callers must treat null as failure.
      Logger.log(logCodeBase+601,"Unable to open New Events File: " + ffname + " - " + ioe);
      }
    return null;
    }

  /** reads the numeric value of the given child tag (EventId or Marker),
   *  -1 if it is missing or not a number.
   */

  private static long getEventId(XmlNode root, String tagName) {
    String longValue = "*UNKNOWN*";
    try {
      // A missing child or non-numeric text both end in the catch and give -1. When the child is
      // missing, "*UNKNOWN*" is what gets logged.
      longValue = root.getChild(tagName).text;
      return Long.parseLong(longValue);
      }
    catch (Exception e) {
      Logger.log(logCodeBase+602,"FAILED TO GET EventId: " + longValue);
      }
    return -1L;
    }

  /** reformats the created time for readable display */

  private String formatCreatedTime(XmlNode rootNode) {
    String createdTime = "*never*";
    try {
      String createdDate = rootNode.getChild("CreatedTime").getChild("DateTime").text;
      long longDate = UcpBase.parseMillis(createdDate);
      Date dd = new Date(longDate);
      createdTime = dateFormat.format(dd);
      }
    catch (Exception e) {}
    return createdTime;
    }

  /** strips the tags that are not needed from an event entry
   *  to save memory, and counts the event.
   */

  private boolean processEvent(XmlNode ev) {
    ev.removeAttribute("index");
    ev.removeChild("Id");
    ev.removeChild("ResourceType");
    ev.removeChild("GlobalResourceId");
    ev.removeChild("InstanceId");
    ev.removeChild("Links");
    ++eventCount;
    // This always returns false.
    return false;
    }

  /* reloads the settings when the config file has changed since the last check
   */
  private static void refreshSettings() {
    // The check time is updated before reading, so values are reread only after the config changes
    // again.
    if (ConfigManager.isBeforeLoad(lastSettingsCheck)) {
      lastSettingsCheck = new Date();
      ConfigManager.getBoolean("HideIPaddresses");
      libraryName = ConfigManager.getStringOrDefault("library",libraryName);
      maxAgeHours = ConfigManager.getIntOrDefault("UcpMaxAgeHours",maxAgeHours);
      }
    }

  private static String classifyEvent(XmlNode ev) {
    String isNew = "No";
    String setNew = "New";
    XmlNode subtag;
    // only unexpected errors count as new
    if ("error".equalsIgnoreCase(ev.getChild("Severity").text)) {
      subtag = ev.getChild("EventType");
      if (subtag.text.equalsIgnoreCase("UnexpectedErrorEvent")) {
        isNew = setNew;
        }
      }
    return isNew;
    }

  final String getNoErrorText() { return "No Errors"; }

  /** fetches the events newer than highestSaved, writes them together with the
   *  old events that are still recent enough into a new events file and
   *  replaces the current events file with it.
   */
  final synchronized boolean fetchNewEvents(long highestSaved) {
    String errorMessage = null;
    BufferedWriter writer = null;
    // This local counts successful responses for the status line. The field of the same name is
    // only reset below.
    int requestCount = 0;
    XmlNode subtag;
    long lastId = -1L;
    long highestEventId = -1L;
    long eventId = -1L;
    boolean keepGoing;
    long currentEventCount = -1L;
    // number of events asked for per request
    long maxEventsToRequest;
    // This is the same rule as computePollDelay. The first fetch asks for maxPollDelay; later
    // fetches ask for the clamped recent average.
    if (recentBatchSizes.size() <= 0) {
      maxEventsToRequest = maxPollDelay;
      }
    else {
      long sum = 0L;
      for (Iterator it = recentBatchSizes.iterator(); it.hasNext();) {
        sum += ((Long)it.next()).longValue();
        }
      long polldelay = sum / recentBatchSizes.size();
      if (polldelay > maxPollDelay) {
        maxEventsToRequest = maxPollDelay;
        }
      else if (polldelay < minPollDelay) {
        maxEventsToRequest = minPollDelay;
        }
      else {
        maxEventsToRequest = polldelay + 1L;
        }
      }
    eventCount = 0L;
    XmlNode root;
    if (ConfigManager.isBeforeLoad(lastSettingsCheck)) {
      lastSettingsCheck = new Date();
      ConfigManager.getBoolean("HideIPaddresses");
      libraryName = ConfigManager.getStringOrDefault("library",libraryName);
      maxAgeHours = ConfigManager.getIntOrDefault("UcpMaxAgeHours",maxAgeHours);
      }
    try {
      // set up
      fetching = false;
      nextPage = null;
      this.requestCount = 0;
      keepGoing = true;
      String command2;
      // this may require multiple requests.
      while (keepGoing) {
        // Later pages start one below the last event handled. After event 1200 the request is
        // marker=1199.
        if (currentEventCount > 0L) {
          long marker2 = currentEventCount - 1L;
          command2 = StringUtil.format("marker=%d&count=%d", marker2, maxEventsToRequest);
          }
        else {
          command2 = StringUtil.format("count=%d", maxEventsToRequest);
          }
        String response = client.fetchRemote("events?" + command2);
        // A null response ends the fetch; the current events file and marker stay as they were.
        if (response == null) { errorMessage = "Events Fetch Failed after " + eventCount + " Request: " + command2; }
        else {
          ++requestCount;
          // construct a live xml document to work with
          String xmlText = "<?xml version=\"1.0\"?>\r\n<EventsList>\r\n" + response + "</EventsList>\r\n";
          XmlParser parser = new XmlParser(xmlText.getBytes());
          root = parser.getRoot();
          // if the marker isnt there, add the highest EventId as the marker.
          if (client.getUcpType() == 2) {
            XmlNode[] elements = root.findChild("Events").getChildren("Element");
            long e2Id;
            long maxEventId = -1L;
            for (XmlNode e2 : elements) {
              e2.removeChild("Arguments");
              if ((e2Id = getEventId(e2,"EventId")) > maxEventId) { maxEventId = e2Id; }
              }
            subtag = root.getChild("Marker");
            if (subtag == null) {
              subtag = new XmlNode("Marker");
              subtag.text = Long.toString(maxEventId);
              root.addChild(subtag,true);
              }
            }
          currentEventCount = getEventId(root,"Marker");
          // If the marker is negative or below the saved id, the status is reset with -1, the
          // current events file is deleted, and true is returned.
          if (currentEventCount < 0L || currentEventCount < highestSaved) {
            Logger.log(logCodeBase + 503,"Event Id Order!: " + currentEventCount + " < " + highestSaved);
            client.setFieldLong(20, -1L);
            File oldLogFile = new File(client.getFieldString(-201) + File.separator + eventsFileName);
            if (!oldLogFile.delete()) {
              Logger.log(logCodeBase + 604,"FAILED TO DELETE CURRENT LOGFILE(1)");
              }
            return true;
            }
          else if (currentEventCount == highestSaved) {
            Logger.log(logCodeBase + 105,"No New Events: " + currentEventCount);
            return true;
            }
          if (currentEventCount > highestEventId) { highestEventId = currentEventCount; }
          // drop events without id, older ones and duplicates, and sort the rest by id
          if (client.getUcpType() == 2) {
            XmlNode[] elements = root.findChild("Events").getChildren("Element");
            long e2Id, key;
            // Keys are autoboxed Longs, and the first element with a given id wins. newElCount
            // counts duplicates and testElCount counts ids below highestSaved.
            HashMap checker = new HashMap(elements.length);
            int newElCount = 0;  // duplicates
            int badElCount = 0;
            int testElCount = 0;
            for (XmlNode e2 : elements) {
              if ((e2Id = getEventId(e2,"EventId")) < 0L) { ++badElCount; continue; }
              // Ids equal to highestSaved are kept here; they stop the write loop below.
              if (e2Id < highestSaved) { ++testElCount; continue; }
              key = e2Id;
              if (checker.containsKey(key)) { ++newElCount; continue; }
              checker.put(key,e2);
              }
            // The list is rebuilt only when something was dropped. The kept elements then go back
            // in descending id order.
            if (newElCount > 0 || badElCount > 0 || testElCount > 0) {
              subtag = root.findChild("Events");
              subtag.removeChild("Element");
              TreeSet sortedIds = new TreeSet(checker.keySet());
              for (Iterator it = sortedIds.descendingIterator(); it.hasNext();) {
                subtag.addChild((XmlNode)checker.get((Long)it.next()),true);
                }
              Logger.log(logCodeBase + 106,StringUtil.format("Event Edit: Unknown(%d) Duplicates(%d) Previous(%d)",badElCount,newElCount, testElCount));
              }
            }
          // The writer is opened on the first page that passes the marker checks. If it fails to
          // open, the current events file is left as it was.
          if (writer == null) {
            writer = openWriter(newEventsFileName);
            if (writer == null) { return false; }
            writer.write("<?xml version=\"1.0\"?>\r\n<Events>\r\n");
            }
          subtag = root.getChild("Events");
          XmlNode[] elements = subtag.getChildren("Element");
          long firstId = -1L;
          for (XmlNode e1 : elements) {
            eventId = getEventId(e1,"EventId");
            if (firstId < 0L) { firstId = eventId; lastId = eventId; }
            else {
              // ids are expected to descend by one
              if (eventId + 1L == lastId) { lastId = eventId; }
              else {
                // This logs the run that just ended, before a new run starts at this id.
                Logger.log(logCodeBase + 401,"Broken New Sequence Start: " + firstId + " to " + lastId);
                firstId = eventId;
                lastId = eventId;
                }
              }
            // Reaching an already saved id ends paging. That event and the rest of the page are
            // not written.
            if (eventId <= highestSaved) {
              keepGoing = false;
              break;
              }
            // a new unexpected error raises the device's incident (process returns 6)
            if ("New".equals(classifyEvent(e1))) { fetching = true; }
            processEvent(e1);
            writer.write(e1.toXml());
            }
          // continue below the last event received
          if (keepGoing) {
            currentEventCount = eventId;
            // With no saved id (negative), only one page is fetched.
            if (highestSaved >= 0) {
              // The next request asks only for the gap. For example, last event 1200 with
              // highestSaved 1150 gives 50. A gap of 1 or less stops paging, and larger gaps are
              // capped at 500.
              maxEventsToRequest = eventId - highestSaved;
              }
            else {
              keepGoing = false;
              }
            if (maxEventsToRequest <= 1) {
              keepGoing = false;
              }
            else if (maxEventsToRequest > 500) {
              maxEventsToRequest = 500;
              }
            }
          }
        if (errorMessage != null) {
          Logger.log(logCodeBase + 608, errorMessage);
          return false;
          }
        }
      if (errorMessage == null) {
        // append the old events that are not older than maxAgeHours
        long cutoff = (new Date()).getTime() - (maxAgeHours * 3600L * 1000L);
        String fname = client.getFieldString(-201) + File.separatorChar + eventsFileName;
        XmlParser eparser = new XmlParser(fname);
        // If the old file cannot be read, only the new events are kept.
        if (eparser.load()) {
          XmlNode eroot = eparser.getRoot();
          long firstOldId = -1L;
          for (XmlNode ev : eroot.getChildren("Element")) {
            long oldEventId = getEventId(ev,"EventId");
            if (firstOldId < 0L) { firstOldId = oldEventId; lastId = oldEventId; }
            else {
              if (oldEventId + 1L == lastId) { lastId = oldEventId; }
              else {
                Logger.log(logCodeBase + 401,"Broken OLD Sequence Start: " + firstOldId + " to " + lastId);
                firstOldId = oldEventId;
                lastId = oldEventId;
                }
              }
            long createdTime = UcpDirector.parseMillis(ev.getChild("CreatedTime").getChild("DateTime").text);
            // Old entries created at or before the cutoff are dropped here.
            if (createdTime > cutoff) {
              writer.write(ev.toXml());
              }
            }
          }
        else { Logger.log(logCodeBase + 507,"FAILED TO READ OLD EVENTS FILE"); }
        // The old file is removed first because File.renameTo can fail on some platforms when the
        // target exists.
        File oldFile = new File(fname);
        if (!oldFile.delete()) {
          Logger.log(logCodeBase + 604,"FAILED TO DELETE OLD EVENTS FILE(2): " + fname);
          }
        }
      writer.write("</Events>\r\n");
      writer.close();
      File newFile = new File(client.getFieldString(-201) + File.separator + newEventsFileName);
      if (!newFile.renameTo(new File(client.getFieldString(-201) + File.separator + eventsFileName))) {
        Logger.log(logCodeBase + 600,"FAILED TO RENAME NEW EVENTS TO CURRENT");
        }
      // The size is capped at 500 before it is recorded, so one large fetch cannot push the
      // average past that.
      long wey = Math.min(eventCount, 500);
      recordBatchSize(wey);
      client.pollContext.report(StringUtil.format("Ev:%d/%d", eventCount,requestCount));
      // This reports the highest marker seen across all pages.
      client.setFieldLong(20,highestEventId);
      return true;
      }
    catch (Exception e) {
      Logger.log(logCodeBase + 608, "FAILED TO GET EVENTS - " + e);
      return false;
      }
    finally {
      if (writer != null) {
        try { writer.close(); } catch (IOException ioe) {}
        }
      }
    }
  }
