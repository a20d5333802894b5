package hds.hitrack.dfmon;

/**
 * Displays Quanta Server records
 */
final class QuantaDisplayPage extends FibreDisplayPage
{
  /** error code base for this class */
  private static final int DEFAULT_CODE = 90000;
  /** flags rows to skip when writing the system table */
  private boolean[] shownRows;
  /**
   * builds a page using source device
   * @param device associated record source
   * @param concise if true then use abbreviated page format
   */
  QuantaDisplayPage(FibreDevice device, boolean concise)
  {
    // Only passes the device and format flag up; the title stays whatever the parent sets.
    super(device, concise);
  }/* end QuantaDisplayPage ctor */
  /**
   * builds a page for an http request
   * @param request http data request
   */
  QuantaDisplayPage(CgiRequest request)
  {
    // Both page-building constructors pass 448 to the parent and set the same title, so they must
    // be changed together.
    super(request, 448);
    title = "Quanta Server Display";
  }/* end QuantaDisplayPage ctor */
/**
 * builds page template for a Quanta device report
 * @param pageText holder for html response
 * @param device associated record source
 */
  QuantaDisplayPage( StringBuffer pageText, FibreDevice device)
  {
    super( pageText, device, 448);
    title = "Quanta Server Display";
  }/* end QuantaDisplayPage ctor */
  /**
   * builds a page for an http request using the parent's defaults
   */
  private QuantaDisplayPage(CgiRequest request, byte dummy)
  {
    // dummy is never read; it only keeps this signature apart from the one-argument request
    // constructor.
    super(request);
  }/* end QuantaDisplayPage ctor */
  /**
   * build report info for this device: component tables and the system event table
   */
  @Override
  protected final void writeBody()
  {
    // Table ids are not in numeric order (5 and 7 come before 3), so the call order alone fixes
    // the page order; buildBody uses the same order.
    writeTable("Processor Table", null, 0, true);
    writeTable("Memory Table", null, 1, true);
    writeTable("Fan Table", null,    2, true);
    writeTable("FRU Table", null,    5, true);
    writeTable("HDD Table", null,    7, true);
    writeTable("Temperature Table", null, 3, true);
    writeTable("Voltage Table", null, 4, true);
    writeSystemEventTable();
  }/* end writeBody() */
  /** build body content
   */
  @Override
  protected final void buildBody()
  {
    summary.add( buildComponents( "Processors", "Processor Table", 0));
    summary.add( buildComponents( "Memory", "Memory Table", 1));
    summary.add( buildComponents( "Fans", "Fan Table", 2));
    summary.add( buildComponents( "FRUs", "FRU Table", 5));
    summary.add( buildComponents( "HDDs", "HDD Table", 7));
    summary.add( buildComponents( "Temperature", "Temperature Table", 3));
    summary.add( buildComponents( "Voltage", "Voltage Table", 4));
    summary.add( buildEventsComponent());
  }/*end buildBody() */

  /** builds the events section holding the system event table
   * @return section link to events table
   */
  private XmlElement buildEventsComponent()
  {
    int[] indexes;
    String[] headers;
    Integer[] ids;
    XmlElement components = new XmlElement( "components").withLevel(1);
    XmlElement section = addSection( "Events Table", components);
    // table 6 holds the system events
    if((ids = reportTable.getIds(6, true)).length <= 0)
    {
      components.add( plainText( "No System Event entries"));
      return section;
    }/* end if() */
    DataObject record;
    // Headers come from the first event record's cell indexes, so every record in table 6 is taken
    // to share that layout.
    record = reportTable.getRecord(6, ids[0]);
    headers = new String[(indexes = record.getIndexes()).length];
    TableBuilder table = new TableBuilder( "System Events");
    table.setClass("grid");
    for(int icell = 0; icell < indexes.length; ++icell)
      headers[icell] = record.getCell( indexes[icell]).label;
    table.setHeaders(headers);
    // walk the events backwards from the index in count 21, wrapping to the count in 22
    int eventindex = reportTable.getCount(21);
    DataCell cell;
    // Runs count 22 times, starting at count 21 and stepping down to 1, then wrapping to count 22.
    // For example, count 21 = 3 and count 22 = 5 visits 3, 2, 1, 5, 4.
    for(int ievent = 0; ievent < reportTable.getCount(22); ++ievent)
    {
      record = reportTable.getRecord(6,eventindex);
      if ((--eventindex) <= 0)
      	{
    	  eventindex = reportTable.getCount(22);
      	}/* end if() */
      // Empty slots still use up a pass of the loop, so fewer than count 22 rows can be written.
      if( record == null)
	  	  	continue;  // skip empty event slots
	  table.newRow();
	  for( int icell = 0; icell < indexes.length; ++icell)
	  {
	    cell = record.getCell( indexes[icell]);
	    table.addCell( cell.text, cell.code);
	  }/* end for( icell) */
    }/* end for( ievent) */
    components.add( table.toBlock());
    return section;
  }/* end buildEventsComponent() */

