/*
 * Renders one MARLOG entry of a fibre device as HTML: a timestamp, call factor, reference code,
 * comment and FRU table, then links to the neighbouring entries. The constructor parses the ref
 * and index parameters and looks the device up in DataStore. render then fetches the device's
 * system data, picks the MARLOG table by the type parameter and loads the requested entry. The log
 * is walked as a ring of 32 slots bounded by maxIndex. The navigation step reloads the shared
 * entry field with the next slot, so it must run after every table for the current entry is
 * written.
 */
package hds.hitrack.dfmon;

import java.util.List;

/**
 * displays a single MARLOG entry with links to the neighbouring entries
 */
final class MarlogDetailPage extends CgiPage
{
  /** error code base for this class */
  private static final int DEFAULT_CODE = 90000;
  /**
   * Set once in the constructor; if the lookup yields null, the getSystemData call in render
   * throws and its catch-all writes the error paragraph.
   */
  private FibreDevice detailSource;
  private PollingDevice systemData;
  private SymphonyMarInfoRecord factorTable;
  /**
   * Holds the entry being shown; render fills it for the requested index, then reuses it to probe
   * the next slot during navigation.
   */
  private MarlogEntry entry;
  private long reference;
  /**
   * True only when the type parameter equals CB2000 ignoring case; any other value, including
   * null, takes the PzSystemData path and puts CBIOEU in the links.
   */
  private boolean isCB2000;
  private int marlogIndex;
  /**
   * Taken from property 23 via maxIndexOf; navigation uses it as the ring boundary, so stepping
   * back onto it or forward onto the slot after it removes that link.
   */
  private int maxIndex;
  /**
   * reads reference, type and index from the request
   * @param request user data request
   */
  MarlogDetailPage(CgiRequest request)
   {
     super(request);
     // Long.parseLong and Integer.parseInt throw NumberFormatException on a missing or non-numeric
     // value, and the constructor does not catch it, so the exception reaches whoever builds the
     // page.
     reference = Long.parseLong( param( "ref"));
     detailSource = (FibreDevice)DataStore.getSpecific2( reference);
    isCB2000 = "CB2000".equalsIgnoreCase( param( "type"));
    marlogIndex = Integer.parseInt( param( "index"));
  }/* end MarlogDetailPage ctor */
  /**
   * generates the MARLOG detail page
   */
  @Override
  final void render() 
  {
    String pageTitle = "MARLOG Detail Entry " + marlogIndex;
    response.setStatus(200);
    write("\r\n");
    write("\n<html><head>\n<title>Contoso Remote Ops Monitor Agent:");
    write( pageTitle);
    write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
    write( "<h2>" + pageTitle + "</h2>\r\n");
    // A null device or system data of the wrong class for the type is caught below, logged with
    // code 90601 and reported as one paragraph, and no tables follow.
    try{
      systemData = detailSource.getSystemData();
      if( isCB2000)
      {
        factorTable = ((SymphonySys)systemData).getMarInfo();
        // Both branches take maxIndex the same way from property 23; only the source of the MARLOG
        // table differs.
        maxIndex= SymphonyMarInfoRecord.maxIndexOf( systemData.getProperty( 23));
      }/* end if( CB2000) */
      else
      {
        factorTable = ((PzSystemData)systemData).getMarMonitor();
        maxIndex= SymphonyMarInfoRecord.maxIndexOf( systemData.getProperty( 23));
      }/* end if( CBIOEU) */
      // Index n reads table row n+1, so index 1 reads getEntry(2) and index 32 reads getEntry(33).
      entry = new MarlogEntry();
      // MARLOG data starts at entry 2
      entry.load( factorTable.getEntry( 2 + marlogIndex - 1));
    } catch( Exception e) 
      {
        String errMsg = "Invalid SHOWMAR call( ref: " + reference + ", CB2000? " + isCB2000 + ", index = " + marlogIndex + ")";
        Logger.log( 90601, errMsg);
        write( "<p>" + errMsg);
        return;
      }/* end try() */
    // write timestamp
    write("<p><table border><tr><th>Timestamp</th></tr><tr><td>" + entry.timestamp +"</td></tr></table></p>\n");
    // write Call Factor information
    writeTableHeader("Call Factor Information", new String[]{"Reason", "Impact", "Partition Nr.", "BMC-ID"});
    write("<tr><td>"+entry.reason+"</td><td>"+entry.impact
      +"</td><td>"+entry.partitionNr+"</td><td>"+entry.bmcId+"</td></tr></table></p>\n");
    // Write RC Info
    writeTableHeader("Reference Code (RC) Information",
                 new String[]{"Event", "Detail", "Name"});
    write("<tr><td>"+entry.event + "</td><td>"+entry.detail+"</td><td>"+entry.name+"</td></tr></table></p>\n");
    StringBuilder commentBuilder = new StringBuilder();
    // Splits the comment at newlines and rejoins with <br>, so a\nb renders as a<br>b; the length
    // check keeps a <br> from leading the cell, though an empty first line also suppresses the
    // following separator.
    String[] lines = entry.comment.split("\n");
    for( int iline = 0; iline < lines.length; ++iline)
    {
      if( commentBuilder.length() > 0)
        commentBuilder.append("<br>");
      commentBuilder.append( lines[ iline]);
    }/* end for( iline) */
    write("<p><table border><tr><th>Comment</th></tr><tr><td>"
                  + commentBuilder.toString() + "</td></tr></table></p>\n");
    // write FRU Info
    String[] headers = new String[]{"Index", "Unit", "Mnemonic", "Action",
        "Weight", "Drawing Nr."};
    // An empty FRU list writes a plain paragraph instead of an empty table.
    if (entry.fruList.size() > 0) 
    {
      writeTableHeader("FRU Information", headers);
      // The raw list is cast to List<FruInfo>; an element of another type fails with
      // ClassCastException here, outside the try above.
      for (FruInfo fruInfo : (List<FruInfo>) entry.fruList) 
      {
          write("<tr><td>" + fruInfo.index + "</td><td>" + fruInfo.unit + "</td><td>"
                        + fruInfo.mnemonic + "</td><td>" + fruInfo.action + "</td><td>"
                        + fruInfo.weight + "</td><td>" + fruInfo.drawingNr + "</td></tr>");
      }/* end for( fruInfo) */
      write("</table></p>\n");
    }/* end if( FRUs) */
    else
      write("<p>No FRU Information.</p>");
    // write navigation info; the log holds 32 entries
    {
      // Indexes run from 1 to 32 and wrap: from 1 the previous slot is 32, from 32 the next is 1,
      // and maxIndex 32 makes the stop slot 1.
      int prev_marlogIndex = marlogIndex - 1;
      int next_marlogIndex = marlogIndex + 1;
      int next_detailNr = maxIndex + 1;
      if( prev_marlogIndex <= 0)
        prev_marlogIndex = 32;
      if( next_marlogIndex > 32)
        next_marlogIndex = 1;
      if( next_detailNr > 32)
        next_detailNr = 1;
      // A direction that would cross the boundary is set to -1. Example: index 5 with maxIndex 5
      // gives prev 4 and next 6, which equals the stop slot, so only the previous link remains.
      if( prev_marlogIndex == maxIndex)
        prev_marlogIndex = -1;
      if( next_marlogIndex == next_detailNr)
        next_marlogIndex = -1;
      else
      {
          // Overwrites entry with the next slot, which is why this runs after all tables are
          // written; next slot 2 reads getEntry(3), the same mapping as above.
          entry.load( factorTable.getEntry( next_marlogIndex + 2 - 1));
          // A detail shorter than two characters marks the next slot as unused, so no next link is
          // shown, and a previous index that wrapped above it is dropped too. Example: index 1
          // with maxIndex 5 gives prev 32 and next 2; if slot 2 is unused, 32 > 2 clears prev and
          // no navigation paragraph is written.
          if( entry.detail.length() < 2)
          {
            if( prev_marlogIndex > next_marlogIndex)
              prev_marlogIndex = -1;
            next_marlogIndex = -1;
          }/* end if() */
      }/* end if( next entry) */
      // The paragraph is written only when at least one direction is still set; -1 marks a dropped
      // one.
      if( ( prev_marlogIndex >= 0) || ( next_marlogIndex >= 0))
      {
        write( "<p>");
        if( prev_marlogIndex <= 0)
          write( "[no previous entry]");
        else
          write( "<a href=\"CGI-SHOWMAR?REF=" + reference + "&TYPE=" + (isCB2000 ? "CB2000" : "CBIOEU")
            + "&INDEX=" + prev_marlogIndex + "\">" + prev_marlogIndex + "<img src=\"leftPtr.gif\" /> </a> &nbsp; Display Previous");
        // With both links kept the text reads as Display Previous or Next MARLOG entry; with only
        // the next link, the missing previous shows as [no previous entry] followed by Display.
        if( ( prev_marlogIndex >=0) && ( next_marlogIndex >= 0))
          write( " or ");
        if( prev_marlogIndex  <= 0)
          write( "&nbsp;Display ");
        if( next_marlogIndex  <= 0)
          write( " MARLOG entry [no next entry]");
        else
          write( new StringBuilder( "Next MARLOG entry").append(
              "<a href=\"CGI-SHOWMAR?REF=").append( reference).append( "&TYPE=")
              .append( isCB2000 ? "CB2000" : "CBIOEU")
            .append( "&INDEX=").append( next_marlogIndex).append( "\">")
            .append( "<img src=\"rightPtr.gif\" /> ").append( next_marlogIndex)
            .append( "</a>").toString());
        write("</p>\r\n");
      }/* end if */
    }/* end do scope */
  }/* end MarlogDetailPage.writePage() */
  
