/*
 * Produces the Backup page of the CGI interface as HTML, plus XML and plain-text forms. render
 * first applies a SetUrl command, which changes the Primary URL in AppContext.instance, starts the
 * AppContext thread when idle and saves the PrimaryUrl config entry, then prints the header and
 * body so the page reflects the change. A Primary lists the BackupMonitor entries of
 * PrimaryPage.backups with a styled status cell; any other instance shows the Primary URL,
 * editable when a request is present, and a section chosen by its backup state. buildBackupConfig
 * and printTextStatus read the same shared list and state without a request.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.ListIterator;

/**
 * Generate a Backup configuration page for the Remote Ops Monitor Agent CGI.
 */
final class BackupPage extends CgiPage
{
   /**
    * Name of the form field holding the submitted Primary URL; it must equal the input name
    * CFG_PRIMARY written by the forms below, or the submitted value is not found under this name.
    */
   private final static String PRIMARY_PARAM = "CFG_PRIMARY";

   /**
    * Initialize the page.
    * @param req request context for cgi processing.
    */
   BackupPage(CgiRequest req)
   {
      super(req);
   }

   /**
    * Initialize the page.
    * @param sb string generator
    */
   BackupPage(StringBuffer sb)
   {
      super(sb);
   }

   /**
    * Write the backup state part of the backup config page.
    */
   private void printBackupState()
   {
      // The three dates are read up front: now is the time backup began, lastPollDate the takeover
      // time and lastPushDate the recovery time; each case uses only the ones it prints.
      Date now = AppContext.instance.getBackupSince();
      Date lastPollDate = AppContext.instance.getTakeoverDate();
      Date lastPushDate = AppContext.instance.getRecoveredDate();
      AppMode state = AppContext.instance.getBackupState();
      String primaryUrl;

      // Chooses one heading and message per AppMode; RECOVERED prints the backup-since, takeover
      // and recovery times, TAKENOVER only the takeover time, BACKUP only the backup-since time.
      switch (state)
      {
         case IDLE:
            print("<h3>No Backup Activity</h3>");

            String falure;

            // A null failure reason selects the plain idle message; a non-null one is escaped
            // because it is free text inserted into the HTML.
            if ((falure = AppContext.instance.getFailureReason()) == null)
            {
               print("<p>This Monitor is not configured as a Backup, and has no Backups polling it.</p>");
            }
            else
            {
               print("<p>This monitor cannot be a Backup to the Primary configured above because: <br>" + escapeHtml(falure) + "</p>");
            }
            break;

         case BACKUP:
            // The stored PrimaryUrl config entry, not the in-memory URL, decides the message; the
            // empty default makes a missing entry count as removed, so the restarting-as-Primary
            // text is shown.
            primaryUrl = ConfigManager.getString("PrimaryUrl", "");
            if (primaryUrl.length() > 0)
            {
               print("<h3>Backup Waiting On Primary</h3>\r\n" +
                  "<p>This Monitor is currently running as a Backup to the Primary configured above since " +
                  StringUtil.formatDate(now, StringUtil.DATE_TIME_FORMAT) + ".</p>");
            }
            else
            {
               // Stopping as a Backup Waiting to restart as a Primary.
               print("<h3>Waiting to Restart as Primary</h3>\r\n" +
                  "<p>This Monitor is restarting as a Primary after the Backup configuration has been removed.</p>");
            }
            break;

         case TAKENOVER:
            print("<h3>Primary Dead</h3>\r\n");
            print("<p>This monitor is not receiving any response from the configured primary.");
            print("<br>It has taken over and will poll the devices configured for this monitor ");
            print("and will report any faults through its transports.</p>\r\n");
            print("<p>The take-over occured at ");

            // Print out the date/time.
            print(StringUtil.formatDate(lastPollDate, StringUtil.DATE_TIME_FORMAT));
            print(".</p>\r\n");
            break;

         case RECOVERED:
            // Primary is up but this backup did takeover at some point
            print("<h3>Primary Recovered</h3>");
            print("<p>This Monitor is running as a Backup to the Primary to the Primary configured above since " +
               StringUtil.formatDate(now, StringUtil.DATE_TIME_FORMAT));
            print("<p>This Backup did Takeover from the Primary at " +
               StringUtil.formatDate(lastPollDate, StringUtil.DATE_TIME_FORMAT) +
               ", but the Primary recovered at " +
               StringUtil.formatDate(lastPushDate, StringUtil.DATE_TIME_FORMAT) +
               ".</p>");
            break;

         default:
            // Any other AppMode value is printed in its string form so an unexpected state still
            // shows on the page.
            print("<p>Unknown State! " + state);
            break;
      }
      print("\r\n");
   }