  /** writes a system event data to table
   */
  private void writeSystemEventTable()
  {
    int eventindex;
    int icell;
    int[] indexes;
    String[] headers;
    Integer[] ids;
    if( ( ids = reportTable.getIds(6, true)).length <= 0)
    {
      write( "<p><strong>No System Event Table Entries.</strong></p>\n");
      return;
    }/* end if() */
    DataObject record;
    DataCell cell;
    record = reportTable.getRecord(6, ids[0]);
    // Fixed column order puts cell 6 second, unlike buildEventsComponent, which uses the record's
    // own index order.
    indexes = new int[]{1, 6, 2, 3, 4, 5};
    headers = new String[indexes.length];
    for(icell = 0; icell < indexes.length; ++icell)
    {
      headers[icell] = record.getCell( indexes[icell]).label;
    }/* end for( icell) */
    writeTableHeader( "System Event Table", headers);
    // walk the events backwards from the index in count 21, wrapping to the count in 22
    eventindex = reportTable.getCount(21);
    for(int ievent = 0; ievent < reportTable.getCount(22); ++ievent)
    {
      record = reportTable.getRecord(6, eventindex);
      if ((--eventindex) <= 0)
      	{
    	  eventindex = reportTable.getCount(22);
      	}/* end if() */
      if( record == null)
	  	  	continue;  // skip empty event slots
	  write( "<tr>");
	  for( icell = 0; icell < indexes.length; ++icell)
	  {
	    cell = record.getCell( indexes[icell]);
	    onCell( cell, 6, indexes[icell]);
	    // Set for every cell so that a code from an earlier cell is not written with this one.
	    statusCode=cell.code;
	    writeStatusCell( cell.text);
	  }/* end for( icell) */
	  write( "</tr>");
    }/* end for( ievent) */
    write( "</table></p>\n");
  }/* end writeSystemEventTable() */

  /**
   * writes system report table
   */
  @Override
  protected final void writeSystemTable()
  {
    // count -5 is the number of system rows
    shownRows = new boolean[ reportTable.getCount( -5)];
    write( "<p><table border><caption><strong>System</strong></caption>");
    write( "<tr><th>Field Name</th><th>Value</th></tr>");
    for( int irow = 0; irow < reportTable.getCount( -5); ++irow)
    {
      DataCell cell;
      // A row is left out when it is flagged in shownRows or when the report has no cell for it.
      if( shownRows[ irow] || ( ( cell= reportTable.getCell( irow)) == null))
        continue;
      write( "<tr><th>" + cell.label + "</th>");
      statusCode = cell.code;
      writeStatusCell( cell.text);
    	write("</tr>");
    }/* end for( irow) */
    write( "</table></p>\n");
  }/* end writeSystemTable() */

  /** writes system and body tables from the supplied report
   * @param reportTable report storage element
   */
  private void renderSystemTables( QuantaSinoSysRecord reportTable)
  {
  	// reportTable must be replaced before writing, because both writers read it.
  	this.reportTable = reportTable;
    writeSystemTable();
    writeBody();
  }/* end renderSystemTables( QuantaSinoSysRecord) */

  /**
   * build output from stored report table
   * @param reportTable report storage element
   */
  private void renderDisplayTables( QuantaSinoSysRecord reportTable)
  {
    // Same steps as renderSystemTables: system rows first, then the body tables.
    this.reportTable = reportTable;
    writeSystemTable();
    writeBody();
  }/* end renderDisplayTables( QuantaSinoSysRecord) */
}/* end QuantaDisplayPage */
