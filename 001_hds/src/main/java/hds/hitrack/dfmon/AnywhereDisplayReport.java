package hds.hitrack.dfmon;

import java.util.LinkedList;
import java.util.List;

final class AnywhereDisplayReport extends FibreDisplayPage
{
	/**
	 * Starts at 0.0 until writeSystemTable or buildSystemFields parses it, so every version gate
	 * fails before one of those runs.
	 */
	private double		productVersion;
	private final static int DEFAULT_LIMIT = 90000;

	AnywhereDisplayReport(FibreDevice fibreRecord, boolean isLive)
	{
		super(fibreRecord, isLive);
	}

	AnywhereDisplayReport(CgiRequest config)
	{
		super(config, 1136);
		title = "HCP-Anywhere Display";
	}

	AnywhereDisplayReport(StringBuffer buf, FibreDevice devRec)
	{
		super(buf, devRec, 1136);
		title = "HCP-Anywhere Display";
	}

	@Override
	protected final void writeBody()
	{
		// Tables are written in index order 0, 4, 1, 2, 3 rather than numerically; the Data
		// Protection block is slotted between the Node and IPMI tables only from version 2.1.
		writeTable("Node Table", null, 0, true);
		
		// Reads productVersion set earlier by writeSystemTable; if the body runs first the value
		// is still 0.0 and this section is silently skipped.
		if (productVersion >= 2.1)
		{
			write("<p><table border><caption><strong>Data Protection</strong></caption>");
			write("<tr><th>Protected Devices Count</th><th>Inactive Protected Filesystem Count</th><th>Protected Data File Count</th><th>Protected Data File Size</th></tr>");
			write("<tr>" + cellHtml(54) + cellHtml(55) + cellHtml(56) + cellHtml(57) + "</tr>");
			write("</table></p>\n");
		}
		
		writeTable("IPMI Table", null, 4, true);
		writeTable("Local Storage Table", null, 1, true);
		writeTable("External Storage Table", null, 2, true);
		writeTable("Active Clients Table", null, 3, true);

		write("<p><table border><caption><strong>System Status</strong></caption>");
		write("<tr><th>System Error</th><th>System Error Messages</th><th>ICAP Status</th></tr>");
		write("<tr>" + cellHtml(5) + cellHtml(6) + cellHtml(17) + "</tr>");
		write("</table></p>\n");
	}
		@Override
		protected final void buildBody()
		{
			// Each section gets its own one-column block that is wrapped and appended to summary,
			// so the order of the summary.add calls fixes the on-page section order.
			HtmlBlock t = new HtmlBlock("components").setColumns(1);
			HtmlBlock div = wrapSection("Nodes", t);
			summary.add(div);
			t.add(buildTable("Node Table", 0));
			
			// Same 2.1 gate as writeBody, and likewise depends on buildSystemFields having already
			// set productVersion.
			if (productVersion >= 2.1)
			{
				t = new HtmlBlock("components").setColumns(1);
				div = wrapSection("Data Protection", t);
				summary.add(div);
				t.add(buildFields("Data Protection", new int[] {54, 55, 56, 57}));
			}
			
			t = new HtmlBlock("components").setColumns(1);
			div = wrapSection("IPMI", t);
			summary.add(div);
			t.add(buildTable("IPMI Table", 4));
			
			t = new HtmlBlock("components").setColumns(1);
			div = wrapSection("Local Storage", t);
			summary.add(div);
			t.add(buildTable("Local Storage Table", 1));
			
			t = new HtmlBlock("components").setColumns(1);
			div = wrapSection("External Storage", t);
			summary.add(div);
			t.add(buildTable("External Storage Table", 2));
			
			t = new HtmlBlock("components").setColumns(1);
			div = wrapSection("Active Clients", t);
			summary.add(div);
			t.add(buildTable("Active Clients Table", 3));
		}

