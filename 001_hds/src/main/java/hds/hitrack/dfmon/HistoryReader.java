/*
 * Builds XML-style report text from a history file. loadHistory parses the file and sets the
 * current node to its root, enterRegion and selectRegion move that current node among Region
 * elements, and appendEntries writes Entry lines into a shared output buffer. Region tags are
 * counted so that entering a region from the root first closes every open one. loadHistory must
 * run before the region methods, which read historyRoot or currentNode.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class HistoryReader {
  // codes
  private final static int logCodeBase = 90000;
  private static String historyFileName = "htmHistory.xml";
  // supplies the directory of the history file
  private UcpBase client;
  // serving up data
  private StringBuilder output = new StringBuilder();
  // local cache of xml elements
  private XmlNode historyRoot;
  /**
   * Region last entered or selected; null after a failed selectRegion.
   */
  private XmlNode currentNode;
  // parsing markers
  private int regionDepth;
  /**
   * Maps each Entry name to its text for the region last entered; cleared on every enterRegion
   * call.
   */
  private HashMap entryNames = new HashMap();

  // constructor
  HistoryReader() {
    regionDepth = 0;
    }

  /** writes an Entry line for each entry; true if any of them is to be reported */
  private boolean appendEntries(List entries) {
    boolean reporting = false;
    for (Iterator it = entries.iterator(); it.hasNext();) {
      FieldSet entry = (FieldSet)it.next();
      // The report flag of each line follows that entry alone; with two entries where only the
      // second is reportable, the lines read false then true and the method returns true.
      boolean report = false;
      if (entry.isReportable()) {
        report = true;
        reporting = true;
        }
      output.append(StringUtil.format("<Entry name='%s' report='%b'>%s</Entry>\r\n",entry.getName(),report,entry.getValue()));
      this.entryNames.get(entry.getName());
      }
    return reporting;
    }

  private List readEntryList() {
    List results = new LinkedList();
    if (currentNode == null) { return results; }
    XmlNode[] entries;
    if ((entries = currentNode.getChildren("Entry")) == null) { return results; }
    for (XmlNode entry : entries) {
      entry.getAttribute("type");
      entry.getAttribute("name");
      }
    return results;
    }

  private boolean selectRegion(String regionName, boolean isRelative) {
    XmlNode[] regions;
    // With isRelative the search starts at the root, otherwise below the current node.
    if (isRelative) { regions = historyRoot.getChildren("Region"); }
    else { regions = currentNode.getChildren("Region"); }
    // Returns false and clears currentNode when no region matches.
    if (regions == null) { return (currentNode = null) != null; }
    for (XmlNode n : regions) {
      if (regionName.equals(n.getAttribute("name"))) {
        return (currentNode = n) != null;
        }
      }
    return (currentNode = null) != null;
    }

  private void loadHistory() {
    XmlParser parser;
    try {
      String fileName = this.client.getFieldString(-201) + File.separatorChar + historyFileName;
      parser = new XmlParser(fileName);
      historyRoot = parser.getRoot();
      currentNode = historyRoot;
      }
    catch (Exception e) {
      // On failure historyRoot and currentNode keep their previous values.
      Logger.log(logCodeBase + 600, "FAILED TO READ HISTORY XML: " + e);
      }
    }

  private boolean enterRegion(String newRegion, boolean isRelative) {
    try {
      entryNames.clear();
      // Entering from the root closes every open Region tag first, so depth 2 writes two closing
      // tags before the new opening one.
      if (isRelative) {
        for (int l = 0; l < regionDepth; ++l) {
          output.append("</Region>\r\n");
          }
        regionDepth = 0;
        currentNode = historyRoot.getChild(newRegion);
        }
      else {
        currentNode = currentNode.getChild(newRegion);
        }
      ++regionDepth;
      output.append(StringUtil.format("<Region name='%s'>\r\n",newRegion));
      XmlNode[] entries = currentNode.getChildren("Entry");
      for (XmlNode entry : entries) {
        entryNames.put(entry.getAttribute("name"), entry.text);
        }
      if (currentNode != null) { return true; }
      return false; 
      }
    // the region or its entries are missing
    catch (NullPointerException npe) { 
      }
    return false;
    }

  }