   /**
    * Name of this cgi page implementation.
    * @return the name of this cgi page implementation.
    */
   @Override
   protected final String getPageName()
   {
      // Name reported for this page implementation; printHeader writes the same word into the
      // title directly.
      return("Backup");
   }

   /**
    * Build the BACKUP XML document.
    * @return the XML document as a string.
    */
   static String buildBackupConfig()
   {
      // Builds a ConfigBackup element holding the URL from the static AppContext.getPrimaryUrl and
      // a Backups element wrapping the table XML; with an empty list the columns are set but no
      // rows are added.
      XmlElement root = new XmlElement("ConfigBackup");
      root.addText("PrimaryPoller", AppContext.getPrimaryUrl());

      ListIterator listIter;
      BackupMonitor backup;
      TableBuilder backups;

      // The iterator starts at index 0 and walks the shared list in order, so rows follow list
      // order.
      listIter = PrimaryPage.backups.listIterator(0);
      XmlElement backupList = new XmlElement("Backups").setLevel(1);

      backups = new TableBuilder("Backups");
      backups.setColumns(new String[] {"Backup", "Period", "Previous Call",
         "Started", "Update Time", "Status"});

      while (listIter.hasNext())
      {
         // Each row must get exactly six cells in column order: the Period column is filled from
         // statusCode through addNumber, the three date columns from lastBackupSent, startDate and
         // lastPollTime. With two backups the table holds two rows of six cells.
         backups.startRow();
         // The raw ListIterator yields Object, so this cast throws ClassCastException if the list
         // holds anything other than a BackupMonitor.
         backup = (BackupMonitor)listIter.next();
         backups.addCell(backup.name);
         backups.addNumber(backup.statusCode);
         backups.addCell(StringUtil.formatDate(backup.lastBackupSent, StringUtil.SHORT_DATE_FORMAT));
         backups.addCell(StringUtil.formatDate(backup.startDate, StringUtil.SHORT_DATE_FORMAT));
         backups.addCell(StringUtil.formatDate(backup.lastPollTime, StringUtil.SHORT_DATE_FORMAT));
         backups.addCell(backup.status.toString());
      }

      backupList.addElement(backups.toXml());
      root.addElement(backupList);
      return(root.toString());
   }

