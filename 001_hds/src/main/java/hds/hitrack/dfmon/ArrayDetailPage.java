package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////////////////////////
//
//    Class:    ArrayDetailPage
//
//    This class writes the detail page of a DF800 array
//
///////////////////////////////////////////////////////////////////////////////////////////////////
final class ArrayDetailPage extends ReportPage
{
   //
   //  Feature set flags
   //

   private static boolean featureChecked = false;
   /**
    * Both flags are static, so the FeatureSet setting is read once, on the first call to
    * renderModelName, and then shared by every page in the process. A later change to the setting
    * has no effect until the process restarts.
    */
   private static boolean hideDfType = true;


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Constructor needed to create instances of this subclass
   //
   ///////////////////////////////////////////////////////////////////////////////


   ArrayDetailPage( DeviceRecord dev, boolean sumr )
   {
      super( dev, sumr );

   }  //  End of ArrayDetailPage constructor

   ArrayDetailPage( CgiRequest req )
   {
      super( req );

   }  //  End of ArrayDetailPage constructor

   ArrayDetailPage( StringBuffer xref, Device in_dev )
   {
      super( xref, in_dev );

   }  //  End of ArrayDetailPage constructor


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Private methods that write the standard reports
   //
   ///////////////////////////////////////////////////////////////////////////////

   //
   //  Method to write battery status HTML table
   //

   private void writeDeviceHtml()
   {
      //  Gather and write the data

      String[] columnHeaders = { null, "Interface", "Charging", "Voltage" };
      // Slot 0 of every header array in this class is null. renderInterfaceBoard and
      // writeTrueCopyHtml also leave slot 0 unset and fill their headers from index 1.
      String[] rowHeaders = {
         null, "Ext. Battery #0", "Ext. Battery #1",
         "Battery #0", "Battery #1", "Battery #2", "Battery #3"
      };

      // pageCode and gridInfo are instance fields shared by every table method. Each method sets
      // both just before its table call, and the next method overwrites them. So they only ever
      // hold the values of the most recent table.
      pageCode = 2;
      gridInfo = dataSource.getArrayStatus( pageCode );
      writeTable( "Battery Status", rowHeaders, columnHeaders );

   }  //  End of writeDeviceHtml method

   //
   //  Method to build battery status node
   //

   private XmlElement batteryStatusNode()
   {
      //  Gather and write the data

      String[] columnHeaders = { null, "Interface", "Charging", "Voltage" };
      String[] rowHeaders = {
         null, "Ext. Battery #0", "Ext. Battery #1",
         "Battery #0", "Battery #1", "Battery #2", "Battery #3"
      };

      pageCode = 2;
      gridInfo = dataSource.getArrayStatus( pageCode );

      // Same grid and headers as writeDeviceHtml, but the result is returned as an element instead
      // of being written as HTML.
      return buildTable( "Battery Status", rowHeaders, columnHeaders, null);

   }  //  End of batteryStatusNode method

   //
   //  Method to write BK status HTML table
   //

   private void writeIconLegendHtml()
   {
      //  Gather and write the data

      String[] columnHeaders = { null, "Status" };
      String[] rowHeaders = { null, "BK 0", "BK 1" };

      pageCode = 11;
      gridInfo = dataSource.getArrayStatus( pageCode );

      writeTable( "BK", rowHeaders, columnHeaders );

   }  //  End of writeIconLegendHtml method

   //
   //  Method to build BK status node
   //

   private XmlElement bkStatusNode()
   {
      //  Gather and write the data

      String[] columnHeaders = { null, "Status" };
      String[] rowHeaders = {null, "BK 0", "BK 1"};

      pageCode = 11;
      gridInfo = dataSource.getArrayStatus( pageCode );
      return buildTable( "BK", rowHeaders, columnHeaders, null );

   }  //  End of bkStatusNode method


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Method to write the device type as an HTML comment
   //
   ///////////////////////////////////////////////////////////////////////////////

   private void writeControllerInterfacesHtml()
   {
      //  Write the data into HTML as a comment

      String devName;

      // Byte 3 of the raw data is the model byte, and the whole class branches on it. A Java byte
      // is signed, so values above 0x7F arrive here as negative numbers and fall to the default
      // branch.
      switch ( dataSource.getRawData()[3] )
      {
         case 0: devName = "DF800M"; break;
         case 1: devName = "DF800H"; break;
         case 2: devName = "DF800S"; break;
         case 3: devName = "DF800EXS"; break;
         case 4: devName = "DF800SA"; break;
         case 5: devName = "DF800ES"; break;
         case 6: devName = "DF800EM"; break;
         case 7: devName = "DF800EH"; break;
         case 8: devName = "DF810SA"; break;
         case 9: devName = "DF800EXSiSCSI"; break;
         case 10: devName = "DF800EXS8GFC"; break;
         default: devName = "Unknown (0x" + StringUtil.toHex( dataSource.getRawData()[3], 2 ) + ")"; break;
      }

      writeHtml( "\n\r<!-- DeviceType = " );
      writeHtml( devName );
      writeHtml( "  -->\n\r" );

   }  //  End of writeControllerInterfacesHtml method


