/*
 * Builds a zip archive in the working directory that holds configuration files, logs, optional
 * directories and a notes entry, for attaching to a service request. Three kinds of entry point
 * set the instance fields and a fresh notes list and then call runBuild: render and
 * handleFormRequest handle the HTML form or a POST body, while buildDailyZip and
 * buildFromRequestFile use fixed options. runBuild deletes earlier archives, names the new one and
 * calls writeZip, which adds entries through addFile, addDirectory and writeDirectoryListing and
 * ends with writeNotes. The static buildStartTime is the shared busy marker: it is nonzero while a
 * build runs, request handlers check it before starting another build, and it is reset to zero
 * when a build ends or throws.
 */
package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ServiceZipBuilder extends CgiPage
{
    private static String pendingNote = null;

    /**
     * Length of copyBuffer, and the most bytes read in one step when copying a file into the
     * archive.
     */
    private static int bufferSize = 4096;
    /**
     * Carriage return and line feed, written after each notes line so that Notes.notes reads as
     * separate lines.
     */
    private static byte[] lineSeparator = { (byte)'\r', (byte)'\n' };
    /**
     * Epoch milliseconds when the current build began, or zero when idle. It is static, so every
     * instance sees the same busy state, and writeNotes measures the build time from it.
     */
    private static Long buildStartTime = (long)0;
    /**
     * Name of the most recent archive, shared across instances. It stays empty until the first
     * build, so the form's "previous file" line, shown only when the name is longer than one
     * character, is hidden until then.
     */
    private static String lastZipName = "";
    /**
     * Matches names made of htms, seven word characters, an underscore, fourteen digits and a zip
     * ending; runBuild deletes matching files before it builds. A name made by runBuild matches
     * only when the site id has seven word characters and the date stamp has fourteen digits.
     */
    private static Pattern oldZipPattern = Pattern.compile("^htms\\w{7}_\\d{14}.zip$");

    /**
     * Shared copy buffer. runBuild allocates it before calling writeZip, so addFile relies on
     * runBuild having run first.
     */
    private byte[] copyBuffer;
    /**
     * Raw file stream under zipStream. writeZip opens it, and it is closed and nulled at the end
     * of writeZip or in runBuild's failure path.
     */
    private FileOutputStream zipFileStream;
    /**
     * Archive writer that every add method writes into; each write goes to whichever entry was
     * opened last by putNextEntry.
     */
    private ZipOutputStream zipStream;
    /**
     * Text lines gathered during one build. Each entry point creates a new list before runBuild,
     * and writeNotes writes the whole list as the last archive entry.
     */
    private List notes;
    private boolean includeDirListing;
    private boolean includeTempHistory;
    private boolean includeTransportDir;
    private boolean includeFileStore;
    private int logDays;
    private long maxFileSize;
    /**
     * While true, addFile skips files longer than maxFileSize. writeZip sets it only around the
     * transport directory and the file store, so the fixed files and the logs are added whatever
     * their size.
     */
    private boolean enforceSizeLimit;
    /**
     * Sum of the file sizes seen by writeDirectoryListing across all directories it visits;
     * writeZip resets it before each listing.
     */
    private long totalSize;

    /**
     *    Creates a new instance of ServiceZipBuilder
     */
    ServiceZipBuilder(CgiRequest dp)
    {
        super(dp);
    }


    ServiceZipBuilder(StringBuffer buffer)
    {
        super(buffer);
    }


    /**
     * Adds every regular file under dirName, recursing into subdirectories. A missing path or a
     * path that is not a directory becomes a note instead of failing the build.
     */
    private void addDirectory(String dirName)
    {
        File dir = new File(dirName);
        File check;
        String fileName;
        String fullName;

        if (!dir.exists())
        {
            notes.add("Directory " + dirName + " doesn't exist!");
            return;
        }

        if (!dir.isDirectory())
        {
            notes.add("Directory " + dirName + " isn't a directory!");
            return;
        }

        String [] subFiles = dir.list();
        for (String file : subFiles)
        {
            fileName = file;
            // The child path joins the parent with the platform separator, so entry names keep the
            // full path, e.g. ftpDir/sub/a.txt for a file two levels down.
            fullName = dirName + File.separator + fileName;
            check = new File(fullName);
            if (check.isDirectory())
                addDirectory(fullName);
            else
                addFile(fullName);
        }
    }


    /**
     * Copies one file into a new archive entry that is named by fileName exactly as given and
     * stamped with the file's modification time. A missing file, a path that is not a regular
     * file, or (while enforceSizeLimit is set) a file longer than maxFileSize is recorded in notes
     * and skipped. For example, with a limit of 1000 a 1500-byte file gives a "size (1500) is >
     * limit: 1000" note.
     */
    private void addFile(String fileName)
    {
        File file = new File(fileName);
        ZipEntry entry;
        FileInputStream fis = null;

        if (!file.exists())
        {
            notes.add("File " + fileName + " doesn't exist!");
            return;
        }
        if (!file.isFile())
        {
            notes.add("File " + fileName + " isn't a file!");
            return;
        }
        if (enforceSizeLimit)
        {
            if (file.length() > maxFileSize)
            {
                notes.add("File " + fileName + " size (" + file.length() + ") is > limit: " + maxFileSize);
                return;
            }
        }
        try
        {
            // Using the given path as the entry name makes paths such as ftpDir/x.dat appear
            // nested inside the archive.
            entry = new ZipEntry(fileName);
            entry.setTime(file.lastModified());
            zipStream.putNextEntry(entry);
            fis = new FileInputStream(file);
            BufferedInputStream inBuffer = new BufferedInputStream(fis, bufferSize);
            int block;
            // Reads up to bufferSize bytes per pass into copyBuffer until read returns zero or -1
            // at end of file, and writes each block straight into the open entry.
            while ((block = fis.read(copyBuffer, 0, bufferSize)) > 0)
                zipStream.write(copyBuffer, 0, block);
            fis.close();
            // Setting fis to null marks success, so the cleanup below closes only a stream that an
            // exception left open.
            fis = null;

        }
        catch (IOException ioe)
        {
            // A failure on one file is recorded, and the build goes on with the next file.
            notes.add(StringUtil.format("Error When adding %s - %s", fileName, ioe.getMessage()));
        }
        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }


    /**
     * Produces the Notes.notes entry: text reports from six status pages, then the install
     * directory and the elapsed build time, then every note followed by CRLF. It must run before
     * writeZip clears buildStartTime; for example, a start 12,500 ms earlier gives "created in 12
     * seconds" through integer division.
     */
    private void writeNotes()
    {
        // All six page objects write into this one buffer, so their reports appear in the order of
        // the calls below as a single note.
        StringBuffer nb = new StringBuffer();
        DeviceSummaryPage sbp = new DeviceSummaryPage(nb);
        AboutPage ap = new AboutPage(nb);
        LoadPage lp = new LoadPage(nb);
        ThreadDisplayCgi tdc = new ThreadDisplayCgi(nb);
        BackupPage bp = new BackupPage(nb);
        CentralDumpFetchCgi cdfc = new CentralDumpFetchCgi(nb);

        sbp.writeTextSummary();
        ap.writeMemoryText();
        lp.writeTextPage();
        tdc.writeTextReport();
        bp.printTextStatus();
        cdfc.writeStatusText();
        notes.add(nb.toString());
        notes.add("HTM Install Directory: " + System.getProperty("user.dir") + "\r\n");
        notes.add(StringUtil.format("Service Zip created in %d seconds", (new Date().getTime() -
                                                                          buildStartTime) / 1000));
        try
        {
            // A failure here is logged rather than noted, because this entry is where notes would
            // be written.
            zipStream.putNextEntry(new ZipEntry("Notes.notes"));
            for (String line : (List<String>)notes)
            {
                zipStream.write(line.getBytes());
                zipStream.write(lineSeparator);
            }
        }
        catch (IOException ioe)
        {
            Logger.log(600, "Failed to add Notes to Zip - " + ioe);
        }
    }

    /**
     * Writes the HTML form that posts back to /CGI-MSERVICE. The field names DirList, LogsCount,
     * TempHistory, maxZipSize, ftpDir and fileStore are the names render and handleFormRequest
     * read on submission, so renaming one side breaks the other.
     */
    private void renderRequestForm()
    {
        int logFiles;

        writeTitle("Build Service Request Zip");
        write("<p>This function will create a ZipFile of all relevant files to accompany a Service Request." +
              "<br>Click <strong>Build Zip</strong> to start the file collection." +
              "<br>The name of the file will be displayed on completion.</p>\r\n");
        if (lastZipName.length() > 1)
        {
            write("<p>The previous service Zip file is: " + lastZipName + "</p>\r\n");
        }
        write("<form method=\"POST\" action=\"/CGI-MSERVICE\">\n");
        write("<p><strong><input type=\"checkbox\" name=\"DirList\" checked></input>Directory Listing</strong>\r\n");
        write("<br>This option compiles a list of all files in the Remote Ops Monitor Agent Installation." +
              "  It is used to check that the correct version of each file exists.</p>\r\n");
        // The default shown is KeepLogFiles (default 30) capped at 30, so 45 shows as 30 and 14
        // shows as 14. A submitted value is capped by KeepLogFiles itself, not by 30.
        logFiles = ConfigManager.getIntOrDefault("KeepLogFiles", 30);
        if (logFiles > 30)
            logFiles = 30;
        write("<p><strong><input type=\"text\" name=\"LogsCount\" size=\"3\" value=\"" + logFiles + "\"</input>Log File Count</strong>\r\n");
        write("<br>Specify the number of days (Today is always included) logs to be included. " +
              "These files are always required.</p>\r\n");
        // The temperature history box is offered only when DFTempHistoryEnable is set, and it
        // starts unchecked.
        if (ConfigManager.getBoolean("DFTempHistoryEnable"))
        {
            write("<p><strong><input type=\"checkbox\" name=\"TempHistory\"></input>Storage Temperature History</strong>\r\n");
            write("<br>This option is not usually required." +
                  "<br>Enable it if you are reporting problems with the Storage Temperature History file.</p>\r\n");
        }
        write("<p><strong><input type=\"text\" name=\"maxZipSize\" size=\"10\" value=\"500k\"</input>Maximum File Size</strong>\r\n");
        write("<br>Maximum file size for the following two options." +
              "<br>Files larger than this size will not be copied into the Service Zip." +
              "<br>Use a numeric (integer) value with k(ilo) m(ega) or (g)iga: e.g. 100m for 100 megabytes.</p>\r\n");
        write("<p><strong><input type=\"checkbox\" name=\"ftpDir\" checked </input>Transport Directory</strong>\r\n");
        write("<br>This option is required when reporting any Report Transport problems, but may be useful when looking at other problems also." +
              "<br>Including this option is recommended.</p>\r\n");
        write("<p><strong><input type=\"checkbox\" name=\"fileStore\" checked </input>File Store</strong>\r\n");
        write("<br>This option will add any device level data that is not stored in the Device Database (" +
              ConfigManager.getStringOrDefault("DFFileStore", "DFFILE.STORE") +
              ")." +
              "  This option is required when investigating any problems in Server or Storage array monitoring." +
              "<br>Including this option is recommended.</p>\r\n");
        write("<p>The files:<ul><li>" + HitDFmon.configFile + " (Configuration)" +
              "<li>" + ConfigManager.getStringOrDefault("DFTempStore", "devices.export") + " ( Devices Export/Import)" +
              "<li>HiTrack.errout - if present" +
              "</li></ul>will always be included.</p>\r\n");
        // This mirrors writeZip, which adds HiTrack.errout only where the separator is '/'.
        if (File.separatorChar == '/')
        {
            write("<p>The file 'HiTrack.errout' will also be included, if present.</p>\r\n");
        }
        write("<p>The file containing user passwords (" + ConfigManager.getStringOrDefault("SecretStore", "object.dat28") +
              ") is NOT included in the Service Zip." +
              "<br>Tha Java Runtime (jre directory) is NOT included.<p>\r\n");
        write("<p><strong>Note that there may be a delay before the result is displayed. Please wait while the Zip file is produced.</p>\r\n");
        write("<input type=\"SUBMIT\" value=\"Build Zip\" </input>\r\n");
        write("<input type=\"RESET\" value=\"Reset\"></input>\r\n");
        write("</form>\n");
        write("</p><hr>\n");
        write("</body></html>\n");
    }

    /**
     * Opens the archive named lastZipName and adds entries in a fixed order: the optional
     * directory listing, the device export, the config file, the file store file, errout on '/'
     * systems, the optional temperature history, then the size-limited directories, then the logs,
     * and last the notes. If the file cannot be created, it logs, clears the busy marker and
     * returns, and no notes are written.
     */
    private void writeZip()
    {
        String name;

        // The fixed files that follow are added with no size check.
        enforceSizeLimit = false;
        try
        {
            zipFileStream = new FileOutputStream(lastZipName);
            zipStream = new ZipOutputStream(new BufferedOutputStream(zipFileStream));
        }
        catch (IOException ioe)
        {
            Logger.log(600, "Unable to Create Service File! " + lastZipName);
            buildStartTime = (long)0;
            return;
        }
        if (includeDirListing)
        {
            try
            {
                totalSize = 0;
                // The listing is one text entry. writeDirectoryListing writes into whichever entry
                // is open, so it must follow this putNextEntry.
                zipStream.putNextEntry(new ZipEntry("Directory.txt"));
                writeDirectoryListing("." + File.separator);
                // The listing ends with the size total gathered across every directory visited,
                // followed by the relay status report.
                name = StringUtil.format("\r\n\r\nTotal File Size: %,d bytes\r\n", totalSize);
                zipStream.write(name.getBytes());
                name = FileRelayRecord.instance.statusReport();
                zipStream.write(name.getBytes());
            }
            catch (IOException ioe)
            {
                notes.add("Failed to Add Directory Listing - " + ioe.getMessage());
            }
        }
        name = ConfigManager.getStringOrDefault("DFTempStore", "devices.export");
        addFile(name);
        addFile(HitDFmon.configFile);
        name = ConfigManager.getStringOrDefault("DFFileStore", "DFFILE.STORE");
        addFile(name);
        if (File.separatorChar == '/')
        {
            addFile("HiTrack.errout");
        }
        if (includeTempHistory)
        {
            name = ConfigManager.getStringOrDefault("DFTempHistoryName", "StorageTempHistory.csv");
            addFile(name);
        }
        // The size limit is on only for the two optional directories, and it is switched off again
        // before the logs.
        enforceSizeLimit = true;
        if (includeTransportDir)
        {
            name = ConfigManager.getStringOrDefault("FTPdirectory", "ftpDir");
            addDirectory(name);
        }
        if (includeFileStore)
        {
            name = ConfigManager.getStringOrDefault("FileStore", "FileStore");
            addDirectory(name);
        }
        enforceSizeLimit = false;
        name = ConfigManager.getStringOrDefault("LogNameTemplate", "HiTrack");
        // Starts logDays days before now and steps one day at a time, so logDays+1 names are
        // tried, ending with today. With logDays 2 it tries two days ago, yesterday and today; a
        // day without a log gives a "doesn't exist" note.
        long when = new Date().getTime() - ((long)logDays * 24L * 3600L * 1000L);
        for (int i = 0; i <= logDays; ++i)
        {
            addFile(name + StringUtil.formatDate(new Date(when), StringUtil.FILE_DATE_FORMAT) + ".log");
            when += (24L * 3600L * 1000L);
        }
        // Notes are written last so they include the skip and error notes from every step above.
        writeNotes();
        try
        {
            zipStream.close();
            zipStream = null;
            zipFileStream.close();
            zipFileStream = null;
        }
        catch (IOException ioe)
        {
            Logger.log(600, StringUtil.format("Error in closing Service File %s - %s", lastZipName, ioe.getMessage()));
        }
        // Clearing the marker lets the next request start a build.
        buildStartTime = (long)0;
    }

    /**
     * Writes a text listing of dirName into the open entry: a header, one line per child with its
     * size or -dir-, modification time and name, then a count and this directory's own total.
     * Subdirectories are listed after the parent's block, recursively and in sorted order, so the
     * output is a depth-first walk. A missing path or a path that is not a directory gives a ***
     * line instead.
     */
    private void writeDirectoryListing(String dirName)
    throws IOException
    {
        File dir = new File(dirName);
        File next;
        String fileName;
        long dirSize = 0;

        if (!dir.exists())
        {
            fileName = StringUtil.format("\r\n*** Directory %s Doesn't exist!\r\n", dirName);
            zipStream.write(fileName.getBytes());
            return;
        }
        if (!dir.isDirectory())
        {
            fileName = StringUtil.format("\r\n*** %s Is not a Directory!\r\n", dirName);
            zipStream.write(fileName.getBytes());
            return;
        }
        fileName = StringUtil.format("\r\nDirectory: %s\r\n", dirName);
        zipStream.write(fileName.getBytes());
        List subDirList = new LinkedList();
        String [] subFiles = dir.list();
        // Sorting gives a stable, alphabetical order both for the lines and for the order in which
        // subdirectories are visited.
        Arrays.sort(subFiles);
        for (String file : subFiles)
        {
            // The root "./" entries use bare names relative to the working directory; deeper
            // levels carry the parent path so the recursion can find them.
            if (!dirName.equals("." + File.separator))
                fileName = dirName + File.separator + file;
            else
                fileName = file;

            next = new File(fileName);
            if (next.isDirectory())
            {
                subDirList.add(fileName);
                fileName = StringUtil.format("         -dir-  %s %s\r\n",
                                             StringUtil.formatDate(new
                                                                   Date(next.
                                                                        lastModified()),
                                                                   StringUtil.DATE_TIME_FORMAT),
                                             file);
                zipStream.write(fileName.getBytes());
            }
            else
            {
                fileName = StringUtil.format("%,15d %s %s\r\n",
                                             next.length(),
                                             StringUtil.formatDate(new
                                                                   Date(next.
                                                                        lastModified()),
                                                                   StringUtil.DATE_TIME_FORMAT),
                                             file);
                zipStream.write(fileName.getBytes());
                // totalSize grows across the whole walk, while dirSize covers only the files
                // directly in this directory.
                totalSize += next.length();
                dirSize += next.length();
            }
        }
        // The count includes subdirectories, but their sizes are not counted. Two files of 100 and
        // 50 bytes plus one subdirectory give "3 Entries, Total Size = 150".
        fileName = StringUtil.format("    %d Entries, Total Size = %,d\r\n", subFiles.length, dirSize);
        zipStream.write(fileName.getBytes());
        if (subDirList.size() > 0)
        {
            for (String sub : (List<String>)subDirList)
            {
                // The recursion runs only after this directory's lines are written, so each
                // directory's block stays together.
                writeDirectoryListing(sub);
            }
        }
    }


    static String getLastZipName()
    {
        // Empty until a build has run in this process.
        return lastZipName;
    }


    /**
     * Dispatches on the request. With no request or a non-POST method it shows the form; a POST
     * body goes to handlePostRequest for a JSON reply; a POST form submission either shows a busy
     * page or reads the fields and builds. A checkbox counts as on only when its value is "on", so
     * an absent box means off.
     */
    @Override
    public final void render()
    {
        String param;
        String paramValue;
        int logFiles;

        if (request == null || !"post".equalsIgnoreCase(request.getMethod()))
        {
            renderRequestForm();
            return;
        }
        if (request.isPostBody())
        {
            handlePostRequest();
        }
        else
        //----- Request form submitted ??
        {
            if (buildStartTime != 0)
            {
                writeTitle("Service Zip Build is Busy");
                write("<p>A build is already in progress - another build is not allowed at the moment." +
                      "  Please try again later." +
                      "<br>The current build was started at " + StringUtil.formatDate(new Date(buildStartTime), StringUtil.BUSY_DATE_FORMAT));
                long time = new Date().getTime() - buildStartTime;
                time /= 1000;
                // Elapsed time is shown in the largest unit whose value stays under 180. For
                // example, 200 seconds shows as 3 minutes, and 11,000 seconds gives 183 minutes,
                // which shows as 3 hours.
                if (time < 180)
                    write(" " + time + " seconds");
                else
                {
                    time /= 60;
                    if (time < 180)
                        write(" " + time + " minutes");
                    else
                        write(" " + (time/60) + " hours");
                }
                write(" ago.</p>\r\n");
                write("</body></html>\n");
            }
            else
            {
                // The marker is set before the fields are read, so a second submission that
                // arrives during the build sees the busy page.
                buildStartTime = new Date().getTime();
                notes = new LinkedList();
                param = getParameter("DirList");
                includeDirListing = param != null && param.equalsIgnoreCase("on");
                paramValue = getParameter("LogsCount");
                if (paramValue != null)
                {
                    try
                    {
                        // A negative count becomes 0 (today's log only), and a count above
                        // KeepLogFiles becomes that value: 50 with KeepLogFiles 30 becomes 30.
                        // When the field is absent, logDays keeps its current field value.
                        logDays = Integer.parseInt(paramValue);
                        logFiles = ConfigManager.getIntOrDefault("KeepLogFiles", 30);
                        if (logDays < 0)
                            logDays = 0;
                        else
                        if (logDays > logFiles)
                            logDays = logFiles;
                    }
                    catch (NumberFormatException nfe)
                    {
                        // Text that is not a number is recorded as a note, and logs for 30 days
                        // are used.
                        notes.add("Illegal LogFile Count: " + paramValue);
                        logDays = 30;
                    }
                }
                param = getParameter("TempHistory");
                includeTempHistory = param != null && param.equalsIgnoreCase("on");
                paramValue = getParameter("maxZipSize");
                // The submitted size text is parsed only when present; otherwise the item as
                // constructed supplies the size.
                SizeConfigItem maxSize = new SizeConfigItem("MaxZipSize", "500k", "0", "5m");
                if (paramValue != null)
                    maxSize.parse(paramValue);
                maxFileSize = maxSize.getSize();
                param = getParameter("ftpDir");
                includeTransportDir = param != null && param.equalsIgnoreCase("on");
                param = getParameter("fileStore");
                includeFileStore = param != null && param.equalsIgnoreCase("on");
                // Records the chosen options as one note line. For example, the listing, 7 days
                // and temperature history give "Request: DL Logs:7 ST"; the size part is added
                // only when the transport directory or the file store is chosen.
                StringBuilder buffer = new StringBuilder();
                buffer.append("Request:");
                if (includeDirListing)
                    buffer.append(" DL");
                buffer.append(" Logs:" + logDays);
                if (includeTempHistory)
                    buffer.append(" ST");
                if (includeTransportDir)
                    buffer.append(" TD");
                if (includeFileStore)
                    buffer.append(" FS");
                if (includeTransportDir || includeFileStore)
                    buffer.append(StringUtil.format(" MaxZipSize '%s'=%d", paramValue, maxFileSize));
                notes.add(buffer.toString());
                // runBuild writes the page title for this path, because the request is not a POST
                // body, and the result message follows it.
                runBuild();
                write("<p>Your Service Request Zip has been built - the filename is: " +
                      "<br><strong>" + lastZipName + "</strong>" +
                      "<br>It is in the Examplecorp Remote Ops Monitor Agent Install Directory: " +
                      "<strong>" + System.getProperty("user.dir") + "</strong>" +
                      "<br>Please upload this file to the Examplecorp " +
                      " <a href=\"https://tuf.example/upload.php\">TUF</a> " +
                      " facility using the SR number opened for this report.</p>\r\n");
            }
        }
    }

    /**
     * Deletes earlier archives in the working directory that match oldZipPattern, noting each one
     * deleted, then allocates the copy buffer, names the archive htms<SiteId>_<date>.zip and calls
     * writeZip. The deletion runs before the new file exists, so it never removes the archive
     * being built.
     */
    private void runBuild()
    {
        File workDir, dirEntry;
        String [] subFiles;
        Matcher oldNameMatcher;

        try
        {
            workDir = new File("." + File.separator);

            // Only the top level of the working directory is scanned for old archives.
            subFiles = workDir.list();
            for (String fileName : subFiles)
            {
                oldNameMatcher = oldZipPattern.matcher(fileName);
                if (oldNameMatcher.matches())
                {
                    dirEntry = new File(fileName);
                    if (dirEntry.isFile())
                    {
                        if (dirEntry.delete())
                        {
                            notes.add("Previous Service Zip '" + fileName + "' Deleted");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            notes.add("Failed to detect previous Service Zips: " + e);
        }
        try
        {
            zipFileStream = null;
            zipStream = null;
            copyBuffer = new byte[bufferSize];
            lastZipName = StringUtil.format("htms%s_%s.zip",
                                            ConfigManager.getStringOrDefault("SiteId", "NOTSETT"),
                                            StringUtil.formatDate(new Date(), StringUtil.ZIP_DATE_FORMAT));
            writeZip();
        }
        catch (Exception e)
        {
            // Any exception from writeZip is logged here; the streams are then closed, quietly,
            // and the busy marker is cleared so later builds are not blocked.
            Logger.log(600, "Failed to build Service File " + lastZipName + " - " + e);
            try
            {
                if (zipStream != null)
                    zipStream.close();
                if (zipFileStream != null)
                    zipFileStream.close();
            }
            catch (Exception ignore)
            {
            }
            zipStream = null;
            zipFileStream = null;
            buildStartTime = (long)0;
        }
        // The HTML title is written only for form submissions; the JSON path and builds with no
        // request skip it.
        if ((request != null) && !request.isPostBody())
        {
            writeTitle("Service Request Zip Built");
        }
        // This completion line is logged whether writeZip finished or the exception path ran.
        Logger.log(100, "Service Request Zip '" + lastZipName + "' built");
    }


    /**
     * Builds for the daily report with fixed options: a directory listing, the log count from
     * DailyZipLogCount (default 14), and no transport directory or file store. The note line
     * records that choice.
     */
    final void buildDailyZip()
    {
        logDays = ConfigManager.getIntOrDefault("DailyZipLogCount", 14);
        includeTransportDir = false;
        includeFileStore = false;
        includeDirListing = true;
        maxFileSize = 1000;
        buildStartTime = new Date().getTime();
        notes = new LinkedList();
        notes.add("Requested as part of Daily Report - DL Logs:" + logDays);
        runBuild();
    }

    /**
     * JSON version of the form submission. While busy it replies with an error object; otherwise
     * it reads the cfg_ fields, where "true" turns an option on (TempHistory still expects "on"),
     * clamps cfg_logFile like the form, builds, and replies with a note object holding the archive
     * name and install directory.
     */
    private void handlePostRequest()
    {
        if (buildStartTime != 0)
        {
            write(errorResponse("Service Zip Build is Busy"
                    + "\r\nA build is already in progress - another build is not allowed at the moment.  Please try again later."
                    + "\r\nThe current build was started at "
                    + StringUtil.
                            formatDate(new Date(buildStartTime), StringUtil.BUSY_DATE_FORMAT)
            ).
                    toString());
            return;
        }
        // The marker is set before the fields are read, so an overlapping POST gets the busy
        // error.
        buildStartTime = new Date().getTime();
        notes = new LinkedList();
        String param = getParameter("cfg_dirList");
        includeDirListing = param != null && param.equalsIgnoreCase("true");
        String paramValue = getParameter("cfg_logFile");
        if (paramValue != null)
        {
            try
            {
                logDays = Integer.parseInt(paramValue);
                int logFiles = ConfigManager.getIntOrDefault("KeepLogFiles", 30);
                if (logDays < 0)
                    logDays = 0;
                else if (logDays > logFiles)
                    logDays = logFiles;
            }
            catch (NumberFormatException nfe)
            {
                notes.add("Illegal LogFile Count: " + paramValue);
                logDays = 30;
            }
        }
        param = getParameter("TempHistory");
        includeTempHistory = param != null && param.equalsIgnoreCase("on");
        paramValue = getParameter("cfg_maxFile");
        SizeConfigItem maxSize = new SizeConfigItem("MaxZipSize", "500k", "0", "5m");
        if (paramValue != null)
            maxSize.parse(paramValue);
        maxFileSize = maxSize.getSize();
        param = getParameter("cfg_ftpDir");
        includeTransportDir = param != null && param.equalsIgnoreCase("true");
        param = getParameter("cfg_fileStore");
        includeFileStore = param != null && param.equalsIgnoreCase("true");
        StringBuilder buffer = new StringBuilder();
        buffer.append("Request:");
        if (includeDirListing)
            buffer.append(" DL");
        buffer.append(" Logs:" + logDays);
        if (includeTempHistory)
            buffer.append(" ST");
        if (includeTransportDir)
            buffer.append(" TD");
        if (includeFileStore)
            buffer.append(" FS");
        if (includeTransportDir || includeFileStore)
            buffer.append(StringUtil.format(" MaxZipSize '%s'=%d", paramValue, maxFileSize));
        notes.add(buffer.toString());
        runBuild();
        // Status first, then a blank line, then the JSON body; errorResponse uses the same order.
        request.sendStatus(HttpURLConnection.HTTP_OK);
        write("\r\n");
        String responseString;
        responseString = "{ \"note\": { \"text\": \"" +
            XmlElement.escape("Your Service Request Zip has been built - the filename is: "
                    + lastZipName
                    + ". It is in the Examplecorp Remote Ops Monitor Agent Install Directory: "
                    + System.getProperty("user.dir")) +
            "\" }}\r\n";
        Logger.log(490, "RESPONSE: " + responseString);
        write(responseString);
    }

    /** Sends the status and blank line; the caller writes the returned JSON error after them. */
    private StringBuilder errorResponse(String message)
    {
        // The status and blank line go out here, so the caller only has to write the returned
        // body.
        request.sendStatus(HttpURLConnection.HTTP_OK);
        write("\r\n");
        return new StringBuilder("{ \"error\": \"").append(XmlElement.escape(message)).append("\" }\r\n");
    }

    /**
     * Same handling as the POST branch of render, but without the request-method check. A POST
     * body goes to the JSON handler; otherwise the form fields drive the build and the HTML reply,
     * including the busy page and the KeepLogFiles clamp.
     */
    private void handleFormRequest()
    {
        String param;
        String paramValue;
        int logFiles;

        if (request.isPostBody())
        {
            handlePostRequest();
        }
        else
        //----- Request form submitted ??
        {
            if (buildStartTime != 0)
            {
                writeTitle("Service Zip Build is Busy");
                write("<p>A build is already in progress - another build is not allowed at the moment.  Please try again later." +
                        "<br>The current build was started at " + StringUtil.formatDate(new Date(buildStartTime), StringUtil.BUSY_DATE_FORMAT));
                // Same unit choice as render: the largest of seconds, minutes or hours that stays
                // under 180.
                long time = new Date().getTime() - buildStartTime;
                time /= 1000;
                if (time < 180)
                    write(" " + time + " seconds");
                else
                {
                    time /= 60;
                    if (time < 180)
                        write(" " + time + " minutes");
                    else
                        write(" " + (time/60) + " hours");
                }
                write(" ago.</p>\r\n");
                write("</body></html>\n");
            }
            else
            {
                buildStartTime = new Date().getTime();
                notes = new LinkedList();
                param = getParameter("DirList");
                includeDirListing = param != null && param.equalsIgnoreCase("on");
                paramValue = getParameter("LogsCount");
                if (paramValue != null)
                {
                    try
                    {
                        logDays = Integer.parseInt(paramValue);
                        logFiles = ConfigManager.getIntOrDefault("KeepLogFiles", 30);
                        if (logDays < 0)
                            logDays = 0;
                        else if (logDays > logFiles)
                            logDays = logFiles;
                    }
                    catch (NumberFormatException nfe)
                    {
                        notes.add("Illegal LogFile Count: " + paramValue);
                        logDays = 30;
                    }
                }
                param = getParameter("TempHistory");
                includeTempHistory = param != null && param.equalsIgnoreCase("on");
                paramValue = getParameter("maxZipSize");
                SizeConfigItem maxSize = new SizeConfigItem("MaxZipSize", "500k", "0", "5m");
                if (paramValue != null)
                    maxSize.parse(paramValue);
                maxFileSize = maxSize.getSize();
                param = getParameter("ftpDir");
                includeTransportDir = param != null && param.equalsIgnoreCase("on");
                param = getParameter("fileStore");
                includeFileStore = param != null && param.equalsIgnoreCase("on");
                StringBuilder buffer = new StringBuilder();
                buffer.append("Request:");
                if (includeDirListing)
                    buffer.append(" DL");
                buffer.append(" Logs:" + logDays);
                if (includeTempHistory)
                    buffer.append(" ST");
                if (includeTransportDir)
                    buffer.append(" TD");
                if (includeFileStore)
                    buffer.append(" FS");
                if (includeTransportDir || includeFileStore)
                    buffer.append(StringUtil.format(" MaxZipSize '%s'=%d", paramValue, maxFileSize));
                notes.add(buffer.toString());
                runBuild();
                write("<p>Your Service Request Zip has been built - the filename is: " +
                      "<br><strong>" + lastZipName + "</strong>" +
                      "<br>It is in the Examplecorp Remote Ops Monitor Agent Install Directory: " +
                      "<strong>" + System.getProperty("user.dir") + "</strong>" +
                      "<br>Please upload this file to the Examplecorp " +
                      " <a href=\"https://tuf.example/upload.php\">TUF</a> " +
                      " facility using the SR number opened for this report.</p>\r\n");
            }
        }
    }

    /**
     * Builds with fixed options for a request file: a directory listing, logs for 7 days plus
     * today, and both the transport directory and the file store, with a per-file limit of
     * 5,000,000 bytes for those directories.
     */
    final void buildFromRequestFile()
    {
        logDays = 7;
        includeTransportDir = true;
        includeFileStore = true;
        includeDirListing = true;
        maxFileSize = 5000000;
        buildStartTime = new Date().getTime();
        notes = new LinkedList();
        notes.add("Requested By ServiceZip.Request file - DL Logs:7 TD FS");
        runBuild();
    }
}

//EOF