   /**
    * Print the page title, banner, tabs & <body> tag.
    */
   private void printHeader()
   {
      // The 200 status is set only when a request exists; without one just the markup is written.
      if (request != null)
      {
         request.setStatus(200);
      }
      print("\r\n");

      print("\n<html><head>\n<title>Hitachi Remote Ops Monitor Agent:");
      print("Backup");

      // The closing title tag, stylesheet link and body tag are written only when a request
      // exists.
      if (request != null)
      {
         print("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
      }

      // Table for title, banner and tab images.
      if (pageTabs != null)
      {
         // Called only with pageTabs set, since printBannerAndTabs iterates the array directly.
         printBannerAndTabs();
      }
   }

   /** Tab labels shown under the banner; none unless a caller sets them. */
   private String[] pageTabs;

   /**
    * Writes one table row: the logo cell, then one escaped cell per tab label in array order.
    */
   private void printBannerAndTabs()
   {
      print("<table><tr><td><img src=\"hdslogo.gif\" height=41 width=78></td>");
      for (String tab : pageTabs)
         print("<td class=outTable>" + escapeHtml(tab) + "</td>");
      print("</tr></table>\n");
   }

   /**
    * Process a Remote Ops Monitor Agent request.
    */
   @Override
   public final void render()
   {
      String cmd;

      // Commands are processed only when a request exists; otherwise render goes straight to
      // printing.
      if (request != null)
      {
         cmd = getParam("CMD");
         // The command value is compared ignoring case, so setUrl and SetUrl both match.
         if ("SetUrl".equalsIgnoreCase(cmd))
         {
            String primaryUrl = getParam(PRIMARY_PARAM).trim();

            if (!primaryUrl.equalsIgnoreCase(AppContext.instance.getPrimaryUrl()))
            {
               // Change in state requested.
               if (primaryUrl.equalsIgnoreCase("<blank>"))
               {
                  // A <blank> url clears the primary.
                  primaryUrl = "";
               }
               // The in-memory URL changes before the config write, so if saving throws
               // ConfigException the running state keeps the new URL while the stored entry may
               // not.
               AppContext.instance.setPrimaryUrl(primaryUrl);

               // Reactivate when idle.
               if (AppContext.instance.getBackupState() == AppMode.IDLE)
               {
                  // Only an IDLE instance has its thread started here; in any other state this
                  // page starts no thread.
                  AppContext.instance.startThread();
               }

               // Store the new value in the configuration.
               try
               {
                  ConfigValue configValue = ConfigManager.getEntry("PrimaryUrl");
                  // An empty URL clears the entry instead of storing an empty string; either way
                  // save writes the change.
                  if (primaryUrl.length() <= 0)
                  {
                     configValue.clear();
                  }
                  else
                  {
                     configValue.set(primaryUrl);
                  }

                  // PrimaryUrl value updated, save it.
                  ConfigManager.save();
               }
               catch (ConfigException ce)
               {
                  // Config errors are only logged with code 90600; the page still renders using
                  // the already changed state.
                  Logger.log(90600, "(CGI-Backup) Config Error: " + ce);
               }
            }
         }
      }

      // Printing starts after the command is handled so the page shows the new URL and state.
      printHeader();

      // A Primary shows the Backups polling it; any other instance shows the Primary URL and its
      // backup state.
      if (AppContext.instance.isPrimary())
      {
         // This instance is a Primary
         if (PrimaryPage.backups.size() <= 0)
         {
            print("<p>There are no Remote Ops Monitor Agents backing up this Monitor.</p>");
         }
         else
         {
            // One entry gets the singular sentence, two or more the plural one.
            if (PrimaryPage.backups.size() == 1)
            {
               print("The following Remote Ops Monitor Agent is Backup to this Monitor:");
            }
            else
            {
               print("The following Remote Ops Monitor Agents are backing up this Monitor:");
            }

            // The header order here must match the six cells printed for each row below.
            print("<p><table><tr> <th>Backup</th> <th>Period</th> <th>Previous Call</th> " +
               "<th>Started</th> <th>Update Time</th> <th>Status</th></tr>\r\n");

            ListIterator listIter;
            BackupMonitor backup;

            listIter = PrimaryPage.backups.listIterator(0);

            while (listIter.hasNext())
            {
               backup = (BackupMonitor)listIter.next();
               // Only the name is escaped; statusCode and the formatted dates are inserted as
               // produced.
               print("<tr> <td>" + 
                  escapeHtml(backup.name) + "</td> <td>" + 
                  backup.statusCode + "</td> <td>" + 
                  StringUtil.formatDate(backup.lastBackupSent, StringUtil.SHORT_DATE_FORMAT) + "</td> <td>" + 
                  StringUtil.formatDate(backup.startDate, StringUtil.SHORT_DATE_FORMAT) + "</td> <td>" + 
                  StringUtil.formatDate(backup.lastPollTime, StringUtil.SHORT_DATE_FORMAT) + "</td>");

               String st = backup.status.toString();

               // Status levels 1, 2 and 3 select the statusGood, statusWarn and statusError
               // classes; any other level gets an unstyled cell, so level 2 yields the warning
               // style.
               switch (backup.status.getLevel())
               {
                  case 1:
                     print("<td class=statusGood>");
                      break;
                 
                  case 2:
                     print("<td class=statusWarn>");
                      break;
                 
                  case 3:
                     print("<td class=statusError>");
                      break;
              
                  default:
                     print("<td>");
                      break;
               }

               print(st + "</tr>\r\n");
            }

            print("</table></p>\r\n");
         }
      }
      else
      {
         // With a request the URL is shown in an editable form that posts back to /CGI-BACKUP;
         // without one it is printed as plain text.
         if (request != null)
         {
            print("<form method=post action=\"/CGI-BACKUP\">\r\n");
            // The hidden field carries the command value that render compares with SetUrl before
            // printing.
            print("<input type=\"hidden\" name=\"cmd\" value=\"setUrl\">");

            print("<h3>Define As Backup</h3>\r\n");

            print("<p>This page allows a <B>Primary</B> Hitachi Remote Ops Monitor Agent to be defined.\r\n");
            print("<br>By defining a Primary monitor here, this instance of Remote Ops Monitor Agent will be a Backup to the defined primary.</p>\r\n");

            print("<p>The backup (this Remote Ops Monitor Agent) will not perform any polling or error reporting while " +
               "the primary monitor responds to requests from this monitor.");
            print("<br>" + "This backup will start polling if the primary is not responsive " +
               "and will report any problems on its monitored devices.  This backup unit will stop polling when the" +
               " primary becomes responsive again.</p>\r\n");

            print("<p>The Primary monitor is defined with the same URL that would be used to access it from a browser. " +
               "<br>e.g. <i>http://10.11.12.13:6696/</i></p>\r\n");

            // Escaped because the URL goes inside a double-quoted value attribute, where
            // escapeHtml turns quotes into &quot;.
            String primaryUrl = escapeHtml(AppContext.instance.getPrimaryUrl());

            // The text input is named CFG_PRIMARY, the name render reads through PRIMARY_PARAM;
            // maxlength 60 limits what a browser lets the user type. If getPrimaryUrl returns
            // null, escapeHtml returns null and string concatenation prints the text null.
            print("<p><table><tr> <th>Name</th> <th>Value</th> </tr><tr> <td>Primary Monitor's URL</td><td>" +
               "<input type=\"text\" name=\"CFG_PRIMARY\" value=\"" + primaryUrl +
               "\" size=\"40\" maxlength=\"60\"></input></td></tr></table></p>\r\n");

            print("<p><INPUT TYPE=\"SUBMIT\" NAME=\"SUBMIT\" VALUE=\"Submit\"></INPUT> " +
               "<INPUT TYPE=\"RESET\" NAME=\"RESET\" VALUE=\"Reset\"></INPUT>\r\n");
            print("</p></form>\r\n");
         }
         else
         {
            print("<h3>Define As Backup</h3>\r\n");

            String primaryUrl = escapeHtml(AppContext.instance.getPrimaryUrl());

            print("<p><table><tr> <th>Name</th> <th>Value</th> </tr><tr> <td>Primary Monitor's URL</td><td>" +
               primaryUrl + "</td></tr></table></p>\r\n");
         }

         // Same state section as printBackupState, printed after the URL for non-Primary
         // instances.
         Date now = AppContext.instance.getBackupSince();
         Date lastPollDate = AppContext.instance.getTakeoverDate();
         Date lastPushDate = AppContext.instance.getRecoveredDate();
         AppMode state = AppContext.instance.getBackupState();
         String primaryUrl;

         switch (state)
         {
            case IDLE:
               print("<h3>No Backup Activity</h3>");

               String falure;

               if ((falure = AppContext.instance.getFailureReason()) == null)
               {
                  print("<p>This Monitor is not configured as a Backup, and has no Backups polling it.</p>");
               }
               else
               {
                  print("<p>This monitor cannot be a Backup to the Primary configured above because: <br>" + escapeHtml(falure) + "</p>");
               }
               break;

            case BACKUP:
               primaryUrl = ConfigManager.getString("PrimaryUrl", "");
               if (primaryUrl.length() > 0)
               {
                  print("<h3>Backup Waiting On Primary</h3>\r\n" +
                     "<p>This Monitor is currently running as a Backup to the Primary configured above since " +
                     StringUtil.formatDate(now, StringUtil.DATE_TIME_FORMAT) + ".</p>");
               }
               else
               {
                  // Stopping as a Backup Waiting to restart as a Primary.
                  print("<h3>Waiting to Restart as Primary</h3>\r\n" +
                     "<p>This Monitor is restarting as a Primary after the Backup configuration has been removed.</p>");
               }
               break;

            case TAKENOVER:
               print("<h3>Primary Dead</h3>\r\n");
               print("<p>This monitor is not receiving any response from the configured primary.");
               print("<br>It has taken over and will poll the devices configured for this monitor ");
               print("and will report any faults through its transports.</p>\r\n");
               print("<p>The take-over occured at ");

               // Print out the date/time.
               print(StringUtil.formatDate(lastPollDate, StringUtil.DATE_TIME_FORMAT));
               print(".</p>\r\n");
               break;

            case RECOVERED:
               // Primary is up but this backup did takeover at some point
               print("<h3>Primary Recovered</h3>");
               print("<p>This Monitor is running as a Backup to the Primary to the Primary configured above since " +
                  StringUtil.formatDate(now, StringUtil.DATE_TIME_FORMAT));
               print("<p>This Backup did Takeover from the Primary at " +
                  StringUtil.formatDate(lastPollDate, StringUtil.DATE_TIME_FORMAT) +
                  ", but the Primary recovered at " +
                  StringUtil.formatDate(lastPushDate, StringUtil.DATE_TIME_FORMAT) +
                  ".</p>");
               break;

            default:
               print("<p>Unknown State! " + state);
               break;
         }
         print("\r\n");
      }
   }

   /**
    * Print the form to define the Primary monitor.
    */
   private void printPrimaryForm()
   {
      // Writes the same form render prints for a non-Primary instance with a request: hidden
      // command field, explanatory text, the CFG_PRIMARY input prefilled with the escaped current
      // URL, and Submit and Reset buttons.
      print("<form method=post action=\"/CGI-BACKUP\">\r\n");
      print("<input type=\"hidden\" name=\"cmd\" value=\"setUrl\">");

      print("<h3>Define As Backup</h3>\r\n");

      print("<p>This page allows a <B>Primary</B> Hitachi Remote Ops Monitor Agent to be defined.\r\n");
      print("<br>By defining a Primary monitor here, this instance of Remote Ops Monitor Agent will be a Backup to the defined primary.</p>\r\n");

      print("<p>The backup (this Remote Ops Monitor Agent) will not perform any polling or error reporting while " +
         "the primary monitor responds to requests from this monitor.");
      print("<br>" + "This backup will start polling if the primary is not responsive " +
         "and will report any problems on its monitored devices.  This backup unit will stop polling when the" +
         " primary becomes responsive again.</p>\r\n");

      print("<p>The Primary monitor is defined with the same URL that would be used to access it from a browser. " +
         "<br>e.g. <i>http://10.11.12.13:6696/</i></p>\r\n");

      String primaryUrl = escapeHtml(AppContext.instance.getPrimaryUrl());

      print("<p><table><tr> <th>Name</th> <th>Value</th> </tr><tr> <td>Primary Monitor's URL</td><td>" +
         "<input type=\"text\" name=\"CFG_PRIMARY\" value=\"" + primaryUrl +
         "\" size=\"40\" maxlength=\"60\"></input></td></tr></table></p>\r\n");

      print("<p><INPUT TYPE=\"SUBMIT\" NAME=\"SUBMIT\" VALUE=\"Submit\"></INPUT> " +
         "<INPUT TYPE=\"RESET\" NAME=\"RESET\" VALUE=\"Reset\"></INPUT>\r\n");
      print("</p></form>\r\n");
   }

   /**
    * Print the table of Remote Ops Monitor Agents backing up this Primary.
    */
   private void printBackupTable()
   {
      // Returns right after the empty message so no table header is written for an empty list.
      if (PrimaryPage.backups.size() <= 0)
      {
         print("<p>There are no Remote Ops Monitor Agents backing up this Monitor.</p>");
         return;
      }

      if (PrimaryPage.backups.size() == 1)
      {
         print("The following Remote Ops Monitor Agent is Backup to this Monitor:");
      }
      else
      {
         print("The following Remote Ops Monitor Agents are backing up this Monitor:");
      }

      print("<p><table><tr> <th>Backup</th> <th>Period</th> <th>Previous Call</th> " +
         "<th>Started</th> <th>Update Time</th> <th>Status</th></tr>\r\n");

      ListIterator listIter;
      BackupMonitor backup;

      listIter = PrimaryPage.backups.listIterator(0);

      while (listIter.hasNext())
      {
         backup = (BackupMonitor)listIter.next();
         print("<tr> <td>" + 
            escapeHtml(backup.name) + "</td> <td>" + 
            backup.statusCode + "</td> <td>" + 
            StringUtil.formatDate(backup.lastBackupSent, StringUtil.SHORT_DATE_FORMAT) + "</td> <td>" + 
            StringUtil.formatDate(backup.startDate, StringUtil.SHORT_DATE_FORMAT) + "</td> <td>" + 
            StringUtil.formatDate(backup.lastPollTime, StringUtil.SHORT_DATE_FORMAT) + "</td>");

         String st = backup.status.toString();

         // Same level-to-style mapping as render: 1 good, 2 warning, 3 error, anything else
         // unstyled.
         switch (backup.status.getLevel())
         {
            case 1:
               print("<td class=statusGood>");
               break;

            case 2:
               print("<td class=statusWarn>");
               break;

            case 3:
               print("<td class=statusError>");
               break;

            default:
               print("<td>");
               break;
         }

         print(st + "</tr>\r\n");
      }

      print("</table></p>\r\n");
   }

   /**
    * Print the configured Primary monitor's URL without a form.
    */
   private void printPrimaryUrl()
   {
      // Read-only variant without a form: the escaped URL is placed in a plain table cell.
      print("<h3>Define As Backup</h3>\r\n");

      String primaryUrl = escapeHtml(AppContext.instance.getPrimaryUrl());

      print("<p><table><tr> <th>Name</th> <th>Value</th> </tr><tr> <td>Primary Monitor's URL</td><td>" +
         primaryUrl + "</td></tr></table></p>\r\n");
   }

   /**
    * Write a plain text summary of the backup configuration.
    */
   final void printTextStatus()
   {
      ListIterator listIter;
      Date now;
      Date lastPollDate;
      Date lastPushDate;
      String primaryUrl;
      AppMode state;
      BackupMonitor backup;
      // The dash runs are 21, 6, 14, 14, 14 and 9 characters, matching the header cells and the
      // row format widths of 20, 4 and 13 plus their surrounding spaces.
      String separator = "---------------------+------+--------------+" +
         "--------------+--------------+---------\r\n";

      print("\r\n\r\n");
      print("   Backup Configuration\r\n");

      // A Primary prints the backup table as fixed-width text; otherwise one set of state lines is
      // printed, like the HTML section but with the failure reason unescaped.
      if (AppContext.instance.isPrimary())
      {
         // This instance is a Primary
         print("This is a PRIMARY Instance.\r\n");

         if (PrimaryPage.backups.size() <= 0)
         {
            print("There are no Remote Ops Monitor Agents backing up this Monitor.\r\n");
         }
         else
         {
            if (PrimaryPage.backups.size() == 1)
            {
               print("The following Remote Ops Monitor Agent is Backup to this Monitor:\r\n");
            }
            else
            {
               print("The following Remote Ops Monitor Agents are backing up this Monitor:\r\n");
            }

            print(separator);

            print(" Backup              |Period| PreviousCall |" + 
               "Started       | Update Time  | Status\r\n");

            print(separator);

            listIter = PrimaryPage.backups.listIterator(0);

            while (listIter.hasNext())
            {
               backup = (BackupMonitor)listIter.next();
               // The printed name drops its first seven characters and its last one: a
               // 20-character name shows characters 7 through 18. A name shorter than eight
               // characters makes substring throw StringIndexOutOfBoundsException.
               print(StringUtil.format("%20s | %4d |%13s |%13s |%13s | %s\r\n",
                  backup.name.substring(7, backup.name.length() - 1),
                  backup.statusCode,
                  StringUtil.formatDate(backup.lastBackupSent, StringUtil.SHORT_DATE_FORMAT),
                  StringUtil.formatDate(backup.startDate, StringUtil.SHORT_DATE_FORMAT),
                  StringUtil.formatDate(backup.lastPollTime, StringUtil.SHORT_DATE_FORMAT),
                  backup.status.toString()));
            }
            // The closing separator is printed only when at least one backup exists.
            print(separator);
         }
      }
      else
      {
         now = AppContext.instance.getBackupSince();
         lastPollDate = AppContext.instance.getTakeoverDate();
         lastPushDate = AppContext.instance.getRecoveredDate();
         state = AppContext.instance.getBackupState();

         // The URL printed in the BACKUP, TAKENOVER and RECOVERED lines comes from the stored
         // config entry; its empty default in BACKUP selects the restarting-as-Primary line.
         primaryUrl = ConfigManager.getString("PrimaryUrl", "");

         switch (state)
         {
            case IDLE:
               String failure;
               if ((failure = AppContext.instance.getFailureReason()) == null)
               {
                  print("This instance has no defined backup\r\n");
               }
               else
               {
                  print("This BACKup instance has FAILED: " + failure + "\r\n");
               }
               break;

            case BACKUP:
               if (primaryUrl.length() > 0)
               {
                  print("This instance is BACKUP to " + primaryUrl + " since " + StringUtil.formatDate(now, StringUtil.DATE_TIME_FORMAT) + "\r\n");
               }
               else
               {
                  // Stopping as a Backup Waiting to restart as a Primary.
                  print("This Instance is restarting as a PRIMARY after the Backup configuration has been removed.\r\n");
               }
               break;

            case TAKENOVER:
               print("This BACKUP instance has taken over from the PRIMARY at: " + primaryUrl + "\r\n");
               print("It will poll the devices configured for this monitor ");
               print("and will report any faults through its transports.\r\n");

               // Print out the date/time.
               print("The take-over occured at " + StringUtil.formatDate(lastPollDate, StringUtil.DATE_TIME_FORMAT) + ".\r\n");
               break;

            case RECOVERED:
               // Primary is up but this backup did takeover at some point
               print("This instance is BACKUP to " + primaryUrl + " since " + StringUtil.formatDate(now, StringUtil.DATE_TIME_FORMAT) + "\r\n");
               print("This Backup did Takeover from the Primary at " +
                  StringUtil.formatDate(lastPollDate, StringUtil.DATE_TIME_FORMAT) +
                  ", but the Primary recovered at " +
                  StringUtil.formatDate(lastPushDate, StringUtil.DATE_TIME_FORMAT) +
                  "\r\n");
               break;

            default:
               print("Unknown State! " + state);
               break;
         }
         print("\r\n");
      }
   }

   /**
    * Handle a request to change the Primary monitor's URL.
    */
   private void handleSetUrl()
   {
      // Same update as the command block in render: case-insensitive SetUrl command, change test
      // ignoring case, <blank> mapped to empty, thread start when IDLE, then the config entry
      // cleared or set and saved.
      if ("SetUrl".equalsIgnoreCase(getParam("CMD")))
      {
         String primaryUrl = getParam(PRIMARY_PARAM).trim();

         if (!primaryUrl.equalsIgnoreCase(AppContext.instance.getPrimaryUrl()))
         {
            // Change in state requested.
            if (primaryUrl.equalsIgnoreCase("<blank>"))
            {
               // A <blank> url clears the primary.
               primaryUrl = "";
            }
            AppContext.instance.setPrimaryUrl(primaryUrl);

            // Reactivate when idle.
            if (AppContext.instance.getBackupState() == AppMode.IDLE)
            {
               AppContext.instance.startThread();
            }

            // Store the new value in the configuration.
            try
            {
               ConfigValue configValue = ConfigManager.getEntry("PrimaryUrl");
               if (primaryUrl.length() <= 0)
               {
                  configValue.clear();
               }
               else
               {
                  configValue.set(primaryUrl);
               }

               // PrimaryUrl value updated, save it.
               ConfigManager.save();
            }
            catch (ConfigException ce)
            {
               Logger.log(90600, "(CGI-Backup) Config Error: " + ce);
            }
         }
      }
   }

   /**
    * Escape text for use in HTML content or attribute values.
    * @param text text to escape, may be null.
    * @return the escaped text, or null for null input.
    */
   private static String escapeHtml(String text)
   {
      // Null passes through, so callers concatenating the result print the text null.
      if (text == null)
      {
         return(null);
      }
      // & is replaced first; otherwise the & of a "&lt;" produced later would become "&amp;lt;".
      // Single quotes are not replaced, and this page uses only double-quoted attributes.
      return(text.replace("&", "&amp;").replace("<", "&lt;")
         .replace(">", "&gt;").replace("\"", "&quot;"));
   }
}