   /**
    * Writes only when the feature set contains "nodftype" and the model byte is 3 or 9. It opens
    * its own cell with "</td><td class=outTable>". That means it must be called inside the
    * side-by-side table in renderBody, before that table's closing tags.
    */
   private void renderModelName()
   {
      if ( !featureChecked )
      {
         // The flag is set before the setting is read, so the setting is checked at most once per
         // process.
         featureChecked = true;

         //  The model name is only shown when the feature set contains "nodftype"

         String tempFeat = ConfigManager.getStringOrDefault( "FeatureSet", "" );

         // This is a case-insensitive substring match. "NoDfType" matches, and so does any longer
         // token that contains the text.
         hideDfType = tempFeat.toLowerCase().indexOf( "nodftype" ) >= 0;
      }

      if ( !hideDfType ) return;

      byte devName;

      switch ( devName = dataSource.getRawData()[3] )
      {
         case 3:
         case 9:
            break;

         default:
            return;
      }

      // Reads 8 bytes at offset 0x1bd0 using the platform default charset. trim() removes leading
      // and trailing characters at or below a space, including zero bytes, so an unfilled field
      // yields an empty name and nothing is written. Raw data shorter than 0x1bd8 bytes throws
      // IndexOutOfBoundsException.
      String name = new String( dataSource.getRawData(), 0x1bd0, 8 ).trim();

      if ( name == null || name.length() <= 0 ) return;

      writeHtml( "</td><td class=outTable>" );
      writeHtml( "<p><table border>" );
      writeHtml( "<tr><th>Model Name</th></tr>" );
      writeHtml( "<tr><td>" + name + "</td></tr>" );
      writeHtml( "</table></p>\n" );

   }  //  End of renderModelName method


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Method to write frame unit status HTML table
   //
   ///////////////////////////////////////////////////////////////////////////////

   private void renderFrameUnitStatus()
   {
      //  Define arrays of unit group types

      int[] gtypes = { 4, 5, 8 };

      //
      //  Gather and write the data
      //

      DataBlock reply;
      // rawData stays null when block 48 is not returned. It is then passed as-is to readCell for
      // the HDU cells.
      byte[] rawData = null;

      reply = dataSource.getBlock( 48 );

      if ( reply != null ) rawData = reply.getBytes();

      ComponentCount cntHdu = dataSource.getArrayStatus( 7 );
      ComponentCount cntPower = dataSource.getArrayStatus( 4 );
      ComponentCount cntEnclosure = dataSource.getArrayStatus( 5 );
      ComponentCount cntFan = dataSource.getArrayStatus( 8 );

      //  decide if HDU should be 15 drives or extended beyond 15 cells
      //  decide if this is 2 or 4 fan units

      boolean flagExrHdu = cntHdu.slots > 15;
      // Extended HDU (more than 15 slots) gives each unit two rows. flagExrEnc needs that extended
      // layout, while flagExrFan requires it to be absent, so the two flags are never both true.
      boolean flagExrEnc = flagExrHdu && (cntEnclosure.slots > 2);
      boolean flagExrFan = !flagExrHdu && (cntEnclosure.slots > 2);

      if ( flagExrFan )
      {
         //  It still could be 2 or 4 if an enclosure slot is equipped
         flagExrFan = (dataSource.readCell( 5, 1, 3) & 0x20) != 0;
         if ( !flagExrFan ) flagExrFan = (dataSource.readCell( 5, 1, 4) & 0x20) != 0;
      }

      //  Find count of number of HDU rows needed for output

      int unitCount = 0;

      // The number of rows is the largest unit count of the four groups. It stays 0 when none is
      // positive.
      if ( cntHdu.units > 0 ) unitCount = cntHdu.units;
      if ( cntPower.units > unitCount ) unitCount = cntPower.units;
      if ( cntEnclosure.units > unitCount ) unitCount = cntEnclosure.units;
      if ( cntFan.units > unitCount ) unitCount = cntFan.units;

      //  Output the status table

      writeHtml( "<p><table border><caption><strong>Frame Unit Status</strong></caption>\r\n" );

      String[] gla = { "Power", "Fan", "Enclosure" };

      // The corner cell covers the header rows: 2 normally, or 3 when a second row of HDU numbers
      // is added.
      writeHtml( "<tr><td rowspan=" + (flagExrHdu ? 3 : 2) + " colspan=1></td>" );
      // There are always 15 HDU columns. The extended layout puts slots 15 to 29 on the second
      // row, so at most 30 HDU slots appear.
      writeHtml( "<th colspan=" + 15 + ">HDU</th>" );

      for ( int jj=0; jj<3; jj++ )
      {
         if ( gla[jj].equals( "Fan" ) && flagExrFan )
            writeHtml( "<th colspan=4>" );
         else writeHtml( "<th colspan=2>" );
         writeHtml( gla[jj] + "</th>" );
      }

      writeHtml( "</tr>\r\n" );

      writeHtml( "<tr>" );

      for ( int ii=0; ii<15; ii++ )
         writeHtml( "<th>" + ii + "</th>" );

      for ( int jj=0; jj<3; jj++ )
      {
         int lim = 2;
         if ( gla[jj].equals( "Fan" ) && flagExrFan ) lim = 4;

         for ( int ii=0; ii<lim; ii++ )
         {
            //  Check layout - switch to 3 and 4 for this unit
            if ( gla[jj].equals( "Fan" ) && flagExrEnc || !flagExrHdu )
               writeHtml( "<th>" );
            else writeHtml( "<th rowspan=2>" );
            writeHtml( ii + "</th>" );
         }
      }

      writeHtml( "</tr>\r\n" );

      //  Check if 2nd HDU row should be added for top row
      if ( flagExrHdu )
      {
         writeHtml( "<tr>" );

         //  Output 15 enumeration number cells
         for ( int ii=0; ii<15; ii++ )
            writeHtml( "<th>" + (ii+15) + "</th>" );

         //  check if 2 more cells are needed in fan row
         if ( flagExrEnc )
         {
            // These continue the Fan numbering on the second header row, under the same column
            // group.
            writeHtml( "<th>2</th>" );
            writeHtml( "<th>3</th>" );
         }
         writeHtml( "</tr>\r\n" );
      }

      //  Default offset

      int offi = 0;

      // For model bytes 1 and 7, unitCount ends up unchanged (minus 1, then plus offi), but nU
      // becomes ii - 1, which adds a "Ctl-Unit" row. Example with unitCount 3: model 1 gives nU 2,
      // 1, 0, labelled "Unit 1", "Unit 0", "Ctl-Unit". Other models give nU 3, 2, 1, labelled
      // "Unit 2", "Unit 1", "Unit 0".
      switch ( dataSource.getRawData()[3] )
      {
         case 1:
         case 7:
            offi = 1;
            unitCount = unitCount - 1;
            break;
      }

      unitCount += offi;

      // Units are listed from the highest number down.
      for ( int ii=unitCount; ii>0; ii-- )
      {
         //  Scan cells for this unit

         int jj = 1, kk, ll;

         //  Build the table row

         for ( rowIndex=0; rowIndex < (flagExrHdu ? 2 : 1); rowIndex++ )
         {
            // HDU cells are read with nU, while the group cells below are read with ii.
            int nU = ii - offi;

            if ( rowIndex == 0 )
            {
               String unitLabel = "Ctl-Unit";
               if ( nU > 0 ) unitLabel = "Unit " + (nU-1);
               writeHtml( "<tr>" + (flagExrHdu ? "<th rowSpan=2>" : "<th>") + unitLabel + "</th>" );
            }

            for  ( kk=0; kk<15; kk++, jj++ )
            {
               // 545 is used when nU is 0. It matches no case below, so the Ctl-Unit row shows
               // blank drive cells.
               ll = 545;

               if ( nU > 0 )
                  ll = dataSource.readCell( 7, nU, jj, rawData );

               String disk = "<br>";

               // Each code is mapped to one of the icons explained in writeFooter. Any other code
               // gives a blank cell.
               switch ( ll )
               {
                  case 2049:
                     disk = "<IMG SRC=\"disk_replaced.gif\">";
                     break;

                  case 2050:
                     disk = "<IMG SRC=\"disk_sared.gif\">";
                     break;

                  case 97:
                     disk = new String( "<IMG SRC=\"disk_green.gif\">" );
                     break;

                  case 33:
                     disk = new String( "<IMG SRC=\"disk_green_frame.gif\">" );
                     break;

                  case 609:
                  case 610:
                     disk = new String( "<IMG SRC=\"disk_red_frame.gif\">" );
                     break;

                  case 1121:
                     disk = new String( "<IMG SRC=\"disk_yellow_frame.gif\">" );
                     break;

                  case 18:
                     disk = new String( "<IMG SRC=\"disk_red.gif\">" );
                     break;

               }  //  End of drive type switch

               writeHtml( "<td>" + disk + "</td>" );

            }  //  End of driver cell loop

            //  Now write the 3 Groups (Power, Fan, Enclosure)

            int kst = rowIndex > 0 && !flagExrEnc ? 3 : 0;

            for ( kk=kst; kk<3; kk++ )
            {
               //  decided if we have a special row which is 3 and 4s in display
               boolean encGroup = gtypes[kk] == 5;

               //  check if dual row and fans special
               int rlim = (flagExrFan && encGroup) ? 5 : 3;

               //  skip lower row and limit cells if extended enclosures
               int fst = 1;
               // On the second row, only group 5 writes cells. The other groups set fst to rlim,
               // so they write nothing.
               if ( rowIndex > 0 )
               {
                  //  do we have a special row with fans/drawers 3 and 4?
                  if ( !encGroup ) fst = rlim;
               }

               for ( int mm=fst; mm<rlim; mm++ )
               {
                  // rowIndex << 1 shifts the second row by two cells. Row 0 reads cells 1 and 2,
                  // and row 1 reads cells 3 and 4.
                  int hcode = dataSource.readCell( gtypes[kk], ii, mm + (rowIndex <<1) );

                  //  Check for special span after 2nd unit
                  if ( flagExrHdu && (!flagExrEnc || !encGroup))
                     writeHtml( "<td rowSpan=2>" );
                  else writeHtml( "<td>" );

                  // 33 shows a tick, 34 and 546 show a cross, and any other code is blank.
                  switch ( hcode )
                  {
                     case 33:
                        writeHtml( "<img src=\"tick.gif\">" );
                        break;

                     case 34:
                     case 546:
                        writeHtml( "<img src=\"cross.gif\">" );
                        break;

                     default:
                        writeHtml( "<br>" );
                        break;

                  }  //  End of Group Types switch

                  writeHtml( "</td>" );

               }  //  End of row cell loop

            }  //  End of group type loop

            //  end the current unit row

            writeHtml( "</tr>\r\n" );

         }  //  End of rows loop
      }

      writeHtml( "</table></p>\n\r\n" );

   }  //  End of renderFrameUnitStatus method


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Method to write the icon legend HTML table
   //
   ///////////////////////////////////////////////////////////////////////////////

