package hds.hitrack.dfmon;

import java.util.HashMap;

/**
 * displays report content; invoked as CGI-SoftDetail report page
 */
final class SoftDetailPage extends CgiPage
{
  /** error code base for this class */
  private static final int DEFAULT_CODE = 90000;
  private DeviceBase source;
  private long sequenceId;
  private int mode;
  private ByteCounter byteCounter;
  private HashMap fieldsByName;
  private boolean verbose;
  private XmlElement detailSection;
  private XmlElement summarySection;
  /**
   * instantiate page with supplied source device
   * @param sourceDevice source as a device object
   * @param concise stored as the verbose flag
   */
  private SoftDetailPage(DeviceBase sourceDevice, boolean concise)
  {
    // The cast picks the StringBuffer form of the parent constructor for the null argument.
    super((StringBuffer)null);
    source = sourceDevice;
    verbose = concise;
    mode = DisplayMode4.DEFAULT_MODE;
    byteCounter = new ByteCounter( "ByteCount");
  }/* end SoftDetailPage ctor */
  /**
   * logs an error; subclasses are expected to override this
   */
  @Override
  protected final void render()
  {
    Logger.log( 90501, "CGI-SoftDetail.process(); must be overidden");
  }/* end SoftDetailPage.writePage() */
  /**
   * builds the detail panel for the source device
   * @return panel holding the detail section
   */
  private XmlElement buildDetailPanel()
  {
    XmlElement panel
        = createPanel( StringUtil.format( "Contoso %s %s Detail",
            source.getFieldString( -31),
            source.getFieldString( 3)));
    detailSection = buildDetailSection( source);
    panel.add( detailSection);
    return panel;
  }/* end buildDetailPanel() */
  /**
   * return table builder with supplied headers as titles
   * @param caption formatted title
   * @param fields table captions
   * @return resulting table
   */
  private static TableBuilder createNamedTable( String caption, String[][] fields)
  {
    TableBuilder table = new TableBuilder( caption);
    String[] headers;
    headers = new String[ fields.length];
    for( int ifield = 0; ifield < fields.length; ++ifield)
      headers[ ifield] = fields[ ifield][ 1];
    table.setHeaders( headers);
    return table;
  }/* end createNamedTable( String, String[][]) */
  /**
   * generates field values from labelled fields in current record
   * @param detail target table
   * @param source current data
   * @param names field names and captions
   */
  private void fillRowsFrom( TableBuilder detail, XmlNode source, String[][] names)
  {
    detail.newRow();
    // The try is the whole loop body, so a missing child affects only its own field. Its "Not
    // Found" text is added to the table row as that field's cell.
    for( int ifield = 0; ifield < names.length; ++ifield)
    try
    {
      detail.addCell( source.getChild( names[ ifield][ 0]).value, 0);
    } catch( Exception noName)
    {
      detail.addCell( "Not Found: " + names[ ifield][ 0], 0);
    }/* end try() */
  }/* end fillRowsFrom( TableBuilder, XmlNode, String[][]) */
}/* end SoftDetailPage */
