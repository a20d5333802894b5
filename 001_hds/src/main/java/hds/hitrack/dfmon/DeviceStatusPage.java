/*
 * Builds a disk-array device detail report in two forms. render() writes HTML tables straight to
 * the page, and getHeading() builds a block layout from HtmlBlock and TableBuilder pieces. Both
 * forms act only when date field 9 of the device record is set. They first load the data source
 * from the device, then read component counts, per-component status codes and raw bytes from it.
 * The table writers share the inherited pageCode and gridInfo fields, and each call overwrites
 * them. A posted MajorPoll parameter marks the device as fetched, and the timestamps table then
 * shows "[active]" instead of a Start button.
 */
package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

final class DeviceStatusPage extends ReportPage
{
	/**
	 * Both flags are static, so writeModelName reads the FeatureSet config only once per class
	 * load and every page shares the answer; a later config change is not seen.
	 */
	private static boolean nodfTypeChecked = false;
	private static boolean modelNameEnabled = true;

	/**
	 * Static formatters shared by all pages: dayFormat2 labels each day group and timeFormat3 each
	 * sample time in the temperature history.
	 */
	private static SimpleDateFormat dayFormat2 = new SimpleDateFormat("(E) yyyy/MM/dd");
	private static SimpleDateFormat timeFormat3 = new SimpleDateFormat("HH:mm");

	/**
	 * Each constructor passes its arguments unchanged to the matching ReportPage constructor.
	 */
	DeviceStatusPage( DeviceRecord deviceToUse, boolean eventsEnabled )
	{
		super( deviceToUse, eventsEnabled );
	}
	DeviceStatusPage( CgiRequest request )
	{
		super( request );
	}
	DeviceStatusPage( StringBuffer reportBuffer, Device deviceToUse )
	{
		super( reportBuffer, deviceToUse );
	}

	/** Writes the battery status table.
	 */
	private void writeDeviceHtml( )
	{
		// Entry 0 of both names arrays is null and labels start at index 1, the same layout every
		// names array in this page uses.
		String[] gridColNames =
		{
			null,
			"Interface",
			"Charging",
			"Voltage",
		};
		String[] gridRowNames =
		{
			null,
			"Battery #0",
			"Battery #1",
		};

		// pageCode and gridInfo are set just before writeTable, which is passed only a title and
		// names; every table method here reassigns both, so they describe only the latest table.
		pageCode = 2;
		gridInfo = dataSource.getArrayStatus(pageCode);
		writeTable("Battery Status",gridRowNames,gridColNames);
	}
	/**
	 * Block-layout twin of writeDeviceHtml: it uses the same record 2 and names, but returns the
	 * table from buildTable, with null as the fourth argument, instead of writing it.
	 */
	private XmlElement buildBatteryStatus( )
	{
		String[] gridColNames =
			{
				null,
				"Interface",
				"Charging",
				"Voltage",
			};
		String[] gridRowNames =
			{
				null,
				"Battery #0",
				"Battery #1",
			};

		pageCode = 2;
		gridInfo = dataSource.getArrayStatus(pageCode);
		return buildTable("Battery Status",gridRowNames,gridColNames,null);
	}

	/**
	 * Writes the two-row BK table from record 11, not an icon legend; the icon legend comes from
	 * writeFooter.
	 */
	private void writeIconLegendHtml( )
	{
		String[] gridColNames =
		{
			null,
			"Status",
		};
		String[] gridRowNames =
		{
			null,
			"BK 0",
			"BK 1",
		};
		pageCode = 11;
		gridInfo = dataSource.getArrayStatus(pageCode);
		writeTable("BK",gridRowNames,gridColNames);
	}
	/**
	 * Block-layout twin of writeIconLegendHtml, returning the record 11 BK table.
	 */
	private XmlElement buildBkStatus( )
	{
		String[] gridColNames =
			{
				null,
				"Status",
			};
		String[] gridRowNames =
			{
				null,
				"BK 0",
				"BK 1",
			};
		pageCode = 11;
		gridInfo = dataSource.getArrayStatus(pageCode);
		return buildTable("BK",gridRowNames,gridColNames,null);
	}

	/** Writes the device type as an HTML comment.
	 */
	private void writeDeviceType( )
	{
		write("\n\r<!-- DeviceType = ");
		// Raw byte 3 selects the label, and an unlisted value is shown as two hex digits, e.g. a
		// byte of 48 gives "Unknown (0x30)". The text sits inside an HTML comment, so it appears
		// only in the page source.
		switch (dataSource.getRawData()[0x3])
		{
			case 0:
				write("DF850MH");
				break;
			case 16:
				write("DF850S_SFF");
				break;
			case 17:
				write("DF850S_LFF");
				break;
			case 32:
				write("DF850XS_SFF");
				break;
			case 33:
				write("DF850XS_LFF");
				break;
			default:
				write("Unknown (0x"+StringUtil.toHex(dataSource.getRawData()[0x3],2)+")");
				break;
		}
		write("  -->\n\r");
	}