   @Override
   protected final void writeFooter()
   {
      // Here the flag is true for model bytes 4 and 8, which swap the red icon for the replaced
      // and awaiting-replacement icons. The same local name means model bytes 1 and 7 in
      // getHeading.
      boolean flagExrEnc = false;

      switch ( dataSource.getRawData()[3] )
      {
         case 4:
         case 8:
            flagExrEnc = true;
            break;
      }

      //  Start the table and write the header

      String imgStr = "<tr><td><IMG SRC=";
      String homeStr = "border=0></td>";

      writeHtml( "<p><table border><caption><strong>Legend</strong></caption>" );
      writeHtml( "<tr><th>Icon</th><th>Definition</th></tr>" );

      //  List each icon and its legend

      writeHtml( imgStr + "\"disk_green.gif\"" + homeStr + "<td>Drive is Normal</td></tr>" );

      if ( flagExrEnc == false )
         writeHtml( imgStr + "\"disk_red.gif\"" + homeStr + "<td>Drive is Blocked (Error)</td></tr>" );
      else
      {
         writeHtml( imgStr + "\"disk_sared.gif\"" + homeStr + "<td>Drive is Blocked (Awaiting Replacement)</td></tr>" );
         writeHtml( imgStr + "\"disk_replaced.gif\"" + homeStr + "<td>Drive has been Replaced</td></tr>" );
      }

      writeHtml( imgStr + "\"disk_green_frame.gif\"" + homeStr + "<td>Drive is defined in a raid group but has no LUNs or is not formatted (Standby Mode)</td></tr>" );
      writeHtml( imgStr + "\"disk_red_frame.gif\"" + homeStr + "<td>Drive is not installed but is defined in a raid group</td></tr>" );
      writeHtml( imgStr + "\"disk_yellow_frame.gif\"" + homeStr + "<td>Drive is not defined in a raid group</td></tr>" );
      writeHtml( imgStr + "\"tick.gif\"" + homeStr + "<td>Installed, Okay</td></tr>" );
      writeHtml( imgStr + "\"cross.gif\"" + homeStr + "<td>Installed, Error</td></tr>" );

      writeHtml( "</table></p>\n" );

   }  //  End of writeFooter method


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Method to write interface board status HTML table
   //
   ///////////////////////////////////////////////////////////////////////////////

