package hds.hitrack.dfmon;

/**
 * resolves a reference id to a controller page
 */
final class DeviceSelectPage extends CgiPage
{
  /** error code base for this class */
  private static final int DEFAULT_CODE = 90000;
  private Device device;
  /**
   * resolves the device named by the ref parameter
   * @param request user data request
   */
  DeviceSelectPage(CgiRequest request)
  {
    super(request);
    // A missing or non-numeric ref leaves device null, so the invalid-reference page is shown. A result
    // that is not a Device fails the cast, while null passes and is handled in writePage.
    try
    {
      device = (Device)DataStore.getSpecific2( Long.parseLong( param( "ref")));
    }
    catch( NumberFormatException e)
    {
      device = null;
    }/* end try */
  }/* end DeviceSelectPage ctor */
  /**
   * generates report page
   */
  @Override
  final void render()
  {
    // JSON requests never reach the HTML path below; writeDeviceError handles both the error and
    // the found-device JSON.
    if( response.isJson())
      { writeDeviceError();
        return;
      }/* end if() */
    // The status is only set to 200 once a device has been resolved.
    if( device == null)
    {
      writeTitle( "Device Select Error");
      write( "<p> <strong>LOGIC ERROR!</strong>\n");
      write( "<br>Supplied reference was invalid.</p>\n");
      return;
    }/* end if() */
    response.setStatus( 200);
    write( "\r\n");
    write( device.buildModifyPage( null));
  }/* end render() */
  private void writeDeviceError()
  {
    Logger.log( 400, "processJson");
    TableBuilder form = new TableBuilder( "Device Select Error");
    if( device == null)
    {
      form.addLine( "LOGIC ERROR! Supplied reference was invalid.");
      write( form.toString());
      return;
    }/* end if() */
   response.setStatus( 200);
    write( "\r\n\r\n");
    write( device.toJsonString( null));
    write( "\r\n");
  }/* end writeDeviceError() */
}/* end DeviceSelectPage */