	@Override
	protected final void writeSystemTable()
	{
		// Adds 0.0001 so a parsed version that lands a hair under a threshold still passes the >=
		// checks, e.g. 2.09999 becomes 2.10009 and clears >= 2.1.
		productVersion = ((JpSystemData) reportTable).parseMibVersion() + .0001;
		
		renderDeviceTimestamps(); // 4 , 7
		renderVersions(); 	     // 0 , 1 , 2 , 3 
		renderOptions(); 		 // 18 , 19 , 24
		renderFileSyncCounts(); // also writes the HDI device counts from 1.1 on

		// Providers, usage and mobilization cells only exist from 2.0, so all three sections share
		// this single gate.
		if (productVersion >= 2.0)
		{
			renderProviders();		// 32, 33
			renderFileSyncUsage();  // 34 , 35 , 36 , 37 , 38 , 39 , 40 , 41, (50 and 53 for 2.1 only)
			renderMobilization();	 // 42, 43, 44, 45
		}
		
		renderActiveDirectory(); // 20 , 21 , 22 , 23
		
		// Edge cells 58–71 are shown only from 4.0 on.
		if (productVersion >= 4.0)
			renderEdge();			
	}

		@Override
		protected final HtmlBlock buildSystemFields()
		{
			// Repeats the version parse from writeSystemTable because the HtmlBlock path never
			// calls that method.
			productVersion = ((JpSystemData) reportTable).parseMibVersion() + .0001;

			HtmlBlock t = new HtmlBlock("components").setColumns(1);
			HtmlBlock div = wrapSection("Status", t);
			
			t.add(buildFields("System Status", new int[] {5 , 6 , 17}));
			
			t.add(buildFields("Device Timestamps", new int[] {4 , 7}));
			
			t.add(buildFields("Versions", new int[] {0, 1, 2, 3}));
			
			t.add(buildFields("Options", new int[] {19, 18, 24}));
			
			// The base-10 note goes into summary directly rather than into the Status section
			// returned below.
			if ((DisplaySettings.getFlags() & DisplaySettings.BASE10_UNITS) != 0)
			summary.add(buildNote("Storage Units use base-10 (MB = 1,000,000 bytes)."));
			
			// Ids are collected in column order, not numeric order: cell 8 follows 12 to match the
			// Licensed Users column in renderFileSyncCounts. The optional groups are appended per
			// version, e.g. at 2.0 the list has 9 + 2 + 2 = 13 ids.
			List ids = new LinkedList();
			ids.add(9); ids.add(10); ids.add(11); ids.add(12); ids.add(8);
			ids.add(13); ids.add(14); ids.add(15); ids.add(16);	
			if (productVersion >= 1.1) { ids.add(25); ids.add(26); }
			if (productVersion >= 2.0) { ids.add(30); ids.add(31); }
			if (productVersion >= 2.1) { ids.add(46); ids.add(47); ids.add(48); ids.add(49); ids.add(52); ids.add(51); }
			int a[] = new int[ids.size()];
			// Unboxes the raw List's Integer entries into the int[] that buildFields takes.
			for (int i = 0; i < a.length; i++) a[i] = (Integer) ids.get(i);
			t.add(buildFields("File Sync and Share Counts", a));
			
			if (productVersion >= 1.1)
				t.add(buildFields("HDI Device Counts", new int[] {27 , 28 , 29}));	
			
			if (productVersion >= 2.0)
			{
				t.add(buildFields("Providers Accessors", new int[] {32, 33}));		// 32, 33
				t.add(fileSyncUsageSection()); // 34 , 35 , 36 , 37 , 38 , 39 , 40 , 41, (50 and 53 for 2.1 only)
				t.add(buildFields("Mobilization", new int[] {42, 43, 44, 45})); // 42, 43, 44, 45
			}
			
			t.add(buildFields("Active Directory", new int[] {20 , 21 , 22 , 23}));
			
			if (productVersion >= 4.0)
				t.add(buildFields("Edge", new int[] {58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71}));
			
			return div;
		}
	
	private void renderActiveDirectory()
	{
		write("<p><table border><caption><strong>Active Directory</strong></caption>");
		write("<tr><th>AD Credentials</th><th>AD Connectivity</th><th>AD SSL Connection</th><th>AD Computer Account Exists</th></tr>");
		write("<tr>" + cellHtml(20) + cellHtml(21) + cellHtml(22) + cellHtml(23) + "</tr>");
		write("</table></p>\n");
	}
	