   private void renderInterfaceBoard()
   {
      String[] columnHeaders = { null, "CTL-0", "CTL-1" };

      pageCode = 18;
      gridInfo = dataSource.getArrayStatus( pageCode );

      //  Generate row header strings

      String[] rowHeaders = new String[ gridInfo.slots +1 ];

      for ( int ii=0; ii<gridInfo.slots; ii++ )
         rowHeaders[ii+1] = "I-F " + ii;

      //  Write the table

      writeTable( "Interface Board", columnHeaders, rowHeaders );

   }  //  End of renderInterfaceBoard method


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Method to write Multi-Drive errors HTML table
   //
   ///////////////////////////////////////////////////////////////////////////////

   private void renderMultiDriveErrors()
   {
      // The static option must be on to get a table. With it off, a note appears only when this
      // device reports the flag.
      if ( !DfArray.multiDriveOption )
      {
         if ( ((DfArray) dataSource).hasOption( DfArray.MULTI_DRIVE_FLAG ))
            writeHtml( "<p><strong>The Multi-Drive option should be enabled for this level of firmware.</strong></p>" );
         return;
      }

      // A table needs both the global option and the device flag.
      if ( ((DfArray) dataSource).hasOption( DfArray.MULTI_DRIVE_FLAG ) == false ) return;

      //  Write out row data

      boolean isError = false;

      DataBlock reply;
      byte[] rawData = null;

      reply = dataSource.getBlock( 48 );

      if ( reply != null ) rawData = reply.getBytes();

      // Called before the multiDriveErrors test below, and with null when block 48 was not
      // returned.
      dataSource.setData( rawData );

      if ( ((DfArray) dataSource).multiDriveErrors == false )
      {
         writeHtml( "<p>There are no Multi-Drive errors on this device.</p>" );
         return;
      }

      ComponentCount cntHdu = dataSource.getArrayStatus( 7 );

      //  Generate rows

      StringBuilder logEntry = new StringBuilder();
      boolean errs = false;

      // Units run from the highest down and are labelled ii - 1. Slots are 1-based in readCell and
      // labelled jj - 1.
      for ( int ii=cntHdu.units; ii>0; ii-- )
      {
         logEntry.setLength( 0 );
         errs = false;

         //  create unit start for error

         logEntry.append( "<tr><th>" + (ii-1) + "</th>" );

         for ( int jj=1; jj<=cntHdu.slots; jj++ )
         {
            int hcode = dataSource.readCell( 7, ii, jj, rawData );

            logEntry.append( "<td class=" );

            //  Determine if error

            if ( (hcode & 0x1000) != 0 )
            {
               logEntry.append( "mdriveFail" );
               errs = true;
            }
            else logEntry.append( "mdriveOk" );

            logEntry.append( ">" + (jj-1) + "</td>" );

         } //  End of merge result loop

         logEntry.append( "</tr>\r\n" );

         // Each row is built in logEntry and written only if some slot failed. The table header is
         // written on the first failing row, so no table appears when nothing fails.
         if ( errs )
         {
            if ( isError == false )
            {
               isError = true;

               //  Starting writing out errors, so set up table

               writeHtml( "<p><table border><caption><strong>Multi-Drive Errors</strong></caption>\r\n" );
               writeHtml( "<tr><th>Unit</th>" );
               for ( int kk=0; kk<cntHdu.slots; kk++ )
                  writeHtml( "<th>" + kk + "</th>" );
               writeHtml( "</tr>\r\n" );
            }

            //  append row to table
            writeHtml( logEntry.toString() );
         }

      }  //  End of log entry loop

      if ( isError )
         writeHtml( "</table></p>\n" );
      else writeHtml( "<p>There are no Multi-Drive errors on this device!</p>" );

   }  //  End of renderMultiDriveErrors method


   /**
    * May return null (option off without the device flag, or flag absent). getHeading passes the
    * result straight to appendChild.
    */
   private XmlElement multiDriveErrorNode()
   {
      if ( !DfArray.multiDriveOption )
      {
         if ( ((DfArray) dataSource).hasOption( DfArray.MULTI_DRIVE_FLAG ))
            return buildNote( "The Multi-Drive option should be enabled for this level of firmware." );
         return null;
      }

      if ( ((DfArray) dataSource).hasOption( DfArray.MULTI_DRIVE_FLAG ) == false ) return null;

      //  Write out row data

      DataBlock reply;
      byte[] rawData = null;

      reply = dataSource.getBlock( 48 );

      if ( reply != null ) rawData = reply.getBytes();

      dataSource.setData( rawData );

      if ( ((DfArray) dataSource).multiDriveErrors == false )
         return buildNote( "There are no Multi-Drive errors on this device." );

      ComponentCount cntHdu = dataSource.getArrayStatus( 7 );
      TableBuilder table = null;

      //  Generate rows

      boolean[] cstat;
      boolean errs;

      for ( int ii=cntHdu.units; ii>0; ii-- )
      {
         errs = false;
         cstat = new boolean[ cntHdu.slots ];

         for ( int jj=1; jj<=cntHdu.slots; jj++ )
         {
            int hcode = dataSource.readCell( 7, ii, jj, rawData );

            //  Determine if error

            if ( (hcode & 0x1000) != 0 )
            {
               cstat[jj-1] = true;
               errs = true;
            }
            else cstat[jj-1] = false;

         } //  End of merge result loop

         if ( errs )
         {
            if ( table == null )
            {
               //  Starting writing out errors, so set up table

               String[] headers;
               table = new TableBuilder( "Multi-Drive Errors");
               table.setStyle( "grid" );
               headers = new String[cntHdu.slots];
               for ( int kk=0; kk<cntHdu.slots; kk++ ) headers[kk] = Integer.toString(kk);
               table.setHeaders( headers );
            }

            //  append row to table
            table.startRow( "Unit-" + (ii-1) );

            for ( int kk=0; kk<cntHdu.slots; kk++ )
               table.addCell( Integer.toString(kk), (cstat[kk]) ? 3 : 1 );

         }

      }  //  End of result loop


      if ( table != null ) return table.toBlock();
      return buildNote( "There are no Multi-Drive errors on this device." );

   }  //  End of multiDriveErrorNode method


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Method to generate the page
   //
   ///////////////////////////////////////////////////////////////////////////////

