/*
 * Renders the hardware report for one device record as HTML, in two styles. render streams a page
 * through the inherited write calls. It starts with a device summary, then shows either a module
 * list or, when a port parameter is given, tables built from that port's identity card XML plus
 * the device's sensor and SEL XML files. renderDetail instead builds an HtmlBlock tree, giving
 * each module a sidebar whose body field receives the output of every add*Section method. The
 * fields moduleMap, moduleNames, body and statusLevel are shared between these methods, so body
 * must be set before any add*Section call and statusLevel must be set back after each coloured
 * cell.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Each of the three constructors ends in init, so mode and refUrl are set before render or
 * renderDetail runs.
 */
final
public
class
HardwareReportPage
	extends CgiPage
{
	/**
	 * reports device configuration and status as HTML
	 */
	
	private final static int
		TIMEOUT = 90000;
	
	/**
	 * Numeric device id; it becomes the REF value in refUrl and is passed to the footer. The
	 * record-based constructor does not assign it, so there it keeps its default of zero.
	 */
	private long
		deviceRef;
	
	/**
	 * Record being reported; it is null when the buffer constructor receives a Device of another
	 * type, and render then prints only the invalid-reference message.
	 */
	private Ds7000Record
		device;
	
	/**
	 * Block that collects one sidebar per module while renderDetail runs.
	 */
	private HtmlBlock
		componentList;
	
	/**
	 * Module map read from the device. Each value is split on semicolons and read by index: 0
	 * fills the BMC Address column, 1 is the module id, 2 the slave address, and 3 the port used
	 * in identity card file names.
	 */
	private java.util.Map
		moduleMap;
	
	/**
	 * Entries of the form moduleId;port, read by writeModuleLinks; while it is null, render skips
	 * the module links at the bottom of the page.
	 */
	private List
		moduleNames;
	
	private String
		refUrl;
	
	/**
	 * Body of the module sidebar currently being built by renderDetail; every add*Section method
	 * appends here, so it is reassigned before each module's sections.
	 */
	private HtmlBlock
		body;
	
	/**
	 * mode is set to the default mode by init. In render, statusLevel picks the CSS class
	 * writeCell uses (1 good, 2 warn, 3 error, any other value plain); in renderDetail it holds
	 * the level passed to HtmlTable.addCell.
	 */
	private int
		mode,
		statusLevel;
	
	/**
	 * Assigned only by the record-based constructor.
	 */
	private boolean
		standalone;
	
	/**
	 * Uses a caller-supplied buffer; a Device that is not a Ds7000Record raises
	 * ClassCastException, which is caught and leaves device null, so render writes an error
	 * paragraph instead of throwing.
	 */
	HardwareReportPage( StringBuffer buf, Device dev )
	{
		super( buf );
		
		try
		{
			device = (Ds7000Record)dev;
			deviceRef = device.getId();
		}
		catch( ClassCastException e )
		{
			device = null;
		}
		
		init();
	}
	
	/**
	 * Builds the page from a CGI request. The ref parameter must parse as a long (Long.parseLong
	 * throws NumberFormatException for null or non-numeric text).
	 */
	HardwareReportPage( CgiRequest req )
	{
		super( req );
		
		deviceRef = Long.parseLong( getParam( "ref" ));
		// The DataStore result is cast directly, so a record of another type throws here, unlike
		// the buffer constructor, which catches the cast failure.
		device = (Ds7000Record)DataStore.getSpecific2( deviceRef );
		
		init();
	}
	
	/**
	 * Builds from a record already in hand, with no request and no buffer; casting null to
	 * StringBuffer makes the call resolve to the StringBuffer super constructor rather than the
	 * CgiRequest one.
	 */
	HardwareReportPage( final Ds7000Record device, final boolean standalone )
	{
		super( (StringBuffer)null );
		
		this.device = device;
		this.standalone = standalone;
		
		// init mode
		mode = ReportConstants.DEFAULT_MODE;
		
		init();
	}
	
	/**
	 * Shared tail of every constructor. refUrl is the base of every link this page writes: with
	 * deviceRef 42 it is CGI-BULLDISPLAY?REF=42, and the module links append query pairs such as
	 * &port=7&module=2 to it.
	 */
	private void init()
	{
		// init mode
		mode = ReportConstants.DEFAULT_MODE;
		
		// create cgi link
		refUrl = "CGI-BULLDISPLAY?" + "REF" + "=" + deviceRef;
	}
	

	/**
	 * Canonical paths resolve .. segments and symbolic links, so a port value such as ../x gives
	 * the identity card file a parent other than the folder, and the result is false. The folder
	 * side is computed through a file name placed inside it, so both sides get the same canonical
	 * treatment. Any IOException during canonicalisation counts as not inside.
	 */
	private static boolean isInFolder( final String folder, final String path )
	{
		// true if path names a file directly inside the identity card folder
		try
		{
			File dir = new File( folder + File.separator + "identitycard_.xml" ).getCanonicalFile().getParentFile();
			File file = new File( path ).getCanonicalFile();
			return( dir != null && dir.equals( file.getParentFile()));
		}
		catch( IOException e )
		{
			return false;
		}
	}
	
	/**
	 * Opens a cell whose class comes from the shared statusLevel, then writes the escaped text.
	 * The level is not cleared here, so a caller that colours one cell must set it back
	 * afterwards, or every following cell keeps the colour.
	 */
	private void writeCell(String str )
	{
		switch( statusLevel )
		{
			case 1:
				write( "<td class=statusGood>" );
				break;
				
			case 2:
				write( "<td class=statusWarn>" );
				break;
				
			case 3:
				write( "<td class=statusError>" );
				break;
			
			default:
				write( "<td>" );
				break;
		}
		
		write( escape( str ) + "</td>\n" );
	}
	
	/**
	 * Writes one row per CPU node, with thirteen cells matching the thirteen headers: the name,
	 * two SDR values, and ten PIROM values. An empty list prints a short message instead of an
	 * empty table.
	 */
	private void writeCpuTable( LinkedList<XmlNode> cpuList )
	{
		/**
		 * write output for "cpu" table
		 */
		
		if( cpuList.size() == 0 )
		{
			write( "<p>No CPU Data</p>\r\n" );
			return;
		}
		
		// write headers
		write( "<p><table border>" +
			"<caption><strong>CPU Table</strong></caption>" );
		
		write( "<tr><th>" +
			"Name</th><th>Device Address</th><th>Device ID</th><th>Serial Number</th>" +
			"<th>Cores</th><th>Threads Per Core</th><th>Bus Speed</th><th>P0 Frequency</th><th>P1 Frequency</th>" +
			"<th>L2 Cache</th><th>L3 Cache</th>" +
			"<th>Multiprocessor Support</th><th>Package Revision</th>" +
			"</tr>" );
		
		// write each cpu 
		for( final XmlNode point : cpuList )
		{
			write( "<tr>" );
			
			writeCell( point.getString( "name" ));
			writeCell( point.getChild( "SDR" ).getChild( "DeviceSlaveAddress" ).value );
			writeCell( point.getChild( "SDR" ).getChild( "DeviceId" ).value );
			
			XmlNode pirom = point.getChild( "PIROM" );
			writeCell( pirom.getChild( "ProcessorSerialNumber" ).value );
			writeCell( pirom.getChild( "NumberOfCores" ).value );
			writeCell( pirom.getChild( "NumberOfThreadsPerCore" ).value );
			// Bus speed joins value and unit with a space, so 100 and MHz give 100 MHz; the
			// frequencies and cache sizes below get fixed MHz and MB suffixes instead.
			writeCell( pirom.getChild( "SystemBusSpeed" ).value + " " + pirom.getChild( "SystemBusSpeedUnit" ).value );
			writeCell( pirom.getChild( "MaximumP0CoreFrequency" ).value +  " MHz" );
			writeCell( pirom.getChild( "MaximumP1CoreFrequency" ).value +  " MHz" );
			writeCell( pirom.getChild( "L2CacheSize" ).value + " MB" );
			writeCell( pirom.getChild( "L3CacheSize" ).value + " MB" );
			writeCell( pirom.getChild( "MultiprocessorSupport" ).value );
			writeCell( pirom.getChild( "PackageRevision" ).value );
			
			write( "</tr>" );
		}
		
		write( "</table></p>\n" );
	}
	
	/**
	 * HtmlTable counterpart of writeCpuTable, used by renderDetail. The title carries the module
	 * label, for example CPUs - Module 2, and the finished HTML is appended to the current body.
	 */
	private void addCpuSection( final LinkedList<XmlNode> cpuList, final String module )
	{
		HtmlTable table = new HtmlTable( "CPUs - " + module );
		
		table.setHeaders( new String[]{
			"Name",
			"Device Address",
			"Device ID",
			"Serial Number",
			"Cores",
			"Threads Per Core",
			"Bus Speed",
			"P0 Frequency",
			"P1 Frequency",
			"L2 Cache",
			"L3 Cache",
			"Multiprocessor Support",
			"Package Revision",
		});
		table.setStyle( "grid" );
		
		// write each cpu 
		for( final XmlNode point : cpuList )
		{
			table.newRow();
			
			table.addCell( point.getString( "name" ));
			table.addCell( point.getChild( "SDR" ).getChild( "DeviceSlaveAddress" ).value );
			table.addCell( point.getChild( "SDR" ).getChild( "DeviceId" ).value );
			
			XmlNode pirom = point.getChild( "PIROM" );
			table.addCell( pirom.getChild( "ProcessorSerialNumber" ).value );
			table.addCell( pirom.getChild( "NumberOfCores" ).value );
			table.addCell( pirom.getChild( "NumberOfThreadsPerCore" ).value );
			table.addCell( pirom.getChild( "SystemBusSpeed" ).value + " " + pirom.getChild( "SystemBusSpeedUnit" ).value );
			table.addCell( pirom.getChild( "MaximumP0CoreFrequency" ).value +  " MHz" );
			table.addCell( pirom.getChild( "MaximumP1CoreFrequency" ).value +  " MHz" );
			table.addCell( pirom.getChild( "L2CacheSize" ).value + " MB" );
			table.addCell( pirom.getChild( "L3CacheSize" ).value + " MB" );
			table.addCell( pirom.getChild( "MultiprocessorSupport" ).value );
			table.addCell( pirom.getChild( "PackageRevision" ).value );
		}
		
		body.add( table.toHtml());
	}
	
	/**
	 * Writes the single-row Device and Timestamps tables from numbered record fields, closing each
	 * table here after its row, and then the firmware table.
	 */
	private void writeDeviceSummary()
	{
		// device table
		final String[] TABLE_1 = new String[]{
			"Name",
			"Location",
			"Site ID.",
			"Model",
			"Serial",
			"IP1",
			"IP2",
			"IP3",
			"IP4",
			"Security ID",
			"Status"
		};
		
		final String[] TABLE_2 = new String[]{
			"Created",
			"Modified",
			"Last Reported Failure",
			"Last Communication"
		};
		
		
		// write "device" and "timestamps" in nice tabluar format (since they're single tabluar rows)
		addTableHeader( "Device", TABLE_1 );
		
		// device data fields
		NetworkAddress ipaddr1 = device.getInterface( 1 );
		NetworkAddress ipaddr2 = device.getInterface( 2 );
		NetworkAddress ipaddr3 = device.getInterface( 3 );
		NetworkAddress ipaddr4 = device.getInterface( 4 );
		
		// Credentials are looked up by the string in field 19, and their field 1 fills the
		// Security ID column.
		Credentials sec = SecurityRegistry.get( device.getFieldString( 19 ));
		
		write( "<tr>" );
		
		write( "<td>" + escape( device.getFieldString( 0 )) + "</td>" );
		write( "<td>" + escape( device.getFieldString( 1 )) + "</td>" );
		write( "<td>" + escape( device.getFieldString( 4 )) + "</td>" );
		write( "<td>" + escape( device.getFieldString( -31 )) + "</td>" );
		write( "<td>" + escape( device.getFieldString( 3 )) + "</td>" );
		
		write( "<td>" + escape( ipaddr1.getHost()) + "</td>" );
		// Interfaces 2 to 4 may be absent; for a missing one, null is passed to escape.
		write( "<td>" + escape( ipaddr2 == null ? null : ipaddr2.getHost()) + "</td>" );
		write( "<td>" + escape( ipaddr3 == null ? null : ipaddr3.getHost()) + "</td>" );
		write( "<td>" + escape( ipaddr4 == null ? null : ipaddr4.getHost()) + "</td>" );
		
		write( "<td>" + escape( sec.getFieldText( 1 )) + "</td>" );
		
		// The low four bits of the status word pick the cell class: 1 goodStatus, 4 badStatus, 3
		// notMonitored, 2 or 5 badTime, anything else a plain cell. For example, status bits 0x23
		// mask to 3 and give notMonitored.
		switch( device.getStatusBits() & 0xf )
		{
			default:
				write( "<td>" );
				break;
			
			case 1:
				write( "<td class=goodStatus>" );
				break;
			
			case 4:
				write( "<td class=badStatus>" );
				break;
			
			case 3:
				write( "<td class=notMonitored>" );
				break;
			
			case 2:
			case 5:
				write( "<td class=badTime>" );
				break;
		}
		write( escape( device.getFieldString( 5 )) + "</tr>" );
		
		write( "</table></p>\n\r\n" );
		
		addTableHeader( "Timestamps", TABLE_2 );
		write( "<tr><td>" + ByteUtils.format( device.getDate2( 10 ), ByteUtils.DATE_FORMAT ) + "</td>" );
		write( "<td>" + ByteUtils.format( device.getDate2( 11 ), ByteUtils.DATE_FORMAT ) + "</td>" );
		write( "<td>" + ByteUtils.format( device.getDate2( 12 ), ByteUtils.DATE_FORMAT ) + "</td>" );
		
		// The Last Communication cell reuses code 3 from the same status bits to mark the date as
		// not monitored.
		if(( device.getStatusBits() & 0xf ) == 3 )
		{
			write( "<td class=notMonitored>" );
		}
		else
		{
			write( "<td>" );
		}
		
		write( ByteUtils.format( device.getDate2( 8 ), ByteUtils.DATE_FORMAT ) + "</td></tr>" );
		
		write( "</table></p>\n\r\n" );
		
		
		// firmware section output
		writeFirmwareTable( device );
		
	}
	
	/**
	 * Each Firmware child becomes a two-cell row: its Component_name attribute in the header cell
	 * and its Version attribute as the value.
	 */
	private void writeFirmwareTable( final XmlNode firmwarePoint )
	{
		/**
		 * write output for firmware table
		 * 
		 * @param firmwarePoint firmware point to process
		 */
		
		if( firmwarePoint == null )
		{
			write( "<p>No Firmware Data</p>\r\n" );
			return;
		}
		
		write( "<p><table border><caption><strong>Firmware</strong></caption>" );
		write( "<tr><th>Component Name</th><th>Version</th></tr>" );
		
		for( final XmlNode point : firmwarePoint.getChildren( "Firmware" ))
		{
			writeAttributeRow( point, point.getString( "Component_name" ), "Version" );
		}
		
		write( "</table></p>\n" );
	}
	
	/**
	 * Same rows as writeFirmwareTable, but both values go into plain HtmlTable cells, and a null
	 * node adds a text block to body instead of a table.
	 */
	private void addFirmwareSection( final XmlNode firmwarePoint, final String module )
	{
		/**
		 * write output for firmware table
		 * 
		 * @param firmwarePoint firmware point to process
		 * @param module section title suffix
		 */
		
		if( firmwarePoint == null )
		{
			body.add( textBlock( "No Firmware Data" ));
			return;
		}
		
		HtmlTable table = new HtmlTable( "Firmware - " + module );
		
		String[] tab = {
			"Component Name",
			"Version"
		};
		table.setHeaders( tab );
		
		table.setStyle( "grid" );
		
		
		for( final XmlNode point : firmwarePoint.getChildren( "Firmware" ))
		{
			table.newRow();
			
			table.addCell( point.getString( "Component_name" ));
			table.addCell( point.getString( "Version" ));
		}
		
		body.add( table.toHtml());
		
	}
	
	/**
	 * Fourteen columns: name, two SDR values, then 2 chassis, 4 board and 5 product cells
	 * (1+2+2+4+5 = 14). When an EEPROM section is missing, the same number of --- cells is written
	 * so later columns stay under their headers.
	 */
	private void writeFruTable( LinkedList<XmlNode> fruList )
	{
		/**
		 * write output for "fru" table
		 */
		
		if( fruList.size() == 0 )
		{
			write( "<p>No FRU Data</p>\r\n" );
			return;
		}
		
		// write headers
		write( "<p><table border>" +
			"<caption><strong>FRU Table</strong></caption>" );
		
		write( "<tr><th>" +
			"Name</th><th>Device Address</th><th>Device ID</th><th>Chassis Type</th><th>Chassis Serial</th>" +
			"<th>Board Manufacturer</th><th>Board Name</th><th>Board Serial</th><th>Board Part Number</th>" +
			"<th>Product Manufacturer</th><th>Product Name</th><th>Product Part Number</th><th>Product Version</th><th>Product Serial</th>" +
			"</tr>" );
		
		XmlNode temp;
		
		// write each fru 
		for( final XmlNode point : fruList )
		{
			// The FRU name goes into a row header cell, written directly rather than through
			// writeCell.
			write( "<tr><th>" + point.getString( "name" ) + "</th>" );
			
			writeCell( point.getChild( "SDR" ).getChild( "DeviceSlaveAddress" ).value );
			writeCell( point.getChild( "SDR" ).getChild( "DeviceId" ).value );
			
			// findChild is used because an EEPROM may lack any of its three sections; a null
			// result selects the placeholder branch.
			temp = point.getChild( "EEPROM" ).findChild( "Chassis" );
			if( temp != null )
			{
				writeCell( temp.getChild( "ChassisTypeString" ).value );
				writeCell( temp.getChild( "ChassisSerialNumber" ).value );
			}
			else
			{
				writeCell( "---" );
				writeCell( "---" );
			}
			
			temp = point.getChild( "EEPROM" ).findChild( "Board" );
			if( temp != null )
			{
				writeCell( temp.getChild( "BoardManufacturer" ).value );
				writeCell( temp.getChild( "BoardProductName" ).value );
				writeCell( temp.getChild( "BoardSerialNumber" ).value );
				writeCell( temp.getChild( "BoardPartNumber" ).value );
			}
			else
			{
				writeCell( "---" );
				writeCell( "---" );
				writeCell( "---" );
				writeCell( "---" );
			}
			
			temp = point.getChild( "EEPROM" ).findChild( "Product" );
			if( temp != null )
			{
				writeCell( temp.getChild( "ManufacturerName" ).value );
				writeCell( temp.getChild( "ProductName" ).value );
				writeCell( temp.getChild( "ProductPartOrModelNumber" ).value );
				writeCell( temp.getChild( "ProductVersion" ).value );
				writeCell( temp.getChild( "ProductSerialNumber" ).value );
			}
			else
			{
				writeCell( "---" );
				writeCell( "---" );
				writeCell( "---" );
				writeCell( "---" );
				writeCell( "---" );
			}
			write( "</tr>" );
		}
		
		write( "</table></p>\n" );
	}
	
	/**
	 * Mirrors writeFruTable with N/A placeholders and an HtmlTable; unlike the writer, it has no
	 * separate message for an empty list.
	 */
	private void addFruSection( final LinkedList<XmlNode> fruList, final String module )
	{
		/**
		 * write output for "fru" table
		 */
		
		HtmlTable table = new HtmlTable( "FRU - " + module );
		table.setHeaders( new String[]{
			"Name",
			"Device Address",
			"Device ID",
			"Chassis Type",
			"Chassis Serial",
			"Board Manufacturer",
			"Board Name",
			"Board Serial",
			"Board Part Number",
			"Product Manufacturer",
			"Product Name",
			"Product Part Number",
			"Product Version",
			"Product Serial",
		});
		table.setStyle( "grid" );
		
		XmlNode temp;
		
		// write each fru 
		for( final XmlNode point : fruList )
		{
			table.newRow();
			
			table.addCell( point.getString( "name" ));
			table.addCell( point.getChild( "SDR" ).getChild( "DeviceSlaveAddress" ).value );
			table.addCell( point.getChild( "SDR" ).getChild( "DeviceId" ).value );
			
			temp = point.getChild( "EEPROM" ).findChild( "Chassis" );
			if( temp != null )
			{
				table.addCell( temp.getChild( "ChassisTypeString" ).value );
				table.addCell( temp.getChild( "ChassisSerialNumber" ).value );
			}
			else
			{
				table.addCell( "N/A" );
				table.addCell( "N/A" );
			}
			
			temp = point.getChild( "EEPROM" ).findChild( "Board" );
			if( temp != null )
			{
				table.addCell( temp.getChild( "BoardManufacturer" ).value );
				table.addCell( temp.getChild( "BoardProductName" ).value );
				table.addCell( temp.getChild( "BoardSerialNumber" ).value );
				table.addCell( temp.getChild( "BoardPartNumber" ).value );
			}
			else
			{
				table.addCell( "N/A" );
				table.addCell( "N/A" );
				table.addCell( "N/A" );
				table.addCell( "N/A" );
			}
			
			temp = point.getChild( "EEPROM" ).findChild( "Product" );
			if( temp != null )
			{
				table.addCell( temp.getChild( "ManufacturerName" ).value );
				table.addCell( temp.getChild( "ProductName" ).value );
				table.addCell( temp.getChild( "ProductPartOrModelNumber" ).value );
				table.addCell( temp.getChild( "ProductVersion" ).value );
				table.addCell( temp.getChild( "ProductSerialNumber" ).value );
			}
			else
			{
				table.addCell( "N/A" );
				table.addCell( "N/A" );
				table.addCell( "N/A" );
				table.addCell( "N/A" );
				table.addCell( "N/A" );
			}
		}
		
		body.add( table.toHtml());
	}
	
	/**
	 * The value is the text of the child element named by attribute, looked up with findChild; the
	 * title is written as is into a header cell.
	 */
	private void writeFieldRow(final XmlNode point, String title, String attribute )
	{
		/**
		 * write output for row using "field" tag
		 * 
		 * @param point point to process
		 * @param title display title
		 * @param attribute name of attribute to write
		 */
		
		write( "<tr><th>" + title + "</th>" );
		writeCell( point.findChild( attribute ).value );
		write( "</tr>" );
	}
	
	/**
	 * The value comes from an XML attribute through getString, whereas writeFieldRow reads a child
	 * element's text.
	 */
	private void writeAttributeRow(final XmlNode point, String title, String attribute )
	{
		/**
		 * write output for row using "attribute" tag
		 * 
		 * @param point point to process
		 * @param title display title
		 * @param attribute name of attribute to write
		 */
		
		write( "<tr><th>" + title + "</th>" );
		writeCell( point.getString( attribute ) );
		write( "</tr>" );
	}
	
	/**
	 * Returns an outer block holding a sidebar block, whose title attribute is the given title and
	 * whose child is content; renderDetail adds the outer block to componentList and keeps filling
	 * content through the body field.
	 */
	@Override
	protected final
	HtmlBlock
	wrapSidebar( final String title, final HtmlBlock content )
	{
		// wrap content in a titled sidebar block
		HtmlBlock outer = new HtmlBlock();
		HtmlBlock sidebar = new HtmlBlock( "sidebar" );
		outer.add( sidebar );
		sidebar.setAttribute( "title", title );
		sidebar.add( content );
		
		return outer;
	}
	
	
	// override CgiPage.writePage()
	@Override
	protected final
	void
	render()
	{
		// A null device stops after the error text; otherwise the device summary always comes
		// first. Without a request or a port parameter, the page ends with the module list. With a
		// port, it adds the identity card tables, then sensors, SEL, module links and footer,
		// stopping early at the first missing sensor or SEL file.
		setTitle( "Acme Advanced Server DS7000" );
		
		if( device == null )
		{
			write( "<p> <strong>LOGIC ERROR!</strong>\n" );
			write( "<br>Supplied reference was invalid.</p>\n");
			
			return;
		}
		
		writeDeviceSummary();
		
		// A request without port is the device overview; the per-module report needs the port to
		// name the identity card file.
		if(( request == null ) || ( getParam( "port" ) == null ))
		{
			// either request is NULL (cannot pull data from cgi invocation)
			// its just an overall device
			
			// module summary section
			writeModuleList();
			
			return;
		}
		
		// pull identity xml
		final String idPath = device.getFieldString( -201 ) + 
			File.separator + 
			"identitycard_" +
			getParam( "port" ) + ".xml";
		XmlFile xmlOne = new XmlFile( idPath );
		
		// The folder check runs before the existence check, so a port that leads outside the
		// folder is reported as no data without that file being opened.
		if( !isInFolder( device.getFieldString( -201 ), idPath ) || !xmlOne.exists())
		{
			write( "<h2>No Identity Card Data Available</h2>" );
		}
		else
		{
			// moduleNames is filled only on this branch; if the identity card is missing it stays
			// null, and the module links at the bottom are skipped.
			moduleMap = device.getModules();
			moduleNames = new LinkedList<String>();
			
			// collect module link entries
			if( moduleMap != null )
			for( final String one : (Set<String>)moduleMap.keySet())
			{
				String temp = (String)moduleMap.get( one );
				
				if( temp != null )
				{
					String[] item = temp.split( ";" );
					// Keeps module id and port: a value whose fields 1 and 3 are 2 and 7 becomes
					// 2;7, the order writeModuleLinks splits on.
					moduleNames.add( item[1] + ";" + item[3] );
				}
			}
			
			XmlNode xml = xmlOne.parse();
			
			// machine section
			writeSystemTable( xml );				
			
			
			// platform/partition section
			XmlNode platform = xml.getChild( "Platform" );
			
			// Each partition gets an h2 heading and each of its modules an h3, followed by that
			// module's tables in fixed order: detail, firmware, CPU, memory, PCI, power supply,
			// FRU.
			for( final XmlNode partition : platform.getChildren( "Partition" ))
			{
				write( "<h2>Partition " + partition.getChild( "Name" ).value + "</h2>" );
				
				for( final XmlNode module : partition.getChildren( "Module" ))
				{
					write( "<h3>Module " + module.getString( "id" ) + "</h3>" );
					
					// module detail
					writeModuleDetail( module );
					
					
					// first: write firmware table
					writeFirmwareTable( module.getChild( "Firmwares" ));
					
					// colect all frus of given type
					LinkedList<XmlNode> totalFruList = new LinkedList<XmlNode>();
					LinkedList<XmlNode> cpuFruList = new LinkedList<XmlNode>();
					LinkedList<XmlNode> psuFruList = new LinkedList<XmlNode>();
					XmlNode memoryPoint = null;
					
					// FRUs are classified in priority order. A processor type wins over the name
					// tests. A node named exactly Memory is kept aside, the last one winning, and
					// left out of the FRU table. Names starting with PSU go to both the PSU and
					// FRU lists, and everything else goes only to the FRU list.
					for( final XmlNode point : module.getChildren( "FRU" ))
					{
						if( point.getString( "type_s" ).equals( "processor" ))
						{
							cpuFruList.add( point );
							totalFruList.add( point );
							continue;
						}
						
						if( point.getString( "name" ).equals( "Memory" ))
						{
							memoryPoint = point;
							continue;
						}
						
						if( point.getString( "name" ).startsWith( "PSU" ))
						{
							psuFruList.add( point );
							totalFruList.add( point );
							continue;
						}
						
						totalFruList.add( point );
					}
					
					writeCpuTable( cpuFruList ); 
					
					writeMemoryTable( memoryPoint );
					
					writePciTable( module.getChildren( "PCI" ));
					
					writePsuTable( psuFruList ); 
					
					writeFruTable( totalFruList );
				}
			}
		}
		
		
		// sensor table
		XmlFile sensorFile = new XmlFile( device.getFieldString( -203 ));
		
		// A missing sensor file ends the page here, so the SEL table, module links and footer are
		// not written either.
		if( !sensorFile.exists())
		{
			write( "<h2>No Sensor Data Available</h2>" );
			return;
		}
		
		XmlNode xml = sensorFile.parse();
		
		writeSensorTable( xml );
		
		
		// sel table
		XmlFile selFile = new XmlFile( device.getFieldString( -205 ));
		
		// A missing SEL file likewise ends the page before the module links and footer.
		if( !selFile.exists())
		{
			write( "<h2>No SEL Data Available</h2>" );
			return;
		}
		
		xml = selFile.parse();
		
		writeSelTable( xml );
		
		// write module links at bottom of page (if available)
		if( moduleNames != null )
			writeModuleLinks( moduleNames );
	
		writeDeviceFooter( deviceRef );
	}
	

	/**
	 * Builds the detail page as a block tree and returns its HTML string. For each non-null module
	 * entry in the device's map, it creates a fresh body block inside a sidebar titled with the
	 * module id. It then fills that body from the identity card for the entry's port, and from the
	 * device-wide sensor and SEL files. If a module's identity card, sensor file or SEL file is
	 * missing, a message goes into its sidebar and the loop moves on to the next module, skipping
	 * the sections that would follow.
	 */
	protected final
	String
	renderDetail()
	{
		/**
		 * render detail page
		 */
		
		// get common html builder
		HtmlBlock block = buildPage( "Acme Advanced Server DS7000 " + device.getFieldString( 3 ) + " Detail" );
		
		// create common component list
		componentList = buildComponentList( device );
		block.add( componentList );
		
		moduleMap = device.getModules();
		
		if( moduleMap != null )
		{
			moduleNames = new LinkedList<String>();
			
			// add module sections
			for( final String one : (Set<String>)moduleMap.keySet())
			{
				String temp = (String)moduleMap.get( one );
				
				if( temp != null )
				{
					String[] item = temp.split( ";" );
					
					// body is reassigned per module before any add*Section call, since those
					// methods all append to this field.
					body = new HtmlBlock( "components" ).indent( 1 );
					HtmlBlock sidebar = wrapSidebar( "Module " + item[1], body );
					componentList.add( sidebar );
					
					// get identity card
					XmlFile idFile = new XmlFile( device.getFieldString( -201 ) + 
						File.separator + 
						"identitycard_" +
						item[3] + ".xml" );
					
					if( !idFile.exists())
					{
						// invalid file
						body.add( textBlock( "Identity Card not valid." ));
						continue;
					}
					
					// parse xml
					XmlNode xml = idFile.parse();
					
					// write system table
					addSystemSection( xml );				
					
					
					// platform/partition section
					XmlNode platform = xml.getChild( "Platform" );
					
					for( final XmlNode partition : platform.getChildren( "Partition" ))
					{
						for( final XmlNode module : partition.getChildren( "Module" ))
						{
							// module detail
							// use module id as title for each section
							final String mod = "Module " + module.getString( "id" );
							// mod is the shared title suffix, so a module with id 3 yields tables
							// titled Module 3, Firmware - Module 3, CPUs - Module 3 and so on.
							addModuleSection( module, mod );
							
							// write firmware table
							addFirmwareSection( module.getChild( "Firmwares" ), mod );
							
							// colect all frus of given type
							LinkedList<XmlNode> totalFruList = new LinkedList<XmlNode>();
							LinkedList<XmlNode> cpuFruList = new LinkedList<XmlNode>();
							LinkedList<XmlNode> psuFruList = new LinkedList<XmlNode>();
							XmlNode memoryPoint = null;
							
							// Same classification as in render, written as an else-if chain:
							// processor type first, then the exact Memory name, then the PSU
							// prefix.
							for( final XmlNode point : module.getChildren( "FRU" ))
							{
								if( point.getString( "type_s" ).equals( "processor" ))
								{
									cpuFruList.add( point );
									totalFruList.add( point );
								}
								else if( point.getString( "name" ).equals( "Memory" ))
								{
									memoryPoint = point;
								}
								else if( point.getString( "name" ).startsWith( "PSU" ))
								{
									psuFruList.add( point );
									totalFruList.add( point );
								}
								else
								{
									totalFruList.add( point );
								}
							}
							
							addCpuSection( cpuFruList, mod ); 
							
							addMemorySection( memoryPoint, mod );
							
							addPciSection( module.getChildren( "PCI" ), mod );
							
							addPsuSection( psuFruList, mod ); 
							
							addFruSection( totalFruList, mod );
						}
					}
					
					// sensor table
					XmlFile sensorFile = new XmlFile( device.getFieldString( -203 ));
					
					if( !sensorFile.exists())
					{
						body.add( textBlock( "No Sensor Data Available" ));
						continue;
					}
					
					// Sensor and SEL data come from device-wide files and are filtered by item[1],
					// the module id taken from the map value.
					addSensorSection( sensorFile.parse(), item[1] );
					
					// sel table
					XmlFile selFile = new XmlFile( device.getFieldString( -205 ));
					
					if( !selFile.exists())
					{
						body.add( textBlock( "No SEL Data Available" ));
						continue;
					}
					
					addSelSection( selFile.parse(), item[1] );
				}
			}
		}
		
		return( block.toString());
	}
	
	/**
	 * One row per DIMM child: four location attributes (module, cpu, instance, location) followed
	 * by eight child element values, giving twelve cells under twelve headers. A null node, which
	 * render passes when no FRU is named Memory, prints a message instead.
	 */
	private void writeMemoryTable( XmlNode memoryPoint )
	{
		/**
		 * write output for "memory" table
		 * 
		 * @param memoryPoint memory point to process
		 */
		
		if( memoryPoint == null )
		{
			write( "<p>No Memory Data</p>\r\n" );
			return;
		}
		
		// write headers
		write( "<p><table border>" +
			"<caption><strong>Memory Table</strong></caption>" );
		
		write( "<tr><th>" +
			"Module</th><th>CPU</th><th>Instance</th><th>Location</th><th>Part</th><th>Serial Number</th>" +
			"<th>Manufacturer</th><th>Capacity</th><th>Organization</th><th>Type</th>" +
			"<th>Bus Width</th><th>Minimum Voltage</th>" +
			"</tr>" );
		
		// write each dimm 
		for( final XmlNode point : memoryPoint.getChildren( "DIMM" ))
		{
			write( "<tr>" );
			
			writeCell( point.getString( "module" ));
			writeCell( point.getString( "cpu" ));
			writeCell( point.getString( "instance" ));
			writeCell( point.getString( "location" ));
			
			writeCell( point.getChild( "PartNumber" ).value );
			writeCell( point.getChild( "SerialNumber" ).value );
			writeCell( point.getChild( "Manufacturer" ).value );
			writeCell( point.getChild( "Capacity" ).value );
			writeCell( point.getChild( "Organization" ).value );
			writeCell( point.getChild( "Type" ).value );
			writeCell( point.getChild( "BusWidth" ).value );
			writeCell( point.getChild( "MinNominalVoltage" ).value );
			
			write( "</tr>" );
		}
		
		write( "</table></p>\n" );
	}
	
	/**
	 * HtmlTable version of writeMemoryTable, appended to body and titled for example Memory -
	 * Module 2.
	 */
	private void addMemorySection( final XmlNode memoryPoint, final String module )
	{
		/**
		 * write output for "memory" table
		 * write output for section display
		 * 
		 * @param memoryPoint memory point to process
		 */
		
		if( memoryPoint == null )
		{
			body.add( textBlock( "No Memory Data" ));
			return;
		}
		
		HtmlTable table = new HtmlTable( "Memory - " + module );
		
		table.setHeaders( new String[]{
			"Module",
			"CPU",
			"Instance",
			"Location",
			"Part",
			"Serial Number",
			"Manufacturer",
			"Capacity",
			"Organization",
			"Type",
			"Bus Width",
			"Minimum Voltage",
		});
		table.setStyle( "grid" );
		
		// write each dimm 
		for( final XmlNode point : memoryPoint.getChildren( "DIMM" ))
		{
			table.newRow();
			
			table.addCell( point.getString( "module" ));
			table.addCell( point.getString( "cpu" ));
			table.addCell( point.getString( "instance" ));
			table.addCell( point.getString( "location" ));
			table.addCell( point.getChild( "PartNumber" ).value );
			table.addCell( point.getChild( "SerialNumber" ).value );
			table.addCell( point.getChild( "Manufacturer" ).value );
			table.addCell( point.getChild( "Capacity" ).value );
			table.addCell( point.getChild( "Organization" ).value );
			table.addCell( point.getChild( "Type" ).value );
			table.addCell( point.getChild( "BusWidth" ).value );
			table.addCell( point.getChild( "MinNominalVoltage" ).value );
		}
		
		body.add( table.toHtml());
	}
	
	/**
	 * Reads the module map afresh from the device and writes one row per non-null value: module
	 * id, slave address (field 2) and BMC address (field 0). With a request, the id becomes a link
	 * carrying that module's port and id; without one, it is plain text and the closing hint is
	 * omitted.
	 */
	private void writeModuleList()
	{
		/**
		 * write output for overview of all modules
		 */
		
		moduleMap = device.getModules();
		
		if( moduleMap == null )
		{
			write( "<p>No Module Data</p>\r\n" );
			return;
		}
		
		// write headers
		write( "<p><table border>" +
			"<caption><strong>Modules</strong></caption>" );
		
		write( "<tr><th>" +
			"Module ID</th><th>Slave Address</th><th>BMC Address</th></tr>" );
		
		moduleNames = new LinkedList<String>();
		
		// add module links
		for( final String one : (Set<String>)moduleMap.keySet())
		{
			String temp = (String)moduleMap.get( one );
			
			if( temp != null )
			{
				String[] item = temp.split( ";" );
				
				write( "<tr>" );
				
				if( request != null )
				{
					// With refUrl CGI-BULLDISPLAY?REF=42 and a value whose fields 1 and 3 are 2
					// and 7, the href is CGI-BULLDISPLAY?REF=42&port=7&module=2 and the link text
					// is 2.
					write( ByteUtils.format( "<td><a href=\"%s&%s=%s&%s=%s\">%s</a></td>", refUrl, "port", item[3], "module", item[1], item[1]));
				}
				else
				{
					writeCell( item[1] );
				}
				
				writeCell( item[2] );
				writeCell( item[0] );
				
				write( "</tr>" );
			}
		}
		
		write( "</table></p>\n" );
		
		if( request != null )
		{
			write( "<p>Click the number in the ID column for detail on that module.</p>\r\n" );
		}
	}
	
	/**
	 * Nine rows, each read from a child element of the module node through writeFieldRow.
	 */
	private void writeModuleDetail( XmlNode infoPoint )
	{
		/**
		 * write output for "module" table
		 * 
		 * @param infoPoint module point to process
		 */
		
		if( infoPoint == null )
		{
			write( "<p>No Module Data</p>\r\n" );
			return;
		}
		
		write( "<p><table border><caption><strong>Module</strong></caption>" );
		
		// write headers
		write( "<tr><th>Field Name</th><th>Value</th></tr>" );
		
		writeFieldRow( infoPoint, "Topology Files Status", "TopologyFilesStatus" );
		writeFieldRow( infoPoint, "Management Controller Type", "ManagementControllerType" );
		writeFieldRow( infoPoint, "BMC Local Time", "BMCLocalTime" );
		writeFieldRow( infoPoint, "BMC IP Address", "BMCIPAddress" );
		writeFieldRow( infoPoint, "BMC MAC Address", "BMCMACAddress" );
		writeFieldRow( infoPoint, "BMC Serial Number", "BMCSerialNumber" );
		writeFieldRow( infoPoint, "BMC Firmware Version", "BMCFirmwareVersion" );
		writeFieldRow( infoPoint, "BMC Build Number", "BMCBuildNumber" );
		writeFieldRow( infoPoint, "BMC Firmware Tag", "BMCFirmwareTag" );
		
		
		write( "</table></p>\n" );
	}
	
	/**
	 * Unlike writeModuleDetail, this lays the nine values out as one row under nine column
	 * headers, with the module label as the table title.
	 */
	private void addModuleSection( final XmlNode infoPoint, final String module )
	{
		/**
		 * write output for module table
		 * 
		 * @param infoPoint module point to process
		 * @param module section title
		 */
		
		if( infoPoint == null )
		{
			body.add( textBlock( "No Module Data" ));
			return;
		}
		
		HtmlTable table = new HtmlTable( module );
		
		table.setHeaders( new String[]{
			"Topology Files Status",
			"Management Controller Type",
			"BMC Local Time",
			"BMC IP Address",
			"BMC MAC Address",
			"BMC Serial Number",
			"BMC Firmware Version",
			"BMC Build Number",
			"BMC Firmware Tag",
		});
		table.newRow();
		
		table.addCell( infoPoint.getChild( "TopologyFilesStatus" ).value );
		table.addCell( infoPoint.getChild( "ManagementControllerType" ).value );
		table.addCell( infoPoint.getChild( "BMCLocalTime" ).value );
		table.addCell( infoPoint.getChild( "BMCIPAddress" ).value );
		table.addCell( infoPoint.getChild( "BMCMACAddress" ).value );
		table.addCell( infoPoint.getChild( "BMCSerialNumber" ).value );
		table.addCell( infoPoint.getChild( "BMCFirmwareVersion" ).value );
		table.addCell( infoPoint.getChild( "BMCBuildNumber" ).value );
		table.addCell( infoPoint.getChild( "BMCFirmwareTag" ).value );
		
		body.add( table.toHtml());
	}
	
	/**
	 * Each entry is split into module id (index 0) and port (index 1). The module matching the
	 * current module parameter is shown in brackets, and the others as links. For example, entries
	 * 1;5 and 2;7 with module=2 write a link for 1 and then [2]. Without a request, nothing is
	 * written.
	 */
	private void writeModuleLinks( final List<String> tempList )
	{
		/**
		 * write module links in standard "cgi" format
		 * 
		 * @param tempList module combo list
		 */		
		
		if( request == null )
		{
			// not cgi command
			return;
		}
		
		// write module links at bottom (forward/backward) to other modules
		write( "<hr>" );
		write( "<a href=\"" + refUrl + "\">Device Summary</a>" + " | Module ID: " );
		
		for( final String one : tempList )
		{
			String[] item = one.split( ";" );
			
			if( getParam( "module" ).equals( item[0] ))
			{
				// same module? dont hyperlink
				write( " [" + item[0] + "] " );
				continue;
			}
			
			// Here module comes before port in the query string; writeModuleList writes them in
			// the opposite order.
			write( ByteUtils.format( "<a href=\"%s&%s=%s&%s=%s\">%s</a> ", refUrl, "module" , item[0], "port", item[1], item[0]));
		}
	}
	
	/**
	 * One row per PCI node with thirteen cells: the name as header cell, the cpu and slot
	 * attributes, six child values, two further Port values, then the info and valid attributes. A
	 * null or empty array prints a message instead.
	 */
	private void writePciTable( final XmlNode[] pciList )
	{
		/**
		 * write output for "pci" table
		 * 
		 * @param pciList pci endpoint list to process
		 */
		
		if(( pciList == null ) || ( pciList.length == 0 ))
		{
			write( "<p>No PCI Data</p>\r\n" );
			return;
		}
		
		// write headers
		write( "<p><table border>" +
			"<caption><strong>PCI Cards</strong></caption>" );
		
		write( "<tr><th>" +
			"Name</th>" +
			"<th>CPU</th>" +
			"<th>Slot</th>" +
			"<th>Vendor</th>" +
			"<th>Device</th>" +
			"<th>Speed</th>" +
			"<th>Port Width</th>" +
			"<th>Port</th>" +
			"<th>Segment Number</th>" +
			"<th>Port</th>" +
			"<th>Port</th>" +
			"<th>Info</th>" +
			"<th>Valid</th>" +
			"</tr>" );
		
		// process each pci card
		for( final XmlNode pci : pciList )
		{
			// write each pci 
			write( "<tr><th>" + pci.getString( "name" ) + "</th>" );
			
			writeCell( pci.getString( "cpu" ));
			writeCell( pci.getString( "slot" ));
			
			writeCell( pci.getChild( "VendorID" ).value );
			writeCell( pci.getChild( "DeviceID" ).value );
			writeCell( pci.getChild( "Speed" ).value );
			writeCell( pci.getChild( "PortWidth" ).value );
			writeCell( pci.getChild( "Port" ).value );
			writeCell( pci.getChild( "SegmentNumber" ).value );
			
			// The loop below reads Port children at indexes 1 and 2, so each card needs at least
			// three Port children, or the array index is out of bounds.
			XmlNode[] list = pci.getChildren( "Port" );
			
			// skip "index 0" from list
			for( int index = 1; index < 3; ++index )
			{
				final XmlNode point = list[ index ];
				writeCell( point.value );
			}
			
			writeCell( pci.getString( "info" ));
			writeCell( pci.getString( "valid" ));
			
			write( "</tr>" );
		}
		
		write( "</table></p>\n" );
	}
	
	/**
	 * HtmlTable version of writePciTable; only a null array, not an empty one, produces the No PCI
	 * Data text.
	 */
	private void addPciSection( final XmlNode[] pciList, final String module )
	{
		/**
		 * write output for "pci" table
		 * 
		 * @param pciList pci endpoint list to process
		 */
		
		if( pciList == null )
		{
			body.add( textBlock( "No PCI Data" ));
			return;
		}
		
		HtmlTable table = new HtmlTable( "PCI Cards - " + module );
		
		table.setHeaders( new String[]{
			"Name",
			"CPU",
			"Slot",
			"Vendor",
			"Device",
			"Speed",
			"Port Width",
			"Port",
			"Segment Number",
			"Port",
			"Port",
			"Info",
			"Valid",
		});
		table.setStyle( "grid" );
		
		// process each pci card
		for( final XmlNode pci : pciList )
		{
			// write each pci 
			table.newRow();
				
			table.addCell( pci.getString( "name" ));
			table.addCell( pci.getString( "cpu" ));
			table.addCell( pci.getString( "slot" ));
			table.addCell( pci.getChild( "VendorID" ).value );
			table.addCell( pci.getChild( "DeviceID" ).value );
			table.addCell( pci.getChild( "Speed" ).value );
			table.addCell( pci.getChild( "PortWidth" ).value );
			table.addCell( pci.getChild( "Port" ).value );
			table.addCell( pci.getChild( "SegmentNumber" ).value );
			
			XmlNode[] list = pci.getChildren( "Port" );
			
			// skip "index 0" from list
			for( int index = 1; index < 3; ++index )
			{
				final XmlNode point = list[ index ];
				table.addCell( point.value );
			}
			
			table.addCell( pci.getString( "info" ));
			table.addCell( pci.getString( "valid" ));
				
		}
		
		body.add( table.toHtml());
	}
	
	/**
	 * Eight cells per row: name, two SDR values and five fields from EEPROM/Product, read with
	 * getChild, whereas the FRU table uses findChild.
	 */
	private void writePsuTable( final LinkedList<XmlNode> psuList )
	{
		/**
		 * write output for "psu" table
		 */
		
		if( psuList.size() == 0 )
		{
			write( "<p>No Power Supply Data</p>\r\n" );
			return;
		}
		
		// write headers
		write( "<p><table border>" +
			"<caption><strong>Power Supply Table</strong></caption>" );
		
		write( "<tr><th>" +
			"Name</th><th>Device Address</th><th>Device ID</th>" +
			"<th>Manufacturer</th><th>Product Name</th><th>Part Number</th><th>Version</th><th>Serial Number</th>" +
			"</tr>" );
		
		// write each psu 
		for( final XmlNode point : psuList )
		{
			write( "<tr><th>" + point.getString( "name" ) + "</th>" );

			writeCell( point.getChild( "SDR" ).getChild( "DeviceSlaveAddress" ).value );
			writeCell( point.getChild( "SDR" ).getChild( "DeviceId" ).value );
			
			XmlNode temp = point.getChild( "EEPROM" ).getChild( "Product" );
			writeCell( temp.getChild( "ManufacturerName" ).value );
			writeCell( temp.getChild( "ProductName" ).value );
			writeCell( temp.getChild( "ProductPartOrModelNumber" ).value );
			writeCell( temp.getChild( "ProductVersion" ).value );
			writeCell( temp.getChild( "ProductSerialNumber" ).value );
			
			write( "</tr>" );
		}
		
		write( "</table></p>\n" );
	}
	
	/**
	 * HtmlTable version of writePsuTable, titled for example Power Supply - Module 2; the table is
	 * added even for an empty list.
	 */
	private void addPsuSection( final LinkedList<XmlNode> psuList, final String module )
	{
		/**
		 * write output for "psu" table
		 */
		
		HtmlTable table = new HtmlTable( "Power Supply - " + module );
		
		table.setHeaders( new String[]{
			"Name",
			"Device Address",
			"Device ID",
			"Manufacturer",
			"Product Name",
			"Part Number",
			"Version",
			"Serial Number",
		});
		table.setStyle( "grid" );
		
		// write each psu 
		for( final XmlNode point : psuList )
		{
			table.newRow();
			
			table.addCell( point.getString( "name" ));
			
			table.addCell( point.getChild( "SDR" ).getChild( "DeviceSlaveAddress" ).value );
			table.addCell( point.getChild( "SDR" ).getChild( "DeviceId" ).value );
			
			XmlNode temp = point.getChild( "EEPROM" ).getChild( "Product" );
			
			table.addCell( temp.getChild( "ManufacturerName" ).value );
			table.addCell( temp.getChild( "ProductName" ).value );
			table.addCell( temp.getChild( "ProductPartOrModelNumber" ).value );
			table.addCell( temp.getChild( "ProductVersion" ).value );
			table.addCell( temp.getChild( "ProductSerialNumber" ).value );
			
		}
		
		body.add( table.toHtml());
	}
	
	/**
	 * Picks the Module child whose Id attribute equals the module request parameter, keeping the
	 * last match if there are several, and writes one row per Event. In the status cell, Reported
	 * or New Error sets level 3 (statusError), OK sets 1 (statusGood), and anything else sets 4,
	 * which writeCell renders as a plain cell.
	 */
	private void writeSelTable( XmlNode infoPoint )
	{
		/**
		 * write output for selected "module" table
		 * 
		 * @param infoPoint sel point to process
		 */
		
		if( infoPoint == null )
		{
			write( "<p>No SEL Data</p>\r\n" );
			return;
		}
		
		write( "<h2>SEL Table</h2>" );
		
		// process each sel module type
		String moduleParameter = getParam( "module" );
		XmlNode point = null;
		
		// determine which module to display (based on parameter "module")
		for( final XmlNode module : infoPoint.getChildren( "Module" ))
		{
			if( module.getString( "Id" ).equals( moduleParameter ))
			{
				point = module;
			}
		}
		
		// display selected module (if available)
		if( point == null )
		{
			write( "<p>No SEL Data</p>\r\n" );
			return;
		}
			
		// write headers
		write( "<p><table border>" );
			
		write( "<tr><th>" +
			"ID</th><th>Owner ID</th><th>Time</th><th>Sensor Name</th><th>Type</th>" +
			"<th>Description</th><th>Direction</th><th>Severity</th><th>HTM Status</th>" +
			"</tr>" );
			
		XmlNode[] list = point.getChildren( "Event" );
		
		// write all entries
		for( XmlNode event : list )
		{
			write( "<tr>" );
			
			writeCell( event.getString( "Id" ));
			writeCell( event.getString( "OwnerId" ));
			writeCell( event.getString( "Timestamp" ));
			writeCell( event.getString( "SensorName" ));
			writeCell( event.getString( "Type" ));
			writeCell( event.getString( "Description" ));
			writeCell( event.getString( "Direction" ));
			writeCell( event.getString( "Severity" ));
			
			if(( event.getString( "HTMStatus" ).equals( "Reported" )) || 
				( event.getString( "HTMStatus" ).equals( "New Error" )))
			{
				statusLevel = 3;
			}
			else if( event.getString( "HTMStatus" ).equals( "OK" ))
			{
				statusLevel = 1;
			}
			else
			{
				statusLevel = 4;
			}
			
			writeCell( event.getString( "HTMStatus" ));
			// Reset to 4, so the cells of the next row and of later tables render plain.
			statusLevel = 4; // reset
			
			write( "</tr>" );
		}
		
		write( "</table></p>\n" );
	}
		
	/**
	 * Selects the module by the id passed from renderDetail rather than by a request parameter.
	 * The status cell gets level 13 for Reported or New Error, 11 for OK and 12 otherwise, passed
	 * directly to HtmlTable.addCell.
	 */
	private void addSelSection( final XmlNode infoPoint, final String moduleName )
	{
		/**
		 * write output for selected "module" table
		 * 
		 * @param infoPoint sel point to process
		 */
		
		// get selected module
		XmlNode point = null;
		
		// determine which module to display (based on module name)
		for( final XmlNode module : infoPoint.getChildren( "Module" ))
		{
			if( module.getString( "Id" ).equals( moduleName ))
			{
				point = module;
			}
		}
		
		// display selected module (if available)
		if( point == null )
		{
			body.add( textBlock( "No SEL Data" ));
			return;
		}
		
		HtmlTable table = new HtmlTable( "SEL" );
		table.setStyle( "grid" );
		
		// write headers
		String[] tab = {
			"ID",
			"Owner ID",
			"Time",
			"Sensor Name",
			"Type",
			"Description",
			"Direction",
			"Severity",
			"HTM Status"
		};
		
		table.setHeaders( tab );
		
			
		XmlNode[] list = point.getChildren( "Event" );
		
		// write all entries
		for( XmlNode event : list )
		{
			table.newRow();
			
			table.addCell( event.getString( "Id" ));
			table.addCell( event.getString( "OwnerId" ));
			table.addCell( event.getString( "Timestamp" ));
			table.addCell( event.getString( "SensorName" ));
			table.addCell( event.getString( "Type" ));
			table.addCell( event.getString( "Description" ));
			table.addCell( event.getString( "Direction" ));
			table.addCell( event.getString( "Severity" ));
			
			
			if(( event.getString( "HTMStatus" ).equals( "Reported" )) || 
				( event.getString( "HTMStatus" ).equals( "New Error" )))
			{
				statusLevel = 13;
			}
			else if( event.getString( "HTMStatus" ).equals( "OK" ))
			{
				statusLevel = 11;
			}
			else
			{
				statusLevel = 12;
			}
			
			table.addCell( event.getString( "HTMStatus" ), statusLevel );
			statusLevel = 12; // reset
			
		}
		
		body.add( table.toHtml());
	}
	
	/**
	 * Selects the Sensors child whose Id matches the module parameter and writes twelve cells per
	 * Sensor. Only the Status cell is coloured: an unmonitored status sets level 3, Unknown,
	 * Unavailable or empty keeps the current level, and any other status sets 1.
	 */
	private void writeSensorTable( XmlNode infoPoint )
	{
		/**
		 * write output for selected "sensor" table
		 * 
		 * @param infoPoint sensor point to process
		 */
		
		if( infoPoint == null )
		{
			write( "<p>No Sensor Data</p>\r\n" );
			return;
		}
		
		XmlNode point = null;
		
		// process each sensor module type
		String moduleParameter = getParam( "module" );
		
		// determine which module to display (based on parameter "module")
		for( final XmlNode module : infoPoint.getChildren( "Sensors" ))
		{
			if( module.getString( "Id" ).equals( moduleParameter ))
			{
				point = module;
			}
		}
		
		// display selected module (if available)
		if( point == null )
		{
			write( "<p>No Sensor Data</p>\r\n" );
			return;
		}
			
		write( "<h2>Sensor Table</h2>" );
		
		// write headers
		write( "<p><table border>" );
			
		write( "<tr><th>" +
			"Owner ID</th><th>Sensor</th><th>Value</th>" +
			"<th>Type</th><th>Severity</th><th>Status</th>" +
			"<th>Lower Non-Recoverable</th><th>Lower Critical</th><th>Lower Non-Critical</th>" +
			"<th>Upper Non-Critical</th><th>Upper Critical</th><th>Upper Non-Recoverable</th>" +
			"</tr>" );
			
		String temp;
		XmlNode[] list = point.getChildren( "Sensor" );
		
		// write all entries
		for( XmlNode event : list )
		{
			write( "<tr>" );
			
			writeCell( event.getString( "OwnerId" ));
			writeCell( event.getString( "Name" ));
			writeCell( event.getString( "Value" ));
			writeCell( event.getString( "Unit" ));
			writeCell( event.getString( "Severity" ));
			
			temp = event.getString( "Status" );
			
			// isUnmonitoredStatus is checked before the text comparisons, so any status it accepts
			// gets the error class (level 3).
			if( Ds7000Record.isUnmonitoredStatus( temp ))
			{
				statusLevel = 3;
			}
			else if( temp.equals( "Unknown" ) ||
				( temp.equals( "Unavailable" )) ||
				( temp.equals( "" )))
			{
				// leave status level unchanged
			}
			else
			{
				// active status
				statusLevel = 1;
			}
			
			writeCell( temp );
			// Because of this reset, the unchanged case shows plain on every row after the first;
			// on the first row the level is still 0, since no earlier table in render changes it,
			// and 0 also renders plain.
			statusLevel = 4; // reset
			
			writeCell( event.getString( "LowerNonRecoverableThreshold" ));
			writeCell( event.getString( "LowerCriticalThreshold" ));
			writeCell( event.getString( "LowerNonCriticalThreshold" ));
			writeCell( event.getString( "UpperNonCriticalThreshold" ));
			writeCell( event.getString( "UpperCriticalThreshold" ));
			writeCell( event.getString( "UpperNonRecoverableThreshold" ));
			
			write( "</tr>" );
		}
		
		write( "</table></p>\n" );
	}
	
	/**
	 * Same module selection and status test as writeSensorTable, but all three outcomes set an
	 * explicit level (13, 12 or 11) for HtmlTable.addCell, so no reset is needed between rows.
	 */
	private void addSensorSection( final XmlNode infoPoint, final String moduleName )
	{
		/**
		 * write output for selected "sensor" table
		 * 
		 * @param infoPoint sensor point to process
		 */
		
		// get selected module
		XmlNode point = null;
		
		// determine which module to display (based on module name)
		for( final XmlNode module : infoPoint.getChildren( "Sensors" ))
		{
			if( module.getString( "Id" ).equals( moduleName ))
			{
				point = module;
			}
		}
		
		// display selected module (if available)
		if( point == null )
		{
			body.add( textBlock( "No Sensor Data" ));
			return;
		}
		
		HtmlTable table = new HtmlTable( "Sensors" );
		table.setStyle( "grid" );
		
		// write headers
		String[] tab = {
			"Owner ID",
			"Sensor",
			"Value",
			"Type",
			"Severity",
			"Status",
			"Lower Non-Recoverable",
			"Lower Critical",
			"Lower Non-Critical",
			"Upper Non-Critical",
			"Upper Critical",
			"Upper Non-Recoverable"
		};
		
		table.setHeaders( tab );
			
		String temp;
		XmlNode[] list = point.getChildren( "Sensor" );
		
		// write all entries
		for( XmlNode sensor : list )
		{
			table.newRow();
			
			table.addCell( sensor.getString( "OwnerId" ));
			table.addCell( sensor.getString( "Name" ));
			table.addCell( sensor.getString( "Value" ));
			table.addCell( sensor.getString( "Unit" ));
			table.addCell( sensor.getString( "Severity" ));
			
			temp = sensor.getString( "Status" );
			
			if( Ds7000Record.isUnmonitoredStatus( temp ))
			{
				statusLevel = 13;
			}
			else if( temp.equals( "Unknown" ) ||
				( temp.equals( "Unavailable" )) ||
				( temp.equals( "" )))
			{
				// neutral status level
				statusLevel = 12;
			}
			else
			{
				// active status
				statusLevel = 11;
			}
			
			table.addCell( temp, statusLevel );
			
			table.addCell( sensor.getString( "LowerNonRecoverableThreshold" ));
			table.addCell( sensor.getString( "LowerCriticalThreshold" ));
			table.addCell( sensor.getString( "LowerNonCriticalThreshold" ));
			table.addCell( sensor.getString( "UpperNonCriticalThreshold" ));
			table.addCell( sensor.getString( "UpperCriticalThreshold" ));
			table.addCell( sensor.getString( "UpperNonRecoverableThreshold" ));
		}
		
		body.add( table.toHtml());
	}
	
	/**
	 * Reads the type attribute from the identity card root, the Name element under Platform, and
	 * five product fields from the Platform/FRU/EEPROM/Product chain, writing each as a labelled
	 * row.
	 */
	private void writeSystemTable( XmlNode infoPoint )
	{
		/**
		 * write output for "system" table
		 * 
		 * @param infoPoint system point to process
		 */
		
		if( infoPoint == null )
		{
			write( "<p>No System Data</p>\r\n" );
			return;
		}
		
		write( "<p><table border><caption><strong>System</strong></caption>" );
		
		// write headers
		write( "<tr><th>Field Name</th><th>Value</th></tr>" );
		
		XmlNode platformPoint = infoPoint.getChild( "Platform" );
		XmlNode systemPoint = platformPoint.getChild( "FRU" ).getChild( "EEPROM" ).getChild( "Product" );
		
		writeAttributeRow( infoPoint, "Identity Card Type", "type" );
		writeFieldRow( platformPoint, "Platform Name", "Name" );
		writeFieldRow( systemPoint, "Manufacturer Name", "ManufacturerName" );
		writeFieldRow( systemPoint, "Product Name", "ProductName" );
		writeFieldRow( systemPoint, "Product Model", "ProductPartOrModelNumber" );
		writeFieldRow( systemPoint, "Product Version", "ProductVersion" );
		writeFieldRow( systemPoint, "Product Serial Number", "ProductSerialNumber" );
		
		write( "</table></p>\n" );
	}
	
	/**
	 * Lays the same seven values as writeSystemTable out as one row under seven column headers,
	 * appended to body.
	 */
	private void addSystemSection( final XmlNode infoPoint )
	{
		/**
		 * write output for "system" table
		 * 
		 * @param infoPoint system point to process
		 */
		
		HtmlTable table = new HtmlTable( "System" );
		
		table.setHeaders( new String[]{
			"Identity Card Type",
			"Platform Name",
			"Manufacturer Name",
			"Product Name",
			"Product Model",
			"Product Version",
			"Product Serial Number"
		});
		table.newRow();
		
		XmlNode platformPoint = infoPoint.getChild( "Platform" );
		XmlNode systemPoint = platformPoint.getChild( "FRU" ).getChild( "EEPROM" ).getChild( "Product" );
		
		table.addCell( infoPoint.getString( "type" ));
		table.addCell( platformPoint.getChild( "Name" ).value );
		table.addCell( systemPoint.getChild( "ManufacturerName" ).value );
		table.addCell( systemPoint.getChild( "ProductName" ).value );
		table.addCell( systemPoint.getChild( "ProductPartOrModelNumber" ).value );
		table.addCell( systemPoint.getChild( "ProductVersion" ).value );
		table.addCell( systemPoint.getChild( "ProductSerialNumber" ).value );
		
		body.add( table.toHtml());
	}
	
}