		private HtmlBlock activeDirectorySection()
		{
			return buildFields("Active Directory", new int[] {20, 21, 22, 23});
		}
	
	private void addActiveClientsTable()
	{
		// Unlike the null column list used in writeBody, this passes an explicit cell order for
		// table 3 with 5 before 4 and 7 before 6.
		final int[] inputCells = new int[] {1, 2, 3, 5, 4, 7, 6};
		writeTable("Active Clients Table", inputCells, 3, true);
	}
	
	private void renderFileSyncCounts()
	{
		if ((DisplaySettings.getFlags() & DisplaySettings.BASE10_UNITS) != 0)
			write("<p>Storage Units use base-10 (MB = 1,000,000 bytes).</p>");
		
		write("<p><table border><caption><strong>File Sync and Share Counts</strong></caption>");
		// Licensed Users uses rowspan 2 so it needs no second-row header; the optional Shared
		// Folder span is 2 at 1.1 and grows to 4 at 2.0 to cover the File Count and Total File
		// Size columns added below.
		write("<tr><th colspan=\"2\">Users</th><th colspan=\"2\">Clients</th><th rowspan=\"2\">Licensed Users</th><th colspan=\"4\">Total Activity In Past Hour</th>");
		if (productVersion >= 1.1)
			write("<th colspan=\"" + (productVersion >= 2.0 ? "4" : "2") + "\">Shared Folder</th>");
		if (productVersion >= 2.1)
			write("<th colspan=\"6\">Team Folder</th>");
		// Second-row headers are appended per version so they line up with the spans above; at 2.1
		// the full row is 2+2+1+4+4+6 = 19 columns.
		write("</tr><tr><th>Registered</th><th>Active</th><th>Registered</th><th>Active</th><th>Client Writes</th><th>Client Reads</th><th>Bytes Written</th><th>Bytes Read</th>");
		if (productVersion >= 1.1)
			write("<th>Count</th><th>Membership Count</th>");
		if (productVersion >= 2.0)
			write("<th>File Count</th><th>Total File Size</th>");
		if (productVersion >= 2.1)
			write("<th>Count</th><th>Members</th><th>Capacity</th><th>Reserved</th><th>Abandoned Count</th><th>File Count</th>");
		write("</tr>");
		// The data row is left open and extended by the following writes, so cells must be
		// appended in the same order as the headers; at 2.1 it also totals 9 + 2 + 2 + 6 = 19
		// cells.
		write("<tr>" + cellHtml(9) + cellHtml(10) + cellHtml(11) + cellHtml(12) + cellHtml(8) + cellHtml(13) + cellHtml(14) + cellHtml(15) + cellHtml(16));
		if (productVersion >= 1.1)
		{
			write(cellHtml(25) + cellHtml(26));
			// Cells 30 and 31 are nested under the 1.1 check because their header columns only
			// exist inside the Shared Folder span.
			if (productVersion >= 2.0)
				write(cellHtml(30) + cellHtml(31));
		}
		if (productVersion >= 2.1)	
			write(cellHtml(46) + cellHtml(47) + cellHtml(48) + cellHtml(49) + cellHtml(52) + cellHtml(51));
		write("</tr>");
		write("</table></p>\n");
		// HDI device counts are a separate table below the counts table, present from 1.1 on.
		if (productVersion >= 1.1)
		{
			write("<p><table border>");
			write("<tr><th colspan=\"3\">HDI Device Counts</th>");
			write("</tr><tr>");
			write("<th>Inventory</th><th>In Service</th><th>Out Of Service</th></tr>");
			write("<tr>" + cellHtml(27) + cellHtml(28) + cellHtml(29) + "</tr>");
			write("</table></p>\n");	
		}
	}
	