   @Override
   final void render()
   {
      //  Write basic information HTML

      super.writeDeviceDetail();

      //  Go if there is data

      if ( device.getDate2( 9 ).getTime() != 0 )
      {
         //  Write basic device information HTML for model and serial number

         dataSource.load( device );

         //  Write the device information

         writeDeviceInfoHtml();

         //  Write controller interface information

         writeControllerInterfacesHtml();

         //  Write frame unit status HTML

         renderFrameUnitStatus();

         //  Write the next tables side by side

         writeHtml( "<table><tr><td class=outTable>" );

         //  Write cache (memory module) status HTML

         writeCacheStatus();

         //  Write the host port status HTML

         if ( dataSource.getRawData()[3] != 4
              && dataSource.getRawData()[3] != 8 )
         {
            // The cell opener sits inside the test, so models 4 and 8 get no empty cell.
            writeHtml( "</td><td class=outTable>" );
            writeHostPortHtml();
         }

         writeHtml( "</td><td class=outTable>" );

         //  Write the interface board information

         renderInterfaceBoard();

         writeHtml( "</td></table></p>\n" );

         //  Write the true copy information

         writeTrueCopyHtml();

         //  Write to 5 different tables behind it

         writeHtml( "<table><tr><td class=outTable>" );

         //  Write the battery status information

         writeDeviceHtml();
         writeHtml( "</td><td class=outTable>" );

         //  Write the BK information

         writeIconLegendHtml();

         writeHtml( "</td><td class=outTable>" );

         //  write UPS information

         writeUpsHtml();

         writeHtml( "</td><td class=outTable>" );

         //  Write PS type information

         writePsType();

         // Must stay after writePsType and before the closing tags, because it may add a cell to
         // this row.
         renderModelName();

         writeHtml( "</td></table></p>\n" );

         //  Write the SA Subsystem Status

         writeSaSubsystemHtml();

         //  Write the microcode status and controller mode info

         writeHtml( "<table><tr><td class=outTable>" );

         writeMicrocodeHtml();
         writeHtml( "</td><td class=outTable>" );

         writeControllerModeHtml( 4 );

         writeHtml( "</td><td class=outTable>" );
         writeHtml( "</td></table></p>\n" );

         //  Write legend information

         writeFooter();
         
         //  write temperature information
         
         renderTemperature();

         //  Write Multi-Drive errors

         renderMultiDriveErrors();

         //  Write device history reference element

         writeRefId( refId );

      }  //  End of valid data block

      //  Update this device record via form

      if ( output != null ) writeHtml( device.getLogHtml() );

      //  Write page footer

      writeHtml( "<hr>\n" );
      writeHtml("</body></html>");

   }  //  End of renderBody method


   /////////////////////////////////////////////////////////////////
   //
   //  Method to build the page content as an XML block
   //
   /////////////////////////////////////////////////////////////////