	/**
	 * Adds a Model Name table only when the FeatureSet config value contains "nodftype" in any
	 * letter case, since it is lower-cased first.
	 */
	private void writeModelName( )
	{
		if (!nodfTypeChecked)
		{
			nodfTypeChecked = true;
			String featureSet = ConfigManager.getStringOrDefault( "FeatureSet", "" ).toLowerCase();
			modelNameEnabled = (featureSet.indexOf("nodftype") >= 0);
		}
		if( !modelNameEnabled )
		{
			return;	// nodftype not found in FeatureSet
		}
		String type;
		// The name is the 8 raw bytes from offset 192, decoded with the platform default charset
		// and trimmed; an all-blank field gives an empty string and nothing is written.
		if( (type=new String(dataSource.getRawData(),192,8).trim()) != null &&
			type.length() > 0 )
		{
			// The leading closing td opens a new outTable cell, so this relies on being called
			// inside an open cell of an outer layout table, as render does right after
			// writePowerSupplyType.
			write("</td><td class=outTable>");
			write("<p><table border>");
			write("<tr><th>Model Name</th></tr>");
			write("<tr><td>"+type+"</td></tr>");
			write("</table></p>\n");
		}
	}

	/**
	 * Writes the Frame Unit Status grid with one row per unit, highest unit first. Each row has an
	 * icon cell per drive slot (record 7), then tick or cross cells for power (4), fan (5),
	 * enclosure (8) and, when present, side card (19).
	 */
	private void writeFrameUnitStatus( )
	{
		DataBlock diskRecord;
		// diskInfo is null when record 48 is missing, and it is handed to getDiskStatus as is.
		byte[] diskInfo = ((diskRecord=dataSource.getRecord(48)) == null?null:diskRecord.getData());
		int i4,status;

		final int hduCount = 24;
		// Maps column group index to record number: 0 power, 1 fan, 2 enclosure, 3 side card.
		int[] subRecNums = {4,5,8,19};

		ComponentCount hduStatus = dataSource.getArrayStatus(7);
		ComponentCount pwrunitStatus = dataSource.getArrayStatus(4);
		ComponentCount fanStatus = dataSource.getArrayStatus(5);
		ComponentCount encunitStatus = dataSource.getArrayStatus(8);
		ComponentCount sideEncunitStatus = dataSource.getArrayStatus(19);

		// With 60 drives, maxHdu is (60+1)/2 = 30 columns over two rows. With 30 drives it is the
		// default 24 columns, and since 30 > 24, halfFf puts drives 24 to 47 on a second row. With
		// 20 drives there are 24 columns in one row.
		final int maxHdu = (hduStatus.itemCount>48?(hduStatus.itemCount+1)/2:hduCount);
		final boolean halfFf = hduStatus.itemCount > hduCount;
		// More than two fan items widens the fan group to five columns and draws the Ctl-Unit two
		// rows high.
		final boolean hasSide = fanStatus.itemCount > 2;
		int unitCount = 0;

		int unit;

		// unitCount is the largest unit count of the drive, power, fan and enclosure records; the
		// side card record takes no part.
		if (hduStatus.unitCount > 0)
		{
			unitCount = hduStatus.unitCount;
		}
		if (pwrunitStatus.unitCount > unitCount)
		{
			unitCount = pwrunitStatus.unitCount;
		}
		if (fanStatus.unitCount > unitCount)
		{
			unitCount = fanStatus.unitCount;
		}
		if (encunitStatus.unitCount > unitCount)
		{
			unitCount = encunitStatus.unitCount;
		}
		write("<p><table border><caption><strong>Frame Unit Status</strong></caption>\r\n");

		// Cols for power, fan, enclosure, side-enclosure
		String[] names = { "Power","Fan","Enclosure" };
		String[] namesWithSideCard =  { "Power","Fan","Enclosure","Side Card" };
		String[] DISK_BOXES = { "UpA","UpB","LowA","LowB" };
		// The side card group appears only when record 19 has items; colCounts[3] = 4 matches the
		// four DISK_BOXES labels used for its header cells.
		if (sideEncunitStatus.itemCount > 0)
		{
			names = namesWithSideCard;
		}
		int[] colCounts = { 2,2,2,4 };
		if (hasSide)
		{
			colCounts[1] = 5;
		}

		// HDU status
		int totCols = names.length;
		// The corner cell spans the title row and the header rows below it: three rows when halfFf
		// adds a second drive-number row, otherwise two.
		write("<tr><td rowspan="+(halfFf?3:2)+" colspan=1></td>");
		write("<th colspan="+(maxHdu)+">HDU</th>");
		for (i4=0; i4<totCols; i4++)
		{
			write("<th colspan="+
				(colCounts[i4])+">");
			write(names[i4]+"</th>");
		}
		write("</tr>\r\n");

		write("<tr>");
		for (i4 = 0; i4<maxHdu; i4++)
		{
			write("<th>"+i4+"</th>");
		}
		// With halfFf, the group header cells span two rows so the second drive-number row fits
		// beside them.
		String headerCellTag = "<th>";
		if (halfFf)
		{
			headerCellTag = "<th rowspan=\"2\">";
		}
		String sideCardName;
		for (i4 = 0; i4<names.length; i4++)
		{
			for (int j4 = 0; j4<colCounts[i4]; j4++)
			{
				sideCardName = Integer.toString(j4);
				if (i4 == 3)
				{
					sideCardName = DISK_BOXES[j4];
				}
				write(headerCellTag+sideCardName+"</th>");
			}
		}
		write("</tr>\r\n");
		if (halfFf)
		{
			write("<tr>");
			for (i4 = 0; i4<maxHdu; i4++)
			{
				write("<th>"+(i4+maxHdu)+"</th>");
			}
			write("</tr>\r\n");
		}
		String unitName;
		int col;
		int unitOffset = 0;
		// Only raw model byte 0 gives the Ctl-Unit its own row. For example, unitCount 3 drops to
		// 2, and with offset 1 the loop runs unit 3, 2, 1. That gives effectiveUnit 2, 1, 0 and
		// the labels "Unit 1", "Unit 0", "Ctl-Unit".
		switch (dataSource.getRawData()[0x3])
		{
			case 0:
				// the Ctl-Unit gets a row of its own
				unitOffset = 1;
				unitCount--;
				break;
		}
		int hduUnitCount = maxHdu,rows = 0;
		for (unit = unitCount+unitOffset; unit>0; unit--)
		{
			// drive numbers run on through both rows of a unit
			int hduIndex = 1;
			// hduIndex is reset per unit, not per row, so with halfFf the second row goes on from
			// maxHdu + 1.
			hduUnitCount = maxHdu;
			rows = (halfFf?2:1);
			if (hasSide&&(unit==1))
			{
				rows = 2;	// Always show both rows of ctl-u
			}
			for (rowIndex = 0; rowIndex<rows; rowIndex++)
			{
				int effectiveUnit = unit-unitOffset;
				// Only the first row writes the unit label, and the label spans two rows when the
				// unit has two.
				if (rowIndex == 0)
				{
					unitName = "Ctl-Unit";
					if (effectiveUnit > 0)
					{
						unitName = "Unit "+(effectiveUnit-1);
					}
					write("<tr>"+(rows>1?"<th rowSpan=2>":"<th>")+unitName+"</th>");
				}
				// For the Ctl-Unit, drive cells are written once with rowspan 2 on the first row
				// and nothing on the second.
				boolean isCtlUnit = (hasSide&&effectiveUnit==0);
				for (int loopIdx = 0; loopIdx<hduUnitCount; loopIdx++)
				{
					// Drive status is read only for real units. The Ctl-Unit gets the fixed code
					// 545, which no case below matches, so its cells show only a line break.
					if (effectiveUnit > 0)
					{
						status = dataSource.getDiskStatus(7, effectiveUnit, hduIndex, diskInfo);
					}
					else
					{
						status = 545;
					}
					String hduIcon = "<br>";
					// Each listed status code picks one drive image, and 609 and 610 share one;
					// any other value keeps the line break, giving a blank cell.
					switch (status)
					{
						case 18:
							hduIcon = new String("<IMG SRC=\"disk_red20.gif\">");
							break;
						case 33:
							hduIcon = new String("<IMG SRC=\"disk_green_frame20.gif\">");
							break;
						case 97:
							//--------- Normal Units (green)
							hduIcon = new String("<IMG SRC=\"disk_green20.gif\">");
							break;
						case 609:
						case 610:
							hduIcon = new String("<IMG SRC=\"disk_red_frame20.gif\">");
							break;
						case 1121:
							hduIcon = new String("<IMG SRC=\"disk_yellow_frame20.gif\">");
							break;
						case 2049:
							hduIcon = "<IMG SRC=\"disk_replaced20.gif\">";
							break;
						case 2050:
							hduIcon = "<IMG SRC=\"disk_sared20.gif\">";
							break;
					}
					if (isCtlUnit)
					{
						if (rowIndex == 0)
						{
							write("<td rowspan=2>"+hduIcon+"</td>");
						}
					}
					else
					{
						write("<td>"+hduIcon+"</td>");
					}
					hduIndex++;
				}
				// The first row, and the Ctl-Unit's second row, start at group 0. Any other second
				// row starts at names.length (3 or 4), which is already past the loop bound, so it
				// writes no power, fan or enclosure cells. Those are covered by the first row's
				// rowSpan=2 cells.
				col = (rowIndex==0||rowIndex==1&&isCtlUnit?0:names.length);
				// The bound stops before group 3; side card cells come from the separate loop
				// below.
				for (; col<colCounts.length-1; col++)
				{
					// On a second row only the fan group is written; for the Ctl-Unit the power
					// and enclosure cells from the first row span both rows.
					if (rowIndex>0&&col!=1)
					{
						continue;
					}
					for (int row1 = 1, rowMax = colCounts[col]+1; row1<rowMax; row1++)
					{
						int sfp = 0;
						// Ctl-Unit with five fan columns: on the first row row1 1 to 5 reads items
						// 1 to 5, and items 4 and 5 are forced to 544 and so show blank. On the
						// second row sfp = 1 shifts the reads to items 4 to 8, and row1 4 and 5
						// are again blanked, so items 4, 5 and 6 show.
						if (col==1&&effectiveUnit==0&&rowIndex==1)
						{
							sfp = 1;
						}
						status = dataSource.getComponentStatus(subRecNums[col], unit, row1+3*sfp);
						if (col==1&&effectiveUnit==0&&row1>3)
						{
							status = 544;
						}
						// When halfFf is set, every cell spans two rows. For the Ctl-Unit, every
						// group but the fan spans two rows, because the fan gets its own cells on
						// each row.
						boolean doRowSpan = halfFf;
						if (isCtlUnit)
						{
							doRowSpan = col!=1;
						}
						if (doRowSpan)
						{
							write("<td rowSpan=2>");
						}
						else
						{
							write("<td>");
						}
						// 33 draws a tick and 34 or 546 a cross; anything else, including the
						// forced 544, leaves a blank cell. These icons match the tick and cross
						// entries in writeFooter's legend.
						switch (status)
						{
							case 33:
								write("<img src=\"tick20.gif\">");
								break;
							case 34:
							case 546:
								write("<img src=\"cross20.gif\">");
								break;
							default:
								write("<br>");
								break;
						}
						write("</td>");
					}
				}
				// The last column group comes from record 19, one cell for each DISK_BOXES entry.
				// When shown, it is written on every row and stays blank for the Ctl-Unit.
				for (col = 1; col<(names.length>3?colCounts[3]:0)+1; col++)
				{
					int sfp;
					if (effectiveUnit>0)
					{
						sfp = dataSource.getComponentStatus(subRecNums[3], effectiveUnit,
							col);
					}
					else
					{
						sfp = 545;
					}
					write("<td>");
					switch (sfp)
					{
						case 33:
							write("<img src=\"tick20.gif\">");
							break;
						case 34:
						case 546:
							write("<img src=\"cross20.gif\">");
							break;
						default:
							write("<br>");
							break;
					}
					write("</td>");
				}
				write("</tr>\r\n");
			}
		}
		write("</table></p>\n\r\n");
	}