		private HtmlBlock fileSyncCountsSection()
		{
			if ((DisplaySettings.getFlags() & DisplaySettings.BASE10_UNITS) != 0)
				summary.add(buildNote("Storage Units use base-10 (MB = 1,000,000 bytes)."));
			
			List ids = new LinkedList();
			ids.add(9); ids.add(10); ids.add(11); ids.add(12); ids.add(8);
			ids.add(13); ids.add(14); ids.add(15); ids.add(16);	
			if (productVersion >= 1.1) { ids.add(25); ids.add(26); }
			if (productVersion >= 2.0) { ids.add(30); ids.add(31); }
			if (productVersion >= 2.1) { ids.add(46); ids.add(47); ids.add(48); ids.add(49); ids.add(52); ids.add(51); }
			int a[] = new int[ids.size()];
			for (int i = 0; i < a.length; i++) a[i] = (Integer) ids.get(i);
			return buildFields("File Sync and Share Counts", a);
		}
	
	private void renderHdiDeviceCounts()
	{
		write("<p><table border>");
		write("<tr><th colspan=\"3\">HDI Device Counts</th>");
		write("</tr><tr>");
		write("<th>Inventory</th><th>In Service</th><th>Out Of Service</th></tr>");
		write("<tr>" + cellHtml(27) + cellHtml(28) + cellHtml(29) + "</tr>");
		write("</table></p>\n");	
	}
	
		private HtmlBlock hdiDeviceCountsSection()
		{
			return buildFields("HDI Device Counts", new int[] {27 , 28 , 29});		
		}
	
	private void renderDataProtection()
	{
		// Returns before writing anything below 2.1, where cells 54–57 are not shown.
		if (productVersion < 2.1)
			return;
		write("<p><table border><caption><strong>Data Protection</strong></caption>");
		write("<tr><th>Protected Devices Count</th><th>Inactive Protected Filesystem Count</th><th>Protected Data File Count</th><th>Protected Data File Size</th></tr>");
		write("<tr>" + cellHtml(54) + cellHtml(55) + cellHtml(56) + cellHtml(57) + "</tr>");
		write("</table></p>\n");
	}
	
		private HtmlBlock dataProtectionSection()
		{
			return buildFields("Data Protection", new int[] {54, 55, 56, 57});
		}
	
	private void renderDeviceTimestamps()
	{
		write("<p><table border><caption><strong>Device Timestamps</strong></caption>");
		write("<tr><th>Current Time</th><th>Metrics Time</th></tr>");
		write("<tr>" + cellHtml(4) + cellHtml(7) + "</tr>");
		write("</table></p>\n");		
	}
	
		private HtmlBlock deviceTimestampsSection()
		{
			return buildFields("Device Timestamps", new int[] {4 , 7});	
		}
	
	private void renderEdge()
	{
		int[] ids = new int[] {58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71};
		// Below 2.1 only the first 8 ids would be used, but writeSystemTable calls this only at
		// 4.0 or later, so that path shows all 14.
		int len = (productVersion >= 2.1 ? 14 : 8);
		
		write("<p><table border><caption><strong>Edge</strong></caption><tr>");
		for (int i = 0; i < len; i++)
			write("<th>" + reportTable.getCell(ids[i]).label + "</th>");
		write("</tr><tr>");
		for (int i = 0; i < len; i++)
			write(cellHtml(ids[i]));
		write("</tr></table></p>\n");	
	}
	
		private HtmlBlock edgeSection()
		{
			return buildFields("Edge", new int[] {58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71});
		}
	
	private void renderMobilization() 
	{
		write("<p><table border><caption><strong>Mobilization</strong></caption>");
		write("<tr><th>Servers</th><th>Static Shares</th><th>Dynamic Shares</th><th>Dynamic Filesystems</th></tr>");
		write("<tr>" + cellHtml(42) + cellHtml(43) + cellHtml(44) + cellHtml(45) + "</tr>");
		write("</table></p>\n");			
	}
		
	
		private HtmlBlock mobilizationSection()
		{
			return buildFields("Mobilization", new int[] {42, 43, 44, 45});	
		}
	