   @Override
   protected final String getHeading()
   {
      // This name is kept when getPageCode800 returns null.
      String mType = "AMS/SMS";

      dataSource = device.getPageCode800();
      if ( dataSource != null ) mType = ((DfArray)dataSource).getModelName();

      XmlElement root = buildHeader( StringUtil.formatString( "%s %s Detail", mType, device.getFieldString( 3 )));

      //  Write reference timestamp and poll interval fields

      contentRoot = buildContentRoot( device );
      root.appendChild( contentRoot );

      //  Go if there is data

      if ( dataSource != null && device.getDate2( 9 ).getTime() != 0 )
      {
         //  Write basic device information HTML for model and serial number

         dataSource.load( device );

         //  Append the reference and device index to the timestamps node

         sidebarComponents.appendChild( buildErrorStatusTable() );
         sidebarComponents.appendChild( buildControllerInterfacesTable() );

         //  Create drives components node

         XmlElement componentsDrives = new XmlElement( "components" ).withIndent( 1 );
         XmlElement nodeSection;
         nodeSection = addSection( "Drives", componentsDrives );
         contentRoot.appendChild( nodeSection );

         //  Write the battery status table

         componentsDrives.appendChild( buildDriveStatusTable() );

         //  write table

         componentsDrives.appendChild( buildLegendTable() );

         //  Write the multi-drive errors - if there are any

         componentsDrives.appendChild( multiDriveErrorNode() );

         //  Create enclosures components node

         XmlElement componentsEnclosures = new XmlElement( "components" ).withIndent( 1 );
         nodeSection = addSection( "Enclosures", componentsEnclosures );
         contentRoot.appendChild( nodeSection );

         boolean flagExrEnc = false;

         // Here the flag means model byte 7 or 1, the same models that get the Ctl-Unit offset in
         // renderFrameUnitStatus.
         if ( dataSource.getRawData()[3] == 7
            || dataSource.getRawData()[3] == 1 )
            flagExrEnc = true;

         //  Write the unit status tables

         componentsEnclosures.appendChild( buildUnitStatusTable( 8, flagExrEnc ));
         componentsEnclosures.appendChild( buildUnitStatusTable( 4, flagExrEnc ));
         componentsEnclosures.appendChild( buildUnitStatusTable( 5, flagExrEnc ));

         //  Create ports components node

         XmlElement componentsPortsBlock = new XmlElement( "components" ).withIndent( 1 );
         nodeSection = addSection( "Ports I-F TrueCopy", componentsPortsBlock );
         contentRoot.appendChild( nodeSection );

         //  Write cache (memory module) status HTML

         componentsPortsBlock.appendChild( buildCacheStatus() );

         //  Write the host port status HTML

         if ( dataSource.getRawData()[3] != 4
              && dataSource.getRawData()[3] != 8 )
         {
            componentsPortsBlock.appendChild( buildHostPortTable() );
         }

         //  Write the interface board information

         componentsPortsBlock.appendChild( buildInterfaceBoardTable() );

         //  write the true copy pane

         componentsPortsBlock.appendChild( buildTrueCopyTable() );

         //  Create power components node

         XmlElement componentsPowerBlock = new XmlElement( "components" ).withIndent( 1 );
         nodeSection = addSection( "Power", componentsPowerBlock );
         contentRoot.appendChild( nodeSection );

         //  Write battery status section

         componentsPowerBlock.appendChild( batteryStatusNode() );

         //  write BK status section

         componentsPowerBlock.appendChild( bkStatusNode() );

         //  write UPS status section

         componentsPowerBlock.appendChild( buildUpsTable() );

         //  write PS type section

         componentsPowerBlock.appendChild( buildPsTypeTable() );

         //  Build the SA subsystem table

         XmlElement saUnit = null;

         // Builds the same table as saSubsystemNode. It leaves pageCode and gridInfo set to 17.
         switch ( dataSource.getRawData()[3] )
         {
            case 4:
            case 8:
            {
               pageCode = 17;
               gridInfo = dataSource.getArrayStatus( pageCode );

               TableBuilder table;

               table = new TableBuilder( "SA SubSystem" );
               table.setStyle( "grid" );

               //  column titles

               String[] headers = { "Unit-1 Replacement", "Unit-0 Replacement", "HDU Insertion Second Repair", "HDU Insertion First Repair" };
               table.setHeaders( headers );
               table.finishHeader();

               // Cells are added unit by unit, then slot by slot, under four headers. They line up
               // one per header only when units × slots is 4, for example 2 × 2.
               for ( int ii=1; ii<=gridInfo.units; ii++ )
                  for ( int jj=1; jj<=gridInfo.slots; jj++ )
                  {
                     int hcode = dataSource.readCell( pageCode, ii, jj );

                     //  Check if status was good or bad

                     if ( (hcode & 2) != 0 )
                        table.addCell( "fa fa-times", 13  );
                     else table.addTextCell( "" );
                  }

               saUnit = table.toBlock();
            }
         }

         if ( saUnit != null )
         {
            XmlElement componentsSaBlock = new XmlElement( "components" ).withIndent( 1 );
            nodeSection = addSection( "SA Unit", componentsSaBlock );
            contentRoot.appendChild( nodeSection );
            componentsSaBlock.appendChild( saUnit );
         }

         //  Write device microcode and controller mods

         //  create microcode component node
         XmlElement componentsMicrocodeBlock = new XmlElement( "components" ).withIndent( 1 );
         nodeSection = addSection( "Microcode", componentsMicrocodeBlock );
         contentRoot.appendChild( nodeSection );

         componentsMicrocodeBlock.appendChild( buildMicrocodeTable() );
         // Any nonzero value at byte 0x30 adds the update-failure note.
         if ( dataSource.getRawData()[0x30] != 0 )
            componentsMicrocodeBlock.appendChild( buildNote( ">Online Micro-program Update Failed." ));
         componentsMicrocodeBlock.appendChild( buildControllerModeTable( 4 ));

         //  write temperature activity history

         writeTemperatureHistory();

         //  Update this device record via form

         addDumpForm();

      }  //  End of valid data block

      //  Main body done

      return root.toString();

   }  //  End of getHeading method


   //////////////////////////////////////////////////////////////////////////
   //
   //  Method to handle page posted commands
   //
   //////////////////////////////////////////////////////////////////////////

   @Override
   protected final void handlePostCommand()
   {
      super.handlePostCommand();

      String strValue;

      //  Catch a major poll request

      if ( ( strValue = getParameter( "MajorPoll" )) == null ) return;
      if ( device != null ) device.fetched = true;

   }  //  End of handlePostCommand method


   /////////////////////////////////////////////////////////////////
   //
   //  PS type HTML table
   //
   /////////////////////////////////////////////////////////////////

   private void writePsType()
   {
      //  Start the table and write the header

      writeHtml( "<p><table border><caption><strong>PS Type</strong></caption>\r\n" );

      //  Write the data cells

      String typeStr;

      typeStr = "AC";
      // Only a value of exactly 1 at byte 293 shows DC. Every other value shows AC.
      if ( dataSource.getRawData()[293] == 1 ) typeStr = "DC";

      writeHtml( "<tr><th>Supply</th></tr>" );
      writeHtml( "<tr><td>" + typeStr + "</td></tr>" );

      //  Finish the table

      writeHtml( "</table></p>\n" );

   }  //  End of writePsType method


   /////////////////////////////////////////////////////////////////
   //
   //  SA Subsystem HTML table
   //
   /////////////////////////////////////////////////////////////////

   private void writeSaSubsystemHtml()
   {
      //  Gather and write the data

      switch ( dataSource.getRawData()[3] )
      {
         // Only model bytes 4 and 8 get this table, as in getHeading and saSubsystemNode.
         case 4:
         case 8:
            break;

         default:
            return;
      }

      //  Go get statuses

      pageCode = 17;
      gridInfo = dataSource.getArrayStatus( pageCode );

      //  Start the table and write the header

      writeHtml( "<p><table border><caption><strong>SA SubSystem</strong></caption>\r\n" );
      writeHtml( "<tr><th colSpan=2>Replacement Request</th><th colSpan=2>HDU Insertion Request</th></tr>\r\n" );
      writeHtml( "<tr><th>Unit-1</th><th>Unit-0</th><th>Second Repair</th><th>First Repair</th></tr>\r\n" );

      //  Now generate and write the data cells

      writeHtml( "<tr>" );

      // All units × slots cells go into one row under the four column headers.
      for ( int ii=1; ii<=gridInfo.units; ii++ )
         for ( int jj=1; jj<=gridInfo.slots; jj++ )
         {
            int hcode = dataSource.readCell( pageCode, ii, jj );

            //  Check if status was good or bad

            if ( (hcode & 2) != 0 ) writeHtml( "<td><img src=\"cross.gif\"></td>" );
            else writeHtml( "<td><br></td>" );
         }

      //  Finish the table

      writeHtml( "</tr></table></p>\n\r\n" );

   }  //  End of writeSaSubsystemHtml method