	/**
	 * Writes the icon legend for the drive, tick and cross images used by writeFrameUnitStatus;
	 * render calls it after the layout tables.
	 */
	@Override
	protected final void writeFooter( )
	{
		String tdImg = "<tr><td><IMG SRC=";
		String tdRest = "border=0></td>";
		write("<p><table border><caption><strong>Legend</strong></caption>");
		write("<tr><th>Icon</th><th>Definition</th></tr>");
		write(tdImg+"\"disk_green20.gif\""+tdRest
			+"<td>Drive is Normal</td></tr>");
		write(tdImg+"\"disk_red20.gif\""+tdRest
			+"<td>Drive is Blocked (Error)</td></tr>");
		write(tdImg+"\"disk_green_frame20.gif\""+tdRest
			+"<td>Drive is defined in a raid group but has no LUNs or is not formatted (Standby Mode)</td></tr>");
		write(tdImg+"\"disk_red_frame20.gif\""+tdRest
			+"<td>Drive is not installed but is defined in a raid group</td></tr>");
		write(tdImg+"\"disk_yellow_frame20.gif\""+tdRest
			+"<td>Drive is not defined in a raid group</td></tr>");
		write(tdImg+"\"tick20.gif\""+tdRest
			+"<td>Installed, Okay</td></tr>");
		write(tdImg+"\"cross20.gif\""+tdRest
			+"<td>Installed, Error</td></tr>");
		write("</table></p>\n");
	}
	/**
	 * Builds the record 5 grid for the block layout, with one row per unit, highest first, and one
	 * cell per item.
	 */
	private HtmlBlock buildDriveStatusGrid(int firstPerCard, boolean hasSideCards )
	{
		ComponentCount hbaStatus;
		dataSource.getRecord(48);
		hbaStatus = dataSource.getArrayStatus(5);
		final int SLOT_PER_CARD = 2;
		int rowCount = hbaStatus.unitCount;
		int interfCardCount = hbaStatus.itemCount;
		// More than two items switches to paired column names. With 4 items, tot_port is 5 and
		// there are 11 names, and k2 = 2 fills "I:2-0" at index 5 and "I:2-1" at index 6. With 2
		// items the names are "Unit", "I:0", "I:1".
		boolean is_double_port = interfCardCount > 2;
		int tot_port = (is_double_port ? 5 : 2);
		TableBuilder table;
		table = new TableBuilder(DeviceLink.componentNames[5]+" Status");
		table.setStyleClass("grid");

		String[] gridNames;
		if( is_double_port == true )
		{
			gridNames = new String[1+2*5];
		}
		else
		{
			gridNames = new String[1+tot_port];
		}
		gridNames[0] = "Unit";
		int k2,unit;
		int row;

		for( k2=0; k2<tot_port; k2++)
		{
			if( is_double_port == true )
			{
				gridNames[k2*SLOT_PER_CARD+1] = "I:"+ Integer.toString(k2) + "-0";
				gridNames[k2*SLOT_PER_CARD+2] = "I:"+ Integer.toString(k2) + "-1";
			}
			else
			{
				gridNames[k2+1] = "I:"+ Integer.toString(k2);
			}
		}
		table.setColumnNames(gridNames);
		int unitOffset = 0;
		// getHeading passes true when raw byte 3 is 0. As in writeFrameUnitStatus, the Ctl-Unit
		// then takes the last row and the unit count drops by one.
		if( hasSideCards )
		{
			// the Ctl-Unit gets a row of its own
			unitOffset = 1;
			rowCount--;
		}

		// format status
		for( row=rowCount+unitOffset; row>0; row--)
		{
			unit = row-unitOffset;
			if( unit == 0 )
			{
				table.addRowHeader("Ctl-Unit");
			}
			else
			{
				table.addRowHeader("Unit " + (unit-1));
			}
			table.setRowLength(gridNames.length);
			for( k2 = 1; k2<=hbaStatus.itemCount; k2++)
			{
				// Status is looked up by row, which counts the Ctl-Unit row when present. 33 gives
				// a check icon, 34 and 546 a cross, and any other value an empty text cell.
				switch(dataSource.getComponentStatus(5,row,k2))
				{
					case 33:
						table.addCell("fa fa-check", 11);
						break;
					case 34:
					case 546:
						table.addCell("fa fa-times", 13);
						break;
					default:
						table.addText("");
						break;
				}
			}
		}
		return table.build();

	}
	/**
	 * Writes the record 18 Interface Board table, with one "I-F n" label per item numbered from 0
	 * and entry 0 left null.
	 */
	private void writeInterfaceBoard()
	{
		String[] gridColNames =
		{
			null,
			"CTL-0",
			"CTL-1",
		};
		pageCode = 18;
		gridInfo = dataSource.getArrayStatus(pageCode);
		String[] gridRowNames = new String[gridInfo.itemCount+1];
		int i;

		for( i=0; i<gridInfo.itemCount; i++)
		{
			gridRowNames[i+1] = "I-F "+i;
		}
		writeTable("Interface Board",gridColNames,gridRowNames);
	}
/** Writes the multi-drive errors of this device when the
  * Multi-Drive option is set.
  */
	private void writeMultiDriveErrors( )
	{
	boolean hasMd,any=false;
	int status;
		// With the global FrameDevice.multiDriveEnabled off, a device that has the option gets
		// only a notice, and a device without it gets nothing.
		if( !FrameDevice.multiDriveEnabled )
		{
			if (((FrameDevice)dataSource).hasOption(FrameDevice.multiDriveOption) )
			{
				write("<p><strong>The Multi-Drive option should be enabled for this level of firmware.</strong></p>");
			}
		}
		else
		if (((FrameDevice)dataSource).hasOption(FrameDevice.multiDriveOption) )
		{
		DataBlock diskRecord;
		byte[] diskInfo = ((diskRecord=dataSource.getRecord(48)) == null?null:diskRecord.getData());
		// Disk data from record 48 is loaded before hasMultiDriveErrors is read, and the same
		// array feeds getDiskStatus below.
		dataSource.loadDiskInfo(diskInfo);
			if( !((FrameDevice)dataSource).hasMultiDriveErrors )
			{
				write("<p>There are no Multi-Drive errors on this device.</p>");
			}
			else
			{
			ComponentCount hduUnitStatus;
			StringBuilder statusBuf = new StringBuilder();
			int unit;

				hduUnitStatus = dataSource.getArrayStatus(7);
				for( unit = hduUnitStatus.unitCount; unit > 0; unit--)
				{
					// Each unit's row is built in statusBuf and written only if one of its drives
					// has bit 0x1000 set. For example, status 0x1061 sets the bit and marks that
					// cell mdriveFail, while 0x61 does not.
					statusBuf.setLength(0);
					hasMd = false;
					statusBuf.append("<tr><th>"+(unit-1)+"</th>");
					for( int hdu = 1; hdu<=hduUnitStatus.itemCount; hdu++)
					{
						statusBuf.append("<td class=");
						status = dataSource.getDiskStatus(7,unit,hdu,diskInfo);
						if ((status&0x1000) != 0)
						{
							statusBuf.append("mdriveFail");
							hasMd = true;
						}
						else
						{
							statusBuf.append("mdriveOk");
						}
						statusBuf.append(">"+(hdu-1)+"</td>");
					}
					statusBuf.append("</tr>\r\n");
					if( hasMd == true )
					{
						// The table and its header row are written lazily at the first failing
						// unit, so no empty table appears. any then decides whether the closing
						// tag or a no-errors message follows.
						if( any == false )
						{
							any = true;
							write("<p><table border><caption><strong>Multi-Drive Errors</strong></caption>\r\n");
							write("<tr><th>Unit</th>");
							for( int hdu = 0; hdu<hduUnitStatus.itemCount; hdu++)
							{
								write("<th>"+hdu+"</th>");
							}
							write("</tr>\r\n");
						}
						write(statusBuf.toString());
					}
				}
				if( any == true )
				{
					write("</table></p>\n");
				}
				else
				{
					write("<p>There are no Multi-Drive errors on this device!</p>");
				}
			}
		}
	}
	/**
	 * Block-layout form of writeMultiDriveErrors. It returns null when the device lacks the
	 * option, whether or not the global flag is on, and a message block when there is nothing to
	 * show. Otherwise it returns a table with one row per unit that has a failing drive.
	 */
	private HtmlBlock buildMultiDriveErrors( )
	{
	boolean any;
		if( !FrameDevice.multiDriveEnabled )
		{
			if (((FrameDevice)dataSource).hasOption(FrameDevice.multiDriveOption) )
			{
				return buildMessage("The Multi-Drive option should be enabled for this level of firmware.");
			}
			return null;
		}
		else
		if (!((FrameDevice)dataSource).hasOption(FrameDevice.multiDriveOption) )
			return null;
		DataBlock diskRecord;
		byte[] diskInfo = ((diskRecord=dataSource.getRecord(48)) == null?null:diskRecord.getData());
		dataSource.loadDiskInfo(diskInfo);
		if( !((FrameDevice)dataSource).hasMultiDriveErrors )
		{
			return buildMessage("There are no Multi-Drive errors on this device.");
		}
		ComponentCount hduUnitStatus = dataSource.getArrayStatus(7);

		TableBuilder table = null;
		boolean hasMd[];
		int unit,hdu;
		for( unit = hduUnitStatus.unitCount; unit > 0; unit--)
		{
			any = false;
			// hasMd keeps each drive's bit 0x1000 result, so a unit's row is added only after all
			// its drives are checked.
			hasMd = new boolean[hduUnitStatus.itemCount];
			for( hdu = 1; hdu<=hduUnitStatus.itemCount; hdu++)
			{
				if ((dataSource.getDiskStatus(7,unit,hdu,diskInfo)&0x1000) != 0)
				{
					hasMd[hdu-1] = true;
					any = true;
				}
				else
				{
					hasMd[hdu-1] = false;
				}
			}
			if( any == true )
			{
				if( table == null )
				{
					table = new TableBuilder("Multi-Drive Errors");
					table.setStyleClass("grid");
					String[] fieldNames = new String[hduUnitStatus.itemCount];
					for( int f=0; f<hduUnitStatus.itemCount; f++)
					{
						fieldNames[f] = Integer.toString(f);
					}
					table.setColumnNames(fieldNames);
				}
				// Row headers are "Unit-" plus the zero-based unit number; the second addCell
				// argument is 3 for a failing drive and 1 otherwise.
				table.addRowHeader("Unit-"+(unit-1));
				for( hdu = 0; hdu<hduUnitStatus.itemCount; hdu++)
				{
					if (hasMd[hdu])
					{
						table.addCell(Integer.toString(hdu),3);
					}
					else
					{
						table.addCell(Integer.toString(hdu),1);
					}
				}
			}
		}
		if( table != null )
		{
			return table.build();
		}
		// Reached when hasMultiDriveErrors is set but no drive has bit 0x1000.
		return buildMessage("There are no Multi-Drive errors on this device.");
	}
	/** Write the HTML page for this DF850 device record.
	*/
	@Override
	final void render()
	{
		// Device sections are written only when date field 9 of the record is nonzero. readFrom
		// must run first because every writer below reads dataSource.
		super.writePageHeader();
		if (device.getDate2(9).getTime() != 0 )
		{
			dataSource.readFrom(device);
			writeSummaryHtml();
			writeDeviceType();
			writeFrameUnitStatus();
			// Section writers sit in cells of three outer layout tables, and each cell is opened
			// here by a td of class outTable.
			write("<table><tr><td class=outTable>");
			writePortStatusHtml();
			write("</td><td class=outTable>");
			writeControllerStatusHtml();
			write("</td><td class=outTable>");
			writeCopyStatusHtml();
			write("</td><td class=outTable>");
			writeInterfaceBoard();
			write("</td></table></p>\n");
			write("<table><tr><td class=outTable>");
			writeDeviceHtml();
			write("</td><td class=outTable>");
			writeIconLegendHtml();
			write("</td><td class=outTable>");
			writePowerStatusHtml();
			write("</td><td class=outTable>");
			writePowerSupplyType();
			writeModelName();
			write("</td></table></p>\n");
			write("<table><tr><td class=outTable>");
			writeUnitStatusHtml();
			write("</td><td class=outTable>");
			writeControllerModeHtml(4);
			write("</td><td class=outTable>");
			write("</td></table></p>\n");
			writeFooter();
			writeTemperatureHistory2();
			writeMultiDriveErrors();
			writeRef(refId);
		}
		// The device log is appended whenever output is set, even when the device sections were
		// skipped.
		if (output != null)
		{
			write(device.getLogHtml());
		}
		write("<hr>\n");
		write("</body></html>");
	}

