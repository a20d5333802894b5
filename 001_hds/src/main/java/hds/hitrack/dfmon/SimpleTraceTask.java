package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
  * Implements the low level communications and parsing logic to provide the
  *  Simple Trace Collection feature of the DF600 via a thread initiated by
  *  a short-lived HTTP CGI Server thread.<p>
  *
  * The initiating thread will construct this object, tell it which device
  *  for which to initiate Simple Trace collection, and then hand off the
  *  responsibility for continuing collection and monitoring as a background
  *  activity.
  */
final class SimpleTraceTask extends CgiPage
                            implements  Runnable
{
    /**
      * The reference ID of the device for which the dump is to be fetched
      */
    private long            deviceRef;

    /**
      * The monitored device for which the trace is to be fetched
      */
    private DeviceRecord    device;

    /**
      * Type of product for which the trace is to be fetched (from the
      *  flag/type field of the DeviceRecord)
      */
    private int             productType;

    /**
      * The base URL for the trace operation
      */
    private String          baseUrl;

    /**
      * To hold the 'response' to HTTP requests.
      */
    private StringBuffer    response;

    /**
      * To remember the time of the most recent fetch of status
      */
    private Date            lastFetch;

    /**
      * To remember the relative time when the trace fetch was started
      */
    private Date            startTime;

    /**
      * Constant giving the base ID used when creating log entries
      */
    private static final int    LOG_ID_BASE = 39000;

    /**
      * patterns related to reading progress of the trace
      */
    private String          status;
    /**
     * status drives the polling loop in run(): "OK" keeps polling, "END" downloads nextUrl, and
     * any other value stops. nextUrl is relative to baseUrl and has no leading slash. Once status
     * is END it holds the URL that downloadTrace() fetches.
     */
    private String          nextUrl;

    /**
      * the thread used to fetch the results
      */
    private Thread          worker;

    /**
      * value for 'mode', used in naming the dump file.
      */
    private char            mode;

    /**
      * flag used to indicate whether the trace collection was
      *  successfully initiated.
      */
    private boolean         started;

    /**
      * the number of failures encountered when attempting to connect
      *  for retrieval of status URL.
      */
    private int             connectFailures;

    /**
      * This constructor is called to construct an object for the main-thread
      *  of the CGI server, for handling the initial call to initiate the
      *  dump collection.<p>
      *
      * All that 'happens' here is to get/record the device reference from
      *  the HTTP request.  Attempting to fetch the trace is deferred until the
      *  'render()' method is invoked (and running within either the
      *  main CGI-server thread or the single CGI-server worker thread).
      *
      * @param request the HTTP request object (CgiRequest) containing any parameters
      */
    SimpleTraceTask(
        CgiRequest request)
    {
        super(request);

        // parseLong throws NumberFormatException when "ref" is missing or not numeric, so
        // construction fails before any lookup. A reference that finds no record leaves device
        // null, and render() reports that instead of starting.
        deviceRef = Long.parseLong( getParameter("ref") );
        device = (DeviceRecord)DataStore.getSpecific2(deviceRef);

        // Both constructors finish here, so every task starts with mode 'D', empty URLs, epoch
        // times and no connect failures.
        reset();

        return;
    }

    /**
      * This is an alternate constructor.  It should be used when DF-Remote
      *  is attempting to start a check for simple traces on its own without
      *  waiting for a CGI request from the DF Monitor.
      */
     SimpleTraceTask(
         StringBuffer  response,
         DeviceRecord  device)
     {
         super( response);

         this.device = device;
         // device must not be null here, because getId() dereferences it.
         this.deviceRef = device.getId();

         reset();

         return;
     }

    /**
      *  This method is here simply to simplify the constructors by
      *   isolating (sharing) all of the 'reset duties' in one place
      */
    private void reset()
    {
        // handy to have this set at creation in case we need to terminate on failure
         mode = 'D';

        started = false;

        // initialize the 'buffer' used when fetching the response to a selected URL
        response = new StringBuffer();
        baseUrl = "";
        nextUrl = "";
        status = "";
        // These start at the epoch. startCollection() sets lastFetch to the real start time, and
        // run() measures its 25-minute limit from that.
        startTime = lastFetch = new Date(0);

        // reset the counter of the number of 'connect failures' encountered
        connectFailures = 0;
    }

    /**
      * Parses the progress page to determine the status and the next URL.
      */
    private boolean parseProgress()
    {
        // see if refresh url is present (success)
        if ( response.indexOf("content=\"5;URL=/normal/cga/SmplTrcChg.cgi/RES\"") >= 0)
        {
            // The 5-second refresh to the RES page means collection is still running. Later checks
            // in this method can override this status.
            status = "OK";
            nextUrl = "normal/cga/SmplTrcChg.cgi/RES";
        }

        // look for the END-SEQ indicator (successful completion!?)
        if ( response.indexOf("input type=\"button\" name=\"btn\" value=\"Download\"") >= 0)
        {
            // The Download button takes precedence. The status becomes END with a fixed download
            // CGI, and the method returns before the location.replace check.
            status = "END";

            // and direct 'fetch' to the CGI which would start the download
            nextUrl = "normal/cga/GetTrace.cgi/0/SMPL";

            return true;
        }

        // even just checking for failure has to be hair-brained...
        String  fetchToken = "location.replace(";
        // This takes the text between "location.replace(" and the next ")". Any quotes and a
        // leading slash stay in the text, and downloadTrace() strips them later.
        int     beg = response.indexOf( fetchToken) ;
        int     end = -1;
        if ( beg >= 0)
        {
            beg += fetchToken.length();
            end = response.indexOf( ")", beg);
        }
        if ( beg > 0 && end > 0)
        {
            String  next = response.substring( beg, end);

            // A literal url argument is ignored, so status keeps the value set above or from the
            // previous poll.
            if ( !next.equals("url") )
            {
                status = "END";
                nextUrl = next;
                return true;
            }
        }
        else    // (beg > 0 && end > 0)
        if ( response.indexOf("Now Executing") <= 0)
        {
             // Polling ends with NG and no download when there is no location.replace call and no
             // "Now Executing" text after position 0.
             status = "NG";
             Logger.log( 39522, "Simple Trace Collection Now Complete ?");
        }

        // The result is always true; callers act on status and nextUrl.
        return true;
    }

    /**
      * This method is to parse the status fields returned by the device
      */
    private boolean parseStatusFields()
    {
        // Values are the raw rest of the line and are not trimmed. "STATUS:OK" gives OK, but
        // "STATUS: OK" gives " OK", which run() does not treat as OK. A missing tag gives "", and
        // that also ends polling.
        String  message = extractValue("MESSAGE:");
        String  size = extractValue("SIZE: ");

        status = extractValue("STATUS:");
        nextUrl = extractValue("URL:");

        if ( message.length() > 0)
        {
            Logger.log( 39114, "SimpleTrace Message: " + message);
        }

        if ( size.length() > 0)
        {
            // A size beginning with "--" is not logged.
            if ( !size.startsWith("--") )
            {
                Logger.log( 39115, "SimpleTrace Size: " + size);
            }
        }
        return true;
    }

    /**
      * Basic service routine used to retrieve whatever document is
      *  specified by the given URL.<p>
      *
      * @param url The URL to fetch (in part or whole)
      */
    private boolean fetchUrl(
        String  url)
    {
        String          errMsg = null;
        InputStream     in = null;
        URL             reference = null;

        try
        {
            // baseUrl already ends in '/', so url is expected without a leading slash.
            reference = new URL( baseUrl + url);
            in = new BufferedInputStream( reference.openStream());
            byte    buffer[] = new byte[1024];
            int     count;

            // The buffer is cleared only after the connection opens. After a connect failure the
            // previous page stays in response and is parsed again.
            response.setLength(0);

            while ( (count = in.read( buffer)) > 0)
            {
                response.append( new String( buffer, 0, count));
            }

            // Any successful read resets the count, so only consecutive connect failures add up.
            connectFailures = 0;

            if ( ConfigManager.hasFlags( 1032))
            {
                Logger.log( 39416, response.toString());
            }
        }
        catch( MalformedURLException mee)
        {
            errMsg = "Malformed URL: (" +reference + ")" + mee.getMessage();
        }
        catch( IOException ioe)
        {
            // Connection failures are recognised by the exception text. The first four in a row
            // are only logged, and the fetch still returns true; the fifth in a row returns false.
            if ( ioe.toString().contains("ConnectException"))
            {
                connectFailures += 1;

                if ( connectFailures > 4)
                {
                    errMsg = "URL Fetch (" + reference + ") failed: Too Many Connect Failures";
                }
                else
                {
                    Logger.log( 39517, "Connect Failure: " + connectFailures);
                }
            }
            else
            {
                errMsg = "URL Fetch (" + reference + ") failed: " + ioe;
            }

        }

        try
        {
            if ( in != null)
            {
                in.close();
            }
        }
        catch( IOException ioe)
        {
            // do nothing
        }

        if ( errMsg != null)
        {
            Logger.log( 39601, errMsg);
            return false;
        }

        return true;
    }

    /**
      * Method called to download the Simple.Trace file created
      *  by the collection.
      */
    private boolean downloadTrace(
        String  rawUrl)
    {
        DumpWriter   dumpFile = null;

        String  collapsedUrl = rawUrl.trim();
        StringBuffer    fixedUrl = new StringBuffer( collapsedUrl.length());
        char    ch;

        // first attempt to 'fix' the Simple Trace URL to remove quotes and
        //  leading slashes.
        for (int i = 0; i < collapsedUrl.length(); i+=1)
        {
            // Quotes are dropped only at the first or last position; a quote elsewhere falls
            // through into default and is kept. Slashes are dropped until some other character has
            // been kept. Example: "/normal/cga/x" with its quotes becomes normal/cga/x.
            switch( ch =collapsedUrl.charAt( i))
            {
                case    '"':
                    if ( i <= 0 || i >= (collapsedUrl.length() - 1))
                    {
                        break;
                    }

                    // fall through on all other cases

                default:
                    fixedUrl.append( ch);
                    break;

                // Case order matters: the quote case falls through into default, not into this
                // slash case.
                case    '/':
                    if ( fixedUrl.length() > 0)
                    {
                        fixedUrl.append( ch);
                    }
                    break;

            }   // end switch

        }   // end for all characters
        collapsedUrl = fixedUrl.toString();

        Logger.log( 39102, "Simple Trace: Fetching " + collapsedUrl);

        // next attempt to fetch the selected URL to file 'locally'
        try
        {
            // set up file to hold results (try default format?)
            String  devicePrefix = null;

            // A product type outside this list still produces a file, with the prefix "unknown".
            switch ( productType)
            {
                case    192:
                    devicePrefix = "df800";
                    break;

                case    176:
                    devicePrefix = "df700";
                    break;

                case    144:
                    devicePrefix = "df600";
                    break;

                case    160:
                    devicePrefix = "df600h";
                    break;

                case    208:
                    devicePrefix = "df850";
                    break;

                default:
                    devicePrefix = "unknown";
                    break;
            }

            // For product type 144 this gives "<siteid>_<serial>_df600.dfst_" followed by the
            // current time in TIMESTAMP_FORMAT.
            String  fileTemplate = "<siteid>_<serial>_" + devicePrefix + ".dfst_" +
                                   StringUtil.formatDate( new Date(), StringUtil.TIMESTAMP_FORMAT);

            // mode is 'D' unless markInteractive() ran before the download.
            dumpFile = new DumpWriter( device, fileTemplate, mode);

            dumpFile.setField( 22, "Simple Trace");

            Logger.log( 39103, "Creating SimpleTrace in " + dumpFile.getField( 4));

            URL             reference = new URL( baseUrl + collapsedUrl);
            InputStream     in = new BufferedInputStream( reference.openStream());
            byte            buffer[] = new byte[1024];
            int             count;

            try
            {
                while ( (count = in.read( buffer)) > 0)
                {
                    dumpFile.write( buffer, 0, count);
                }
            }
            finally
            {
                in.close();
            }
        }
        catch( IOException ioe)
        {
            Logger.log( 39604, "failed to create Simple.Trace: " + ioe);
        }

        // The file is closed even when the copy stopped part-way. The method returns true either
        // way, so run() sees no difference.
        if ( dumpFile != null)
        {
            dumpFile.close();
        }

        return true;
    }

    /**
      * Handy little routine to extract the value of the status details
      *  fields.
      */
    private String extractValue(
        String  tag)
    {
        int i;
        int end;
        int lf;

        // start off by finding the line containing the current state
        if ( (i = response.indexOf( tag)) < 0)
        {
            return "";
        }

        i += tag.length();

        // extract the rest of the line
        if ( (end = response.indexOf("\r", i)) < 0)
        {
            end = response.length();
        }
        // or attempt to handle unix-file-format (and pervasive line-feed-only)
        if ( ((lf = response.indexOf("\n", i)) >= 0) && lf < end)
        {
            end = lf;
        }

        return response.substring( i, end);
   }

    /**
      * Optional method to provide an appropriate title for the page/document
      *  returned by the CGI.
      */
    @Override
    protected final String getPageTitle()
    {
        return "DF Simple Trace";
    }

    /**
      * Basic service routine to keep track of the logic involved in starting
      *  a Simple Trace.
      */
    private boolean startCollection()
    {
        // intialize the 'baseURL' to be the Simple Trace Collection
        //  URL relative to an address reported for this device.
        int     addrIndex;
        // productType is flags & 0x0FF0. For example, flags 0x00B3 give 0x00B0 = 176. Type 176
        // starts on a different page and is the only type whose first response is checked here.
        String  doc = (productType == 176)
                        ? "strc_start"
                        : "normal/ssa/smpl_trc_dec.htm";
        NetworkAddress  addr;

        // Address slots 1 and 2 are tried in order. The first slot that exists, has bit 0x20 set
        // in its entry type and gives a successful first fetch is used.
        for (addrIndex = 1; addrIndex <= 2; addrIndex++)
        {
            if ( (addr = device.getInterface( addrIndex)) == null)
            {
                continue;
            }

            if ( (addr.getFlags() & 0x20) == 0)
            {
                continue;
            }

            // set the base-url to the string needed to generate the
            //  actual URL (hopefully!!) used on this device.
            String  urlPrefix = "http://";
            // Only the host goes into baseUrl; the URL carries no port, so the default HTTP port
            // is used.
            IpAddressPort    hap = new IpAddressPort( addr.getHost(), 80); // 80 = http default port

            baseUrl = urlPrefix + hap.host + "/";

            // start the 'current' timer, and fetch the top-level 'simple tracer' page
            lastFetch = new Date();

            // now perform the initial 'fetch' to start getting the results
            if ( !fetchUrl( doc) )
            {
                // if this failed, then try the next address
                continue;
            }

            // success??
            break;

        }

        // just in case...
        if ( addrIndex > 2)
        {
            // addrIndex reaches 3 only when neither slot gave a successful fetch; the loop breaks
            // before incrementing on success.
            return false;
        }

        // return the 'general case' indication of success; with the exception of
        //  the product type 176 case, the main render() method can/will determine
        //  lower-level status
        // parse 'status' out of the result.
        if ( productType == 176)
        {
            parseStatusFields();

            // The comparison ignores case. A response with no STATUS line gives "" and fails the
            // start.
            if ( !status.equalsIgnoreCase("OK") )
            {
                return false;
            }
        }

        return true;
    }

    /**
      * Function used to generate an appropriate default filename.
      *
      * @param fromUrl A string containing a URL from which the filename is
      *               to be derived
      */
    private static String buildFileName(
        String  fromUrl)
    {
        StringBuffer     buildName = new StringBuffer( );
        // fromUrl needs an '_' at index 22 or later and a '.' after it; otherwise substring
        // throws. The first four characters are always dropped. Example:
        // "pre/ABCDEFGHIJKLMNOPQRST_01.zip" has '_' at 24 and '.' at 27, giving
        // "ABCDEFGHIJKLMNOPQRST.dfst_01".
        int             tail = fromUrl.indexOf('_', 22);
        int             e = fromUrl.indexOf('.');

        buildName.append( fromUrl.substring(4, tail));
        buildName.append( ".dfst");
        buildName.append( fromUrl.substring( tail, e));

        Logger.log( 39105, "SimpleTrace fileName=" + buildName.toString()
            + " from " + fromUrl);

        return buildName.toString();
    }

    /**
      * Initial method to be invoked when either the CGI-handler first starts,
      *  or when a worker thread is made available.<p>
      *
      * Complete construction of this object, and documentation of the desired
      *  problem record here.
      */
    @Override
    final void render()
    {
        // initialize (synchronous) portion of result html

        setTitle( "Fetching Simple Trace");

        // attemp to validate device reference
        if ( device == null)
        {
            Logger.log( 39606, "Device Reference (" + deviceRef + ") not valid!");

            write("<p>Device reference was not valid!</p>\n");
            return;
        }

        // retrieve the product type from the flag/type field
        productType = (device.getFlags() & 0x0FF0);

        // see if this looks/seems like a re-start of the task; this
        //  will be detectable based on the Date-Time of the most recent
        //  attempt being 'fairly close'...
        Date    now = new Date();
        Date    previous;
        if ( (previous = device.getTimestamp( -10)) != null)
        {
            // 25L*60L*1000L = 1,500,000 ms, the same 25 minutes run() allows. An older or epoch
            // timestamp gives no warning. The warning does not stop a new collection from
            // starting.
            if ( (now.getTime() - previous.getTime()) < (25L*60L*1000L))
            {
                String  retryMsg = "Previous Simple Trace request not completed (Started at " +
                    StringUtil.formatDate( previous, StringUtil.DISPLAY_FORMAT);

                Logger.log( 39607, retryMsg);

                write("<p>" + retryMsg + "</p>\n");
            }
        }

        // record this request as 'last activity' on this device
        device.setDate2( -10);

        // attempt to initiate the Traces collect and successfully parse & process
        //  the response from the device.
        started = startCollection();
        if ( !started)
        {
            write("<p>Failed to initiate Simple Trace collection</p>\n");

            // Resetting to the epoch means the next request gives no "not completed" warning.
            device.setTimestamp( -10, new Date(0L));
            return;
        }

        // there has been at least some bit of success, so attach
        //  a worker thread to 'monitor' delivery of the Trace file
        worker = new Thread( this );
        // As a daemon thread it does not keep the JVM alive. render() returns at once while
        // polling continues in the background.
        worker.setDaemon( true );
        worker.start();

        Logger.log( 39108, "Monitoring Simple Trace Collection for "
            + device.getFieldString( -2) + ", using thread ["
            + worker.getName() + "]");

        write("<p> Simple Trace collection will continue as a background activity</p>\n");

        return;
    }

    /**
      * This is The 'run()' method for the Simple Trace collect & monitor thread.<p>
      *
      * The Simple Trace collection has already been started.  The task
      *  performed by the thread is to monitor the collection results, proceed
      *  through the URLs until the collection is 'complete' and final result
      *  information is available for download.  The Simple Trace file is created.
      */
    public final void run()
    {
        Date    now;
        boolean done = false;

        // as long as the time allowed has not expired, continue to attempt to get status
        //  and report the trace activity
        if ( productType != 176)
        {
            // Non-176 devices poll this fixed page first. For type 176, nextUrl already holds the
            // URL parsed during startCollection().
            nextUrl = "normal/ssa/smpl_trc_exe.htm";
        }

        // lastFetch is set once in startCollection() and not updated here, so the limit counts
        // from the start of collection, not from the last poll. At 5 s per pass that allows at
        // most about 300 polls.
        while( !done && ((now = new Date()).getTime() - lastFetch.getTime()) <= 25L*60L*1000L)
        {
            // pause to avoid being too obnoxious
            try
            {
                Thread.sleep( 5L * 1000L);
            }
            catch( InterruptedException iee)
            {
                done = true;
                Logger.log( 39509, "Cancelled!");
            }

            // proceed to the 'next' page.
            if ( !fetchUrl( nextUrl) )
            {
                Logger.log( 39511, "Failed to fetch document: " + nextUrl);
                done = true;
            }

            // otherwise keep track of the 'next' page
            //  in the Collection progess
            if ( productType == 176)
            {
                parseStatusFields();
            }
            else
            {
                parseProgress();
            }

            Logger.log( 39110, "Simple Trace Progress after "
                    + (((new Date()).getTime() - lastFetch.getTime())/1000L) + " secs."
                    + "  Status " + status + ", next URL: "+ nextUrl);

            // if not ok anymore, then either delivered the data, or gave up..
            if ( !status.equalsIgnoreCase("OK"))
            {
                // Any status other than OK ends the loop. Only END triggers a download, using
                // nextUrl as the file URL.
                done = true;

                // initiate the 'download'
                if ( status.equalsIgnoreCase("END"))
                {
                    downloadTrace( nextUrl);
                }
            }
        }

        // done is still false only when the loop stopped on the time limit.
        if ( !done)
        {
            Logger.log( 39612, "FAILED TO FETCH SIMPLE TRACE IN TIME ALLOWED !");
        }

        // set the indicator that this task is no longer active
        device.setTimestamp( -10, new Date(0));

        // The epoch timestamp set above is reached on every exit path, so later requests for this
        // device raise no "not completed" warning.
        Logger.log( 39113, "This Thread Ending");

        return;
    }

    /**
      * Method to mark the correct value of the 'mode' field for creating the
      *  names of the dump files.
      */
    final void markInteractive(boolean isTraceInteractive )
    {
        // This changes the mode passed to DumpFileWriter from the default 'D' to 'I'. It must be
        // called before the download to affect the file name.
        mode = 'I';
        return;
    }
}