   private XmlElement saSubsystemNode()
   {
      //  Gather and write the data

      switch ( dataSource.getRawData()[3] )
      {
         case 4:
         case 8:
            break;

         default:
            return null;
      }

      //  Go get statuses

      pageCode = 17;
      gridInfo = dataSource.getArrayStatus( pageCode );

      TableBuilder table;

      table = new TableBuilder( "SA SubSystem" );
      table.setStyle( "grid" );

      //  column titles

      String[] headers = { "Unit-1 Replacement", "Unit-0 Replacement", "HDU Insertion Second Repair", "HDU Insertion First Repair" };
      table.setHeaders( headers );
      table.finishHeader();

      for ( int ii=1; ii<=gridInfo.units; ii++ )
         for ( int jj=1; jj<=gridInfo.slots; jj++ )
         {
            int hcode = dataSource.readCell( pageCode, ii, jj );

            //  Check if status was good or bad

            if ( (hcode & 2) != 0 )
               table.addCell( "fa fa-times", 13 );
            else table.addTextCell( "" );
         }

      return table.toBlock();

   }  //  End of saSubsystemNode method


   ///////////////////////////////////////////////////////////////////////////////
   //
   //  Method to write HTML for device temperature and relevant recent history
   //
   ///////////////////////////////////////////////////////////////////////////////
   private static SimpleDateFormat dateFormat = new SimpleDateFormat( "(E) yyyy/MM/dd" );
   private static SimpleDateFormat timeFormat2 = new SimpleDateFormat( "HH:mm" );

   private void renderTemperature()
   {
      short max, min;
      byte lastBank;

      //  Write the current device temperature
      //  Get and format the date and time values

      writeHtml( "<p><table border><caption><strong>Current Device Temperature</strong></caption>\r\n" );
      writeHtml( "<tr><th>Temperature</th><th>Device Time</th><th>Power On Count</th></tr>\r\n" );
      writeHtml( "<tr><td align=right class=" + (device.tempFlag ? "statusError" : "statusGood") + ">" + device.temperature
         + "</td><td>" + StringUtil.formatDate( device.getDate2( -13 ), StringUtil.defaultFormat )
         + "</td><td>" + device.tempRaw + "\r\n" );
      writeHtml( "</table></p>\n" );

      //  Get temperature history from the history store and quit early if it does not exist

      byte[] tempInfo = device.getConfigControl().readBlock( 4119552 );
      if ( tempInfo == null )
      {
         writeHtml( "<p>No Temperature History.</p>\n" );
         return;
      }

      //  Read the number of samples and limit to the max size of the table

      int limit = (int) StringUtil.readUnsigned( tempInfo, 4 * 4, 4 );
      if ( limit > 240 ) limit = 240;

      //  Now read temperature history into lists grouped into banks

      Vector banks = new Vector();   // all banks of Records
      Vector bank = new Vector();

      lastBank = -1;
      // These are sentinels. With no samples, max - min is -1001, so highLow4 is false.
      max = -1;
      min = 1000;

      // Records are 48 bytes apart, but each one's fields sit 48 or more bytes past index. For ii
      // 0, the temperature is byte 48 and the time is bytes 64 to 69. At the 240 cap, the last
      // record (index 11472) needs the record to be at least 11542 bytes long.
      for ( int ii = 0; ii < limit; ++ii )
      {
         //  Get the next record

         int index = ii * 48;

         //  Get and format the sample time as displayed digits in a string
         //  Then read and parse it into a standard format
         //  Default to January 1, 1970 on parsing failure

         StringBuilder timeString = new StringBuilder( 12 );
         int newIndex;

         for ( newIndex = index + 64; newIndex < index + 70; ++newIndex )
         {
            // Each of the 6 time bytes gives two digits, high nibble first, making a 12-character
            // string.
            timeString.append( (char) ('0' + ((tempInfo[newIndex] >> 4) & 0x0f)) );
            timeString.append( (char) ('0' + (tempInfo[newIndex] & 0x0f)) );
         }

         String newTime = timeString.toString();

         Date sampleTime = new Date( (long) 0 );

         try
         {
            sampleTime = StringUtil.timestampFormat.parse( newTime );
         }
         catch ( ParseException err )
         {
         }

         //  If this is the first or a bank change, create a new bank

         if ( tempInfo[index + 66] != lastBank )
         {
            lastBank = tempInfo[index + 66];

            //  Create a new bank list for this bank

            bank = new Vector( 24 );
            banks.add( bank );
         }

         //  Create temperature element and set it into the bank

         TempSample point = new TempSample();
         bank.add( point );

         //  Get remainder of information from buffered history log file

         point.temperature = (short) StringUtil.readUnsigned( tempInfo, index + 48, 1 );

         //  Track maximum and minimum temperatures

         if ( point.temperature > max ) max = point.temperature;
         if ( point.temperature < min ) min = point.temperature;

         //  Get remainder of information from buffered history log file

         point.outOfRange = (tempInfo[index + 51] != 0);

         //  Set the time into the record

         point.sampleTime = sampleTime;

      }  //  End of reading for loop

      //  Process banks of information to produce table

      //  Write the header for this table
      //  Determine if difference in HIGH and LOW is at least 4 degrees

      boolean highLow4 = (max - min >= 4);

      //  Output header for the table

      writeHtml( "<table border-style:none><caption><strong>Device Temperature History</strong></caption>\r\n" );

      //  Now scan through banks and gather and display records

      String tempStyle;

      for ( byte ii = 0; ii < banks.size(); ++ii )
      {
         //  Get the bank for this section of table

         bank = (Vector) banks.get( ii );

         //  Scan bank records in reverse order
         //  Each bank is laid out as 2 rows:
         //               first row has DATE in column 0 and the sample time in all other columns
         //               second row has the temperature of each sample

         for ( int jj = bank.size() - 1; jj >= 0; --jj )
         {
            //  Get the current temperature  record

            TempSample next = (TempSample) bank.elementAt( jj );

            if ( jj == bank.size() - 1 )
               writeHtml( "<tr><th rowspan=2>" + StringUtil.formatDate( next.sampleTime, dateFormat ) + "</th>" );

            writeHtml( "<td class=tempTime>" + StringUtil.formatDate( next.sampleTime, timeFormat2 ) + "</td>" );
         }

         writeHtml( "</tr>\r\n" );

         //  Output the degC numbers as second row in the table
         //   selecting CLASS to style them

         writeHtml( "<tr align=right>" );

         for ( int jj = bank.size() - 1; jj >= 0; --jj )
         {
            //  Get the current temperature  record

            TempSample next = (TempSample) bank.elementAt( jj );
            tempStyle = "";

            //  Now set the style

            if ( next.outOfRange )
               tempStyle = "statusError";

            else if ( highLow4 )
            {
               if ( next.temperature == max ) tempStyle = "tempHigh";
               if ( next.temperature == min ) tempStyle = "tempLow";
            }

            //  Now set it up to write temperature number in color

            if ( tempStyle.length() > 0 ) tempStyle = " class=" + tempStyle;

            writeHtml( "<td" + tempStyle + ">" + next.temperature + "</td>" );
         }

         writeHtml( "</tr>\r\n" );

      }  //  End of banks outer loop

      //  Create a table that explains the colors

      writeHtml( "</table></p>\n" );
      writeHtml( "<p><table border><caption><strong>Temperature History Legend</strong></caption>\r\n" );
      writeHtml( "<tr><th>Display</th><th>Description</th></tr>\r\n" );
      writeHtml( "<tr><td align=right class=statusError><br></td><td>Out Of Range Temperature</td></tr>" );

      if ( highLow4 )
      {
         writeHtml( "<tr><td align=right class=tempHigh>" + max + "</td><td>Highest Temperature Recorded</td></tr>" );
         writeHtml( "<tr><td align=right class=tempLow>" + min + "</td><td>Lowest Temperature Recorded</td></tr>" );
      }

      else
         writeHtml( "<tr><td><br></td><td>Temperature range too small to show Highest and Lowest</td></tr>" );

      writeHtml( "<tr><td align=right>" + (max - 1) + "</td><td>Temperatures are in degrees Celsius</td></tr>" );
      writeHtml( "<tr><td class=tempTime>12:34</td><td>Times (Hours:Minutes) are local times on array</td></tr>" );

      writeHtml( "</table></p>\n" );

      //  Now write table footer

      writeHtml( "<p>Different models have different thresholds at which the Out of Range temperature is set</p>\r\n" );
      

   }  //  End of renderTemperature method