	/**
	 * Builds the whole block-layout page and returns it as a string. The page has a header naming
	 * the family and device field 3, then, when date field 9 is set, sidebar summaries and five
	 * sections.
	 */
	@Override
	protected final String getHeading()
	{
		dataSource = device.getDataSource();
		String type;
		if (dataSource != null)
		{
			type = ((FrameDevice)dataSource).getFamilyName();
		}
		else
		{
			// Fixed family name used when the device has no data source.
			type = "HUS";
		}
		HtmlBlock root = buildHeader(StringUtil.format("%s %s Detail",type,device.getFieldString(3)));
		contentRoot = buildRoot(device);
		root.add(contentRoot);
		if (device.getDate2(9).getTime() != 0 )
		{
			dataSource.readFrom(device);
			sidebarComponents.add(buildStatusSummary());
			sidebarComponents.add(buildDeviceSummary());

			HtmlBlock categoryRoot;
			HtmlBlock sectionRoot;

			categoryRoot = new HtmlBlock("components").setLevel(1);
			sectionRoot = addSection("Drives",categoryRoot);
			contentRoot.add(sectionRoot);
			categoryRoot.add(buildDriveTable());
			categoryRoot.add(buildDriveDetails());
			categoryRoot.add(buildMultiDriveErrors());

			categoryRoot = new HtmlBlock("components").setLevel(1);
			sectionRoot = addSection("Enclosures", categoryRoot);
			contentRoot.add(sectionRoot);
			boolean hasSide = false;
			// Raw model byte 0 is the case that gives the Ctl-Unit its own row in
			// writeFrameUnitStatus, so hasSide adds that row to the enclosure tables here.
			if( dataSource.getRawData()[0x3] == 0 )
			{
				hasSide = true;
			}
			categoryRoot.add(buildUnitStatusTable(8, hasSide) );
			categoryRoot.add(buildUnitStatusTable(4, hasSide));
			categoryRoot.add(buildDriveStatusGrid(5,hasSide));
			categoryRoot.add(buildUnitStatusTable(19, hasSide));

			categoryRoot = new HtmlBlock("components").setLevel(1);
			sectionRoot = addSection("Ports I-F TrueCopy", categoryRoot);
			contentRoot.add(sectionRoot);
			categoryRoot.add(buildCacheStatus());
			categoryRoot.add(buildPortStatus());
			categoryRoot.add(buildInterfaceStatus());
			categoryRoot.add(buildTrueCopyStatus());

			categoryRoot = new HtmlBlock("components").setLevel(1);
			sectionRoot = addSection("Power", categoryRoot);
			contentRoot.add(sectionRoot);
			categoryRoot.add(buildBatteryStatus());
			categoryRoot.add(buildBkStatus());
			categoryRoot.add(buildPsTypeTable());
			categoryRoot.add(buildPowerStatus());

			categoryRoot = new HtmlBlock("components").setLevel(1);
			sectionRoot = addSection("Microcode", categoryRoot);
			contentRoot.add(sectionRoot);
			categoryRoot.add(buildMicrocodeTable());
			// A nonzero raw byte 48 adds the update-failed message to the Microcode section.
			if (dataSource.getRawData()[48] != 0)
			{
				categoryRoot.add(buildMessage(">Online Micro-program Update Failed."));
			}
			categoryRoot.add(buildControllerModeTable(4));
			// finishLayout and finishReport run only on the full path; with date field 9 unset the
			// result holds just the header and an empty content root.
			finishLayout();
			finishReport();
		}
		return root.toString();
	}