	private void renderOptions()
	{
		write("<p><table border><caption><strong>Options</strong></caption>");
		write("<tr><th>SSH Enabled</th><th>Ping Enabled</th><th>SyslogEnabled</th></tr>");
		write("<tr>" + cellHtml(19) + cellHtml(18) + cellHtml(24) + "</tr>");
		write("</table></p>\n");
	}
	
		private HtmlBlock optionsSection()
		{
			return buildFields("Options", new int[] {19 , 18 , 24});
		}
	
	private void renderProviders()
	{
		// Places two single-column tables, identity providers and access profiles, side by side
		// inside one outer table row.
		write("<p><table><tr><td class=outTable><tr><td>");
		write("<p><table border><tr><th>Identity Provider Count</th></tr><tr>" + cellHtml(32) + "</tr></table></p>\n");
		write("</td><td>");
		write("<p><table border><tr><th>Access Profiles</th></tr><tr>" + cellHtml(33) + "</tr></table></p>\n");
		write("</td></tr></table></p>\n");
	}
	
		private HtmlBlock providersSection()
		{
			return buildFields("Providers Accessors", new int[] {32, 33});
		}
	
	private void  renderSystemStatus()
	{
		write("<p><table border><caption><strong>System Status</strong></caption>");
		write("<tr><th>System Error</th><th>System Error Messages</th><th>ICAP Status</th></tr>");
		write("<tr>" + cellHtml(5) + cellHtml(6) + cellHtml(17) + "</tr>");		
		
		write("</table></p>\n");		
	}
	
		private HtmlBlock systemStatusSection()
		{
			return buildFields("System Status", new int[] {5, 6, 17});
		}
	
	private void renderFileSyncUsage() 
	{
		int[] ids = new int[] {34, 35, 36, 37, 38, 39, 40, 41, 50, 53};
		// Ids 50 and 53 are the last two entries and are dropped below 2.1, leaving ids 34–41;
		// this is called only from 2.0 on.
		int len = (productVersion >= 2.1 ? 10 : 8);
		
		write("<p><table border><caption><strong>File Sync and Share Usage</strong></caption><tr>");
		
		for (int i = 0; i < len; i++)
			write("<th>" + reportTable.getCell(ids[i]).label + "</th>");
		write("</tr><tr>");
		
		for (int i = 0; i < len; i++)
			write(cellHtml(ids[i]));

		write("</tr></table></p>\n");
	}
	
		private HtmlBlock fileSyncUsageSection()
		{
			// Copies the first 8 or 10 ids, the same cut as renderFileSyncUsage, so both paths
			// show identical columns.
			int a[] = new int[productVersion >= 2.1 ? 10 : 8];
			int ids[] = new int[] {34, 35, 36, 37, 38, 39, 40, 41, 50, 53};
			for (int i = 0; i < a.length; i++) a[i] = ids[i];
			return buildFields("File Sync and Share Usage", a);
		}
		
	private void renderVersions()
	{
		write("<p><table border><caption><strong>Versions</strong></caption>");
		write("<tr><th>AW Version</th><th>AW MIB Version</th><th>AW Hotfix Version</th><th>Serial Number</th></tr>");
		write("<tr>" + cellHtml(0) + cellHtml(1) + cellHtml(2) + cellHtml(3) + "</tr>");
		write("</table></p>\n");
	}
	
		private HtmlBlock versionsSection()
		{
			return buildFields("Versions", new int[] {0 , 1 , 2 , 3});
		}
	
	/**
	 * Looks the cell up by id, escapes its value, and returns a single td; a null or empty value
	 * yields a cell holding only a line break instead of text.
	 */
	private String cellHtml( int tableCell )
	{
		DataCell dc = reportTable.getCell(tableCell);
		if (dc.value != null && dc.value.length() > 0)
			return "<td>" + escapeHtml(dc.value) + "</td>";
		else
			return "<td><br></td>";
	}
	
	private static String escapeHtml(String s)
	{
		// The extra 16 characters leave room for a few entity expansions before the builder has to
		// grow. Each of the five markup characters becomes an entity, e.g. a<b&c becomes
		// a&lt;b&amp;c, so cell values show literally rather than as markup.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
