package hds.hitrack.dfmon;

/**
 * provides online access to record format definitions
 */
final class RecordFormatsPage extends CgiPage
{
  /**
   * displays the list of available record formats
   * @param request user data request
   */
  RecordFormatsPage(CgiRequest request)
  {
    super(request);
  }/* end RecordFormatsPage ctor */
  /**
   * writes page-specific page title (caption) code
   * @return caption value
   */
  @Override
  protected final String getTitle()
  {
    return "Show Layouts";
  }/* end getTitle() */
    /**
   * generates report page
   */
  @Override
  final void render()
  {
    response.setStatus(200);
    write("\r\n");
    write("\n<html><head>\n<title>Contoso Remote Ops Monitor Agent:");
    write("Record Formats");
    write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
    // 0: datastore layouts, 1: report file layouts
    int layoutType;
    String lt = param( "Display");
    // Matching ignores case, so DATASTORE and DataStore both select kind 0.
    boolean ds = lt.equalsIgnoreCase( "datastore");
    String deviceType = param("Device");
    if( ds)
    {
      layoutType = 0;
      write( "<h2>DataStore Record Formats</h2>\n");
      write( "<p>The following tables show record formats in the DataStore");
      // DFFILE.STORE is the default passed to getStringOrDefault for the DFFileStore setting.
      write( " (filename: " + ConfigManager.getStringOrDefault("DFFileStore","DFFILE.STORE") + ")</p>\n");
    }/* end if() */
    else
    {
      layoutType = 1;
      write( "<h2>Report File Record Formats</h2>\n");
      write( "<p>The following tables show record formats for files sent to Contoso.");
      write( "<br>The entries with a red background may generate an Incident report.</p>\n");
    }/* end if() */
  if(deviceType.indexOf("hcp")>=0){
    write(HcpSystem.renderHtml(layoutType));
    write(HcpNode.describe(layoutType));
    write(HcpStorageRecord.describeType(layoutType));
    write(Tenant.render(layoutType));
    write(HcpReplicationRecord.describeType(layoutType));
    write( IpmiEntry.renderReport(layoutType));
    write(HcpBackend.renderHtml(layoutType));
    }
    if( deviceType.indexOf("hsbs") >= 0) {
        write( SymphonySys.renderSystemPage(layoutType));
        write( SymphonyBladeRecord.getHtmlReport(layoutType));
        write( SymphonyMmRecord.describe(layoutType));
        write( SymphonySwitchRecord.getHtml(layoutType));
        write( SymphonyFanRecord.buildReport(layoutType));
        write( SymphonyPsRecord.getHtml(layoutType));
        write( SymphonyPciRiserRecord.getHtml(layoutType));
      }
     if( deviceType.indexOf("hsbe") >= 0){
        write( PzSystemData.buildChassisReport(layoutType));
        write( SymphonyIoPsm.renderPage(layoutType));
        write( SymphonyIoFan.renderPage(layoutType));
        write( SymphonyIoPcie.renderPage(layoutType));
        write( SymphonyIoUpPortRecord.describe(layoutType));
    }
    // Any value containing bd matches, wherever it appears in the string.
    if( deviceType.indexOf("bd") >= 0)
    {
      write( BrocadeSys.buildReport(layoutType));
      write( BrocadeFru.renderPage(layoutType));
      write( BrocadeSensor.renderReport(layoutType));
      write( BrocadePortRecord.renderPage(layoutType));
      write( FibreIFace.renderHtml(layoutType));
    }/* end if( bd) */
    if( deviceType.indexOf("cisco")>=0){
		write(CiscoSys.renderReport(layoutType));
    	write( FruEntry.describe(layoutType));
    	write( Sensor.describe(layoutType));
    	write( Port.describe(layoutType));
    }/* end if( cisco) */
    // Either fc9k or ql selects the same three layouts.
    if( deviceType.indexOf("fc9k") >= 0 || deviceType.indexOf("ql") >= 0)
    {
      write( FcConnUnitRecord.renderReport(layoutType));
        write( FcConnSensorRecord.renderReport(layoutType));
        write( FcConnRevisionRecord.describeForType(layoutType));
    }/* end if( fc9k) */
    write( "<p>Copyright Contoso, 2001-2012</p>");
  }/* end render() */
}/* end RecordFormatsPage */