	/**
	 * After the inherited post handling, a MajorPoll parameter from the Start button in
	 * writeTimestampsHtml sets device.fetched. writeTimestampsHtml then shows "[active]", and a
	 * post without MajorPoll changes nothing.
	 */
	@Override
	protected final void handlePostCommand( )
	{
		super.handlePostCommand();
		String arg;
		// request a major poll
		if( (arg=getParameter("MajorPoll")) == null )
		{
			return;
		}
		if( device != null )
		{
			device.fetched = true;
		}
	}
	/**
	 * Raw byte 293 equal to 1 shows "DC"; any other value, including 0, shows "AC".
	 */
	private void writePowerSupplyType()
	{
		write("<p><table border><caption><strong>PS Type</strong></caption>\r\n");
		String supplyName;
		supplyName = dataSource.getRawData()[293]==1?"DC":"AC";
		write("<tr><th>Supply</th></tr>");
		write("<tr><td>"+supplyName+"</td></tr>");
		write("</table></p>\n");
	}
	/**
	 * Writes the current temperature, then a history read from config block 4119552, then a
	 * legend. If the block is missing, only a notice follows the current-temperature table.
	 */
	private void writeTemperatureHistory2()
	{
		write("<p><table border><caption><strong>Current Device Temperature</strong></caption>\r\n");
		write("<tr><th>Temperature</th><th>Device Time</th><th>Power On Count</th></tr>\r\n");
		// device.tempFlag picks the statusError or statusGood class for the current temperature.
		write("<tr><td align=right class="+(device.tempFlag?"statusError":"statusGood")+">"+device.temperature+"</td>"
			+"<td>"+StringUtil.formatDate(device.getDate2(-13),StringUtil.dateTimeFormat)+"</td>"
			+"<td>"+device.tempRaw+"\r\n");
		write("</table></p>\n");

		byte eventData[];
		if( (eventData=device.getConfigControl().readBlock(4119552)) == null )
		{
			write("<p>No Temperature History.</p>\n");
			return;
		}

		// The sample count is a 4-byte number at offset 16 of the block, capped at 240, so at most
		// 240 * 48 bytes of samples are read.
		int maxSamples =
			(int)StringUtil.readNumber(eventData,16,4);
		if( maxSamples > 240 )
		{
			maxSamples = 240;
		}
		Vector dayList = new Vector(),hourList=new Vector();
		int i,j,startByte;
		Date type;
		StringBuilder dateStr1;
		TempSample sample;
		int maxTempC,minTempC,pday=-1;
		maxTempC = -1;
		minTempC = 1000;
		for( i=0; i<maxSamples; i++)
		{
			// each sample takes 48 bytes, its time is BCD coded
			startByte = i*48;
			dateStr1 = new StringBuilder(12);
			// The six time bytes at sample offsets 64 to 69 give two digits each, high nibble
			// first. For example, a byte 0x25 appends "25", so six bytes make a 12-character
			// string for sampleDateFormat.
			for( j=startByte+64; j<startByte+70; j++)
			{
				dateStr1.append((char)(0x30+((eventData[j]>>4)&0x0f)));
				dateStr1.append((char)(0x30+((eventData[j])&0x0f)));
			}
			// If parsing fails, the sample keeps Date(0) and is still shown with that time.
			type = new Date(0);
			try
			{
				type = StringUtil.sampleDateFormat.parse(dateStr1.toString());
			}
			catch (ParseException ex1){}
			// A new day group starts whenever the sample's third time byte changes; pday starts at
			// -1, so the first sample normally opens the first group.
			if( eventData[startByte+66] != pday )
			{
				pday = eventData[startByte+66];
				hourList = new Vector(24);
				dayList.add(hourList);
			}
			sample = new TempSample();
			hourList.add(sample);
			// The temperature is the single byte at sample offset 48, and a nonzero byte at offset
			// 51 marks the sample out of range.
			sample.temperature = (short)StringUtil.readNumber(eventData,startByte+48,1);
			if( sample.temperature > maxTempC )
			{
				maxTempC = sample.temperature;
			}
			if( sample.temperature < minTempC )
			{
				minTempC = sample.temperature;
			}
			sample.outOfRange = eventData[startByte+51] != 0;
			sample.sampleTime = type;
		}
		// Highlighting needs a spread of at least 4 degrees. Max 38 and min 33 give 5, so those
		// values get tempHigh and tempLow; max 35 and min 33 give 2, so nothing is highlighted.
		boolean showHiLow = maxTempC-minTempC >= 4;
		write("<table border-style:none><caption><strong>Device Temperature History</strong></caption>\r\n");
		Vector hourVec;
		for( i=0; i<dayList.size(); i++)
		{
			hourVec = (Vector)dayList.get(i);
			// Each day group is written as two rows, times then temperatures, both walking from
			// the last stored sample to the first. The day header spans both rows and is taken
			// from the last stored sample.
			for( j=hourVec.size()-1; j>=0; j--)
			{
				sample = (TempSample)hourVec.elementAt(j);
				if( j == hourVec.size()-1 )
				{
					write("<tr><th rowspan=2>"+StringUtil.formatDate(sample.sampleTime, dayFormat2)+"</th>");
				}
				write("<td class=tempTime>"+StringUtil.formatDate(sample.sampleTime, timeFormat3)+"</td>");
			}
			write("</tr>\r\n");
			write("<tr align=right>");
			for( j=hourVec.size()-1; j>=0; j--)
			{
				sample = (TempSample)hourVec.elementAt(j);
				dateStr1 = new StringBuilder();
				// Out of range takes priority over high or low, and the class attribute is added
				// only when some class was chosen.
				if( sample.outOfRange )
				{
					dateStr1.append("statusError");
				}
				else
				if( showHiLow )
				{
					if( sample.temperature == maxTempC )
					{
						dateStr1.append("tempHigh");
					}
					if( sample.temperature == minTempC )
					{
						dateStr1.append("tempLow");
					}
				}
				if( dateStr1.length() > 0 )
				{
					dateStr1.insert(0," class=");
				}
				write("<td"+dateStr1.toString()+">"+
					(sample.temperature)+"</td>");
			}
			write("</tr>\r\n");
		}
		write("</table></p>\n");
		write("<p><table border><caption><strong>Temperature History Legend</strong></caption>\r\n");
		write("<tr><th>Display</th><th>Description</th></tr>\r\n");
		write("<tr><td align=right class=statusError><br></td><td>Out Of Range Temperature</td></tr>");
		if( showHiLow )
		{
			write("<tr><td align=right class=tempHigh>"+
				(maxTempC)+"</td><td>Highest Temperature Recorded</td></tr>");
			write("<tr><td align=right class=tempLow>"+
				(minTempC)+"</td><td>Lowest Temperature Recorded</td></tr>");
		}
		else
		{
			write("<tr><td><br></td><td>Temperature range too small to show Highest and Lowest</td></tr>");
		}
		// maxTempC - 1 serves only as a sample number for the units row.
		write("<tr><td align=right>"+(maxTempC-1)+"</td><td>Temperatures are in degrees Celsius</td></tr>");
		write("<tr><td class=tempTime>12:34</td><td>Times (Hours:Minutes) are local times on array</td></tr>");
		write("</table></p>\n");
		write("<p>Different models have different thresholds at which the Out of Range temperature is set</p>\r\n");
	}
	@Override
	protected final void writeTimestampsHtml( )
	{
		String refresh;
		boolean needRefresh;
		// needRefresh records whether the form was opened, so the form is closed only after the
		// table in that case.
		if( needRefresh = !device.fetched )
		{
			// The form posts ref and a MajorPoll button back, and handlePostCommand turns that
			// into device.fetched.
			write("<form method=\"post\" action=\"CGI-DF850DISPLAY\">\n");
			write("<input type=\"hidden\" name=\"ref\" value=\""+refId+"\">\n");
			refresh = "<input type=\"submit\" name=\"MajorPoll\" value=\"Start\">\n";
		}
		else
		{
			refresh = "[active]";
		}

		write("<p><table border><caption><strong>Timestamps</strong></caption>");
		write("<tr><th>Created</th><th>Modified</th><th>Last Reported Failure</th><th>Major Poll</th></tr>");
		// Date fields 10, 11, 12 and 21 fill the Created, Modified, Last Reported Failure and
		// Major Poll columns in that order.
		write("<tr><td>"
			+StringUtil.formatDate(device.getDate2(10),StringUtil.dateTimeFormat)+"</td>"
			+"<td>"+StringUtil.formatDate(device.getDate2(11),StringUtil.dateTimeFormat)+"</td>"
			+"<td>"
			+StringUtil.formatDate(device.getDate2(12),StringUtil.dateTimeFormat)+"</td>"
			+"<td>"+refresh
			+StringUtil.formatDate(device.getDate2(21),StringUtil.dateTimeFormat)+"</tr>");
		write("</table></p>\n");
		if( needRefresh )
		{
			write("</form>\n");
		}
		writeDevice(device);
	}
}