  /** write Reference Code (RC) info based on current entry
   */
  private void writeReferenceCodes()
  {
    writeTableHeader("Reference Code (RC) Information",
                 new String[]{"Event", "Detail", "Name"});
    write("<tr><td>"+entry.event + "</td><td>"+entry.detail+"</td><td>"+entry.name+"</td></tr></table></p>\n");
    StringBuilder commentBuilder = new StringBuilder();
    String[] lines = entry.comment.split("\n");
    for( int iline = 0; iline < lines.length; ++iline)
    {
      if( commentBuilder.length() > 0)
        commentBuilder.append("<br>");
      commentBuilder.append( lines[ iline]);
    }/* end for( iline) */
    write("<p><table border><tr><th>Comment</th></tr><tr><td>"
                  + commentBuilder.toString() + "</td></tr></table></p>\n");
  }/* end writeReferenceCodes() */
/**
 * Writes the same call factor row as render does inline; entry must already be loaded.
 */
private void writeCallFactor()// Display Call Factor Information
{
    writeTableHeader("Call Factor Information", new String[]{"Reason", "Impact", "Partition Nr.", "BMC-ID"});
    write("<tr><td>"+entry.reason+"</td><td>"+entry.impact
      +"</td><td>"+entry.partitionNr+"</td><td>"+entry.bmcId+"</td></tr></table></p>\n");
}

/**
 * Same timestamp table as in render, read from the current entry.
 */
private void writeTimestamp()// Display Timestamp
{
//	 write timestamp
	    write("<p><table border><tr><th>Timestamp</th></tr><tr><td>" + entry.timestamp +"</td></tr></table></p>\n");
}
/**
 * Same FRU output as in render, including the plain paragraph when the list is empty.
 */
private void writeFruInfo()// Display FRU Information
{
//	 write FRU Info
	    String[] headers = new String[]{"Index", "Unit", "Mnemonic", "Action",
	        "Weight", "Drawing Nr."};
	    if (entry.fruList.size() > 0) 
	    {
	      writeTableHeader("FRU Information", headers);
	      for (FruInfo fruInfo : (List<FruInfo>) entry.fruList) 
	      {
	          write("<tr><td>" + fruInfo.index + "</td><td>" + fruInfo.unit + "</td><td>"
	                        + fruInfo.mnemonic + "</td><td>" + fruInfo.action + "</td><td>"
	                        + fruInfo.weight + "</td><td>" + fruInfo.drawingNr + "</td></tr>");
	      }/* end for( fruInfo) */
	      write("</table></p>\n");
	    }/* end if( FRUs) */
	    else
	      write("<p>No FRU Information.</p>");
}
/**
 * Same ring logic as in render; it also reloads entry with the next slot, so it must be called
 * after the other tables for the entry.
 */
private void writeNavigation()// Display navigation links
{// write navigation info; the log holds 32 entries
	    {
	      int prev_marlogIndex = marlogIndex - 1;
	      int next_marlogIndex = marlogIndex + 1;
	      int next_detailNr = maxIndex + 1;
	      if( prev_marlogIndex <= 0)
	        prev_marlogIndex = 32;
	      if( next_marlogIndex > 32)
	        next_marlogIndex = 1;
	      if( next_detailNr > 32)
	        next_detailNr = 1;
	      if( prev_marlogIndex == maxIndex)
	        prev_marlogIndex = -1;
	      if( next_marlogIndex == next_detailNr)
	        next_marlogIndex = -1;
	      else
	      {
	          entry.load( factorTable.getEntry( next_marlogIndex + 2 - 1));
	          if( entry.detail.length() < 2)
	          {
	            if( prev_marlogIndex > next_marlogIndex)
	              prev_marlogIndex = -1;
	            next_marlogIndex = -1;
	          }/* end if() */
	      }/* end if( next entry) */
	      if( ( prev_marlogIndex >= 0) || ( next_marlogIndex >= 0))
	      {
	        write( "<p>");
	        if( prev_marlogIndex <= 0)
	          write( "[no previous entry]");
	        else
	          write( "<a href=\"CGI-SHOWMAR?REF=" + reference + "&TYPE=" + (isCB2000 ? "CB2000" : "CBIOEU")
	            + "&INDEX=" + prev_marlogIndex + "\">" + prev_marlogIndex + "<img src=\"leftPtr.gif\" /> </a> &nbsp; Display Previous");
	        if( ( prev_marlogIndex >=0) && ( next_marlogIndex >= 0))
	          write( " or ");
	        if( prev_marlogIndex  <= 0)
	          write( "&nbsp;Display ");
	        if( next_marlogIndex  <= 0)
	          write( " MARLOG entry [no next entry]");
	        else
	          write( new StringBuilder( "Next MARLOG entry").append(
	              "<a href=\"CGI-SHOWMAR?REF=").append( reference).append( "&TYPE=")
	              .append( isCB2000 ? "CB2000" : "CBIOEU")
	            .append( "&INDEX=").append( next_marlogIndex).append( "\">")
	            .append( "<img src=\"rightPtr.gif\" /> ").append( next_marlogIndex)
	            .append( "</a>").toString());
	        write("</p>\r\n");
	      }/* end if */
	    }/* end do scope */
	  }/* end writeNavigation() */
}/* end MarlogDetailPage */