   /////////////////////////////////////////////////////////////////
   //
   //  Method to write out polling information if required
   //
   /////////////////////////////////////////////////////////////////

   @Override
   protected final void writeTimestampsHtml()
   {
      String pollStr = "[active]";
      // The form and Start button are offered only while no major poll is active. The button posts
      // ref and MajorPoll to CGI-DF800DISPLAY, which handlePostCommand reads.
      boolean singleClick = !device.fetched;

      if ( singleClick )
      {
         //  Write form URL and reference ID

         writeHtml( "<form method=\"post\" action=\"CGI-DF800DISPLAY\">\n" );
         writeHtml( "<input type=\"hidden\" name=\"ref\" value=\"" + refId + "\">\n" );

         //  Offer the major poll button

         pollStr = "<input type=\"submit\" name=\"MajorPoll\" value=\"Start\">\n";
      }

      //  Start writing page

      writeHtml( "<p><table border><caption><strong>Timestamps</strong></caption>" );

      //  Write out the timestamps block

      writeHtml( "<tr><th>Created</th><th>Modified</th><th>Last Reported Failure</th><th>Major Poll</th></tr>" );
      writeHtml( "<tr><td>" + StringUtil.formatDate( device.getDate2( 10 ), StringUtil.defaultFormat )
         + "</td><td>" + StringUtil.formatDate( device.getDate2( 11 ), StringUtil.defaultFormat )
         + "</td><td>" + StringUtil.formatDate( device.getDate2( 12 ), StringUtil.defaultFormat )
         + "</td><td>" + pollStr + StringUtil.formatDate( device.getDate2( 21 ), StringUtil.defaultFormat )
         + "</tr>" );

      //  End table

      writeHtml( "</table></p>\n" );
      // Closes the form only when this method opened it.
      if ( singleClick ) writeHtml( "</form>\n" );

      //  Write device history reference element

      writeSupplement( device );

   }  //  End of writeTimestampsHtml method


   /////////////////////////////////////////////////////////////////
   //
   //  Method to write TRUE COPY HTML table
   //
   /////////////////////////////////////////////////////////////////

   @Override
   protected final void writeTrueCopyHtml()
   {
      // The grid is read before pageCode is set. pageCode becomes 14 just before the table call,
      // and gridInfo.slots sets the number of Remote rows.
      gridInfo = dataSource.getArrayStatus( 14 );

      //  Start the table and write the header

      String[] columnHeaders = { null, "Path 0", "Path 1" };

      //  Generate the row headers

      String[] rowHeaders = new String[ gridInfo.slots +1 ];

      for ( int ii=0; ii<gridInfo.slots; ii++ )
         rowHeaders[ii+1] = "Remote-" + ii;

      pageCode = 14;
      writeTable( "True Copy", columnHeaders, rowHeaders );

   }  //  End of writeTrueCopyHtml method


}  //  End of ArrayDetailPage class
