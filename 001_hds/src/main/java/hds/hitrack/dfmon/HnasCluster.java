package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

//------------------------------------------------------------------------------
/**** A HNAS Cluster Representation ****/
 //------------------------------------------------------------------------------
/*==============================================================================
 =  
 = A HNAS cluster reached through the console of its SMU. Each poll logs on,
 = refreshes the cluster status, collects node events and diagnostics, and
 = downloads any generated diagnostic files over SFTP.
 =  
 =============================================================================*/
final class HnasCluster extends DeviceBase
{
// Constants

    private static final int MAX_LOG_CODE_BASE = 64000;

    /** Extra Field for Storing the Parent Address */
    private static int PARENT_COLUMN         = 19;
    /** Extra Field for Storing the Node Index  */
    private static int INDEX_COLUMN          = 20;
    /** Extra Field for Storing Count of Nodes in the Cluster */
    private static int NODE_COUNT_COLUMN     = 21;
    /** Extra Field for Storing the NHL Menu name */
    private static int MENU_NAME_COLUMN      = 22;
    /** Extra Field for Storing the Type of HNAS device */
    private static int TYPE_COLUMN           = 23;
    /** Extra Field for Storing the Node Status */
    private static int NODE_STATUS_COLUMN    = 24;
    /** Extra Field for Storing the Health of the Cluster  */
    private static int HEALTH_COLUMN         = 25;
    /** Extra Field for Storing the Mode of the Cluster */
    private static int MODE_COLUMN           = 26;
    
    /** Extra Field for Storing the Cluster Name */
    private static int CLUSTER_NAME_COLUMN   = 27;
    /** Extra Field for Storing the Quorum Owner */
    private static int QUORUM_OWNER_COLUMN   = 28;
    /** Extra Field for Storing the SSC Username */
    private static int SSC_USERNAME_COLUMN   = 29;
    /** Extra Field for Storing the SSC Password */
    private static int SSC_PASSWORD_COLUMN   = 30;
        
    /** # of extra columns */
    private static int COLUMN_COUNT          =  31;
    
    /** Key for the server address */
    private static int SERVER_ADDRESS_KEY    = -112;
    /** Key for the server prompt */
    private static int PROMPT_KEY            = -113;

    /** Sub-Directory Name Within FileStore for Cluster Storage */
    static String CLUSTER_DIR_NAME = "HNASCLUSTER";

    private static final long LEAD_MINUTES = 120;   // (2 * 60) Minutes Minimum Offset before Daily Call

// Class Variables

    private static Date configLoadedAt = new Date (0L);

    private static String configDirectory;

    private static int    dailyCallMinutes             = 12 * 60;  // Noon, Default Daily Call Time
    
    /** Setting for whether to hide IP addresses in incident/log area */
    private static boolean hideIpAddresses             = false;

    /** Setting for whether to report incidents to Automation */
    private static boolean reportIncidents             = true;
    
    /* =======================================================================*/
    
    /** Set when the HnasPoll setting mentions "nc09". */    
    static boolean isNc09Poll = false;    
    
    /**
     * parent is null for a record read from the store until onLoaded runs.
     */
    private HsmuDumpFetch parent; // my DOC parent

    /** The VTY command prompt to be expected from the server */
    private String serverPrompt;
    /** The server address given when the cluster was created from a server row. */
    private String serverAddress;

    private Object dumpLock = new Object();

    private FileStoreDevice session;
    private boolean sscLoggedOn;
  /**
   * nodes are kept in insertion order and are unique by node index.
   */
  private List nodes;
  private int eventCount;

    /**
     * nodeMask holds one bit per node index. fetchNodeDiagnostics sets the bits, and they are
     * reset at the start of each poll.
     */
    private long nodeMask;

    /** Used to store events for eventual correlation and display to the user */
  private HashMap eventsByTime;
    
    //-------------------------------------------------------------------------
    /**** Create New HnasRecord Using Referring Data as a template.
    */
    //.........................................................................
    HnasCluster (HsmuDumpFetch doc, short index, String menuName)
    {
      // initFields must run straight after the base constructor. It creates columns 19 to 30, which
      // the following setValue calls rely on.
      super ('&');
      
      parent = doc;
      initFields();
      
        // The id is allocated, the fields are filled and the record is written under one hold of
        // DataStore.lock.
        synchronized (DataStore.lock)
        {
            // We need to suck some stuff up from the doc
            portA           = doc.getInterface (1);

            position        = DataStore.findSpace (entryType);

            // Specify Name of Node, and Name of Server passed in

        fieldTable[MENU_NAME_COLUMN].setValue (menuName);
        fieldTable[TYPE_COLUMN].setValue ("Unknown");
            fieldTable[CLUSTER_NAME_COLUMN].setValue ("NOT_SET");
        ((ParentAddressField) fieldTable[PARENT_COLUMN]).setValue (doc.getId());
        ((ShortField) fieldTable[INDEX_COLUMN]).setValue (index);
        fieldTable[SSC_USERNAME_COLUMN].setValue ("NOT_SET");
        fieldTable[SSC_PASSWORD_COLUMN].setValue ("NOT_SET");      
            
            // The Site
            fieldTable[0].setValue ("NOT_SET");
            // The Customer Name we get from HsmuDumpFetch
            fieldTable[1].setValue (doc.getFieldString (1));
            fieldTable[2].setValue (doc.getFieldString (2));
            ((ParentAddressField) fieldTable[14]).setValue (portA.getId());
            // The Serial Number
            fieldTable[3].setValue ("NOT_SET");
            // The Modem Number we get from HsmuDumpFetch
            fieldTable[4].setValue (doc.getFieldString (4));

            fieldTable[5].setValue ("New Entry");

        ((IntField) fieldTable[7]).setValue (12677);

            pollTimer.schedule (this, 1000);
    
            DataStore.writeRecord (this);
        }
    }
    
    //-------------------------------------------------------------------------
    /**** Create a HnasCluster from the DataStore.
    */
    //.........................................................................
    HnasCluster (RandomAccessFile dis) throws IOException
    {
      super ('&');
      // The custom fields must exist before the read loop. Fields are read in table order, which
      // must match FieldSet.write in dataStoreWrite.
      initFields();
        for (int i = 0; i < fieldTable.length; i++)
        {
            fieldTable[i].read (dis);        
        }

        // The stored field 18 gives the enqueue delay. parent stays null until onLoaded.
        pollTimer.schedule (this, (int) fieldTable[18].getValue());

    }

    //-------------------------------------------------------------------------
    /**** Create a Server Object from a Server Row
    */
    //.........................................................................
    HnasCluster (String siteId, String clusterName, String vtyAddress, String ipAddress,
                 String serverAddress, String index)
    {
      super ('&');
      initFields();
        synchronized (DataStore.lock)
        {
            position        = DataStore.findSpace (entryType);

            // Specify Name of Node, and Name of Server passed in

        fieldTable[MENU_NAME_COLUMN].setValue ("Unknown");
        fieldTable[TYPE_COLUMN].setValue ("Unknown");
            fieldTable[CLUSTER_NAME_COLUMN].setValue ("Server");
        ((ParentAddressField) fieldTable[PARENT_COLUMN]).setValue (0L);
        fieldTable[INDEX_COLUMN].setValue (index);
        fieldTable[SSC_USERNAME_COLUMN].setValue ("NOT_SET");
        fieldTable[SSC_PASSWORD_COLUMN].setValue ("NOT_SET");

            // The Site we build from file
            fieldTable[0].setValue (siteId);
            // The Customer Name we get from file
            fieldTable[1].setValue (clusterName);
            ((ParentAddressField) fieldTable[14]).setValue (0L);
          // serverAddress is not in the field table and so is not stored. After a reload,
          // SERVER_ADDRESS_KEY returns null.
          this.serverAddress = serverAddress;
            // The Serial Number
            fieldTable[3].setValue (vtyAddress);
            fieldTable[4].setValue (ipAddress);

            fieldTable[5].setValue ("New Entry");

        ((IntField) fieldTable[7]).setValue (12677);

            pollTimer.schedule (this, 1000);
    
            DataStore.writeRecord (this);
        }
    }
    
    // -------------------------------------------------------------------------    
    /*==========================================================================
	
  Adds a node together with its events.
	
     @param node   The node to add to the cluster.
     @param list   A list of events
	
    =========================================================================*/    
  final void addNodeEvents (HnasSmuNodeRecord node, List list)
  {
    long menu;
    LinkedList timeList;
    
    // If a node's index is already present, the node is rejected and its events are dropped with
    // it.
    if (!addNode (node))   // Link and assign node its event history file
      return;

    // Events are bucketed as in collectEvents, but they never start diagnostics and are not
    // counted in eventCount.
    for (ClusterEvent e : (List<ClusterEvent>) list)// Enter the new events into an event table for sorting by time.
    {
      menu = e.timestamp.getTime();
      timeList = (LinkedList) eventsByTime.get (menu);
      if (timeList == null)
      {
        timeList = new LinkedList();
        eventsByTime.put (menu, timeList);
      }
      timeList.add(e);
    }
  }

    // -------------------------------------------------------------------------    
    /*==========================================================================
	
  Adds the node to the collection unless a node with the same index is
  already present.
	
    =========================================================================*/    
    private boolean addNode (HnasSmuNodeRecord node)
    {
      {
        // First confirm that the node is a new index
        long newIndex = node.getPropertyLong (1);

        HnasSmuNodeRecord priNode;

        for (Iterator it = nodes.iterator(); it.hasNext();)
        {
          priNode = (HnasSmuNodeRecord)it.next();

          // Nodes are unique by property 1; the first one added wins.
          if (priNode.getPropertyLong (1) == newIndex)
          {
            Logger.log (64515,
                        "Duplicate Node Rejected: Index: " + newIndex);
            return false;          
          }
        }

        nodes.add (node);
        return (true);
      }
    }    

    // -------------------------------------------------------------------------    
    /*==========================================================================
	
	Sets up the custom fields and the initial state of the object.
	
    =========================================================================*/    
    private void initFields()
    {
      // COLUMN_COUNT (31) must stay one past the last custom column (30).
      super.setDefaultType (COLUMN_COUNT);

      // Initialize all custom Fields ...
      fieldTable[PARENT_COLUMN]         = new ParentAddressField ("Parent");
      fieldTable[INDEX_COLUMN]          = new ShortField ("Index");
      fieldTable[NODE_COUNT_COLUMN]     = new ShortField ("Nodes in Cluster");
      fieldTable[MENU_NAME_COLUMN]      = new TextField  ("Menu Name", 20);
      fieldTable[TYPE_COLUMN]           = new TextField  ("Type", 30);
      fieldTable[NODE_STATUS_COLUMN]    = new TextField  ("Node Status", 20);
      fieldTable[HEALTH_COLUMN]         = new TextField  ("Health", 20);
      fieldTable[MODE_COLUMN]           = new TextField  ("Mode", 20);
      fieldTable[CLUSTER_NAME_COLUMN]   = new TextField  ("Cluster Name", 20);
      fieldTable[QUORUM_OWNER_COLUMN]   = new TextField  ("Quorom Owner", 20);
      fieldTable[SSC_USERNAME_COLUMN] =
        new TextField  ("SSC Username", 30, 2);
      fieldTable[SSC_PASSWORD_COLUMN] =
        new TextField  ("SSC Password", 60, 2);

      sscLoggedOn = false;
      nodes = new LinkedList();
        // eventsByTime maps a timestamp in milliseconds (a Long key) to the list of events with
        // that timestamp.
        eventsByTime = new HashMap (20, (float)0.75);

      // NOT_SET makes readServerPrompt wait for a prompt when no Server Name line is seen.
      serverPrompt = "NOT_SET";

      // Loading here means the static settings are present before the first poll.
      loadSettings();
    }

    // -------------------------------------------------------------------------    
    /*==========================================================================
	
	Ensure the target directory for storage exists, and create if if need be.
	
     @return true if all successful, false if we failed.
	
    =========================================================================*/    
    private boolean ensureTargetDir()
    {
      String target = getDetail();
      
      File dir = new File (target);
      
      if (!dir.isDirectory())
      {
        if (!dir.mkdirs())
        {
          Logger.log (64603,
                      "FAILED TO ESTABLISH TARGET DIRECTORY: " + target);
          updateStatus (15, 3);
          setFieldValue (5, "Directory Error");
          return false;
        }
      }

      return (true);
    }
    
    // -------------------------------------------------------------------------    
    /*==========================================================================
	
	Read the VTY command prompt the HSMU system is presenting to us. This
  will be important to know in a lot of situations.
	
     @param lines   Lines received from the server.
     
	
    =========================================================================*/    
  final boolean readServerPrompt (SshSession ses, List lines)
    {
      String prevLine = "unknown";
    
      synchronized (lines)
      {
        int index;
        for (Iterator it = lines.iterator(); it.hasNext();)
        {
          String line = (String) it.next();
          // The prompt comes from a line beginning "Server Name", in any case. "Server Name:
          // hnas1" gives the prompt "hnas1:$ ". The line before it is stored as the device type,
          // or "unknown" when it is the first line.
          if (line.toLowerCase().startsWith("server name"))
          {
            index = line.indexOf (':');
            // A Server Name line without a colon fails at once, leaving the prompt and type
            // unchanged.
            if (index < 0)
            {
              return (false);
            }
            serverPrompt = line.substring (index + 1).trim() + ":$ ";

            //----------------------------------------------------- - - - - - 
            // Place the Type of Hnas Device Into the Table
            //..................................................... . . . . . 

            fieldTable[TYPE_COLUMN].setValue (prevLine);
          
            break;
          }
          prevLine = line;
        }
      }

      boolean ok = true;
      
      // When no Server Name line was found, output is gathered for 3 seconds. The line buffer is
      // taken as the prompt only if it ends in ":$ ".
      if ("NOT_SET".equals (serverPrompt))
      {
        ses.waitForPromptOrEnd ("AwaitServerPrompt!", 3, false);
        String c = ses.getLineBuffer ();
        
        if (c.endsWith (":$ "))
        {
          serverPrompt = c;
        }
      
        else 
        

          ok = false;
      }

      else

      if (!ses.waitForPromptOrEnd (serverPrompt, 15, false))

      {
        // If a known prompt is not seen within 15 seconds, it is replaced by the buffer when that
        // ends in ":$ ". This lets a renamed server be followed without a fresh logon.
        String c = ses.getLineBuffer ();
        if (c.endsWith (":$ "))
        {
          serverPrompt = c;
          Logger.log (64116,
                      "Server Prompt Changed to: " + serverPrompt);
        }
      
        else 

          ok = false;
      }

      return (ok);
    }

    // -------------------------------------------------------------------------    
    /*==========================================================================
    
    Saving and restoring of the object is performed uon request from the
    DataStore.
    
     @param dos The output stream to persist to.
     
    =========================================================================*/    
    @Override
    final void dataStoreWrite (RandomAccessFile dos) throws IOException
    {
      FieldSet.write (fieldTable, dos);
    }

    // -------------------------------------------------------------------------    
    /*==========================================================================
    
        Override to ensure our child nodes get marked too
    
    =========================================================================*/    
    @Override
    final void markDirty()
    {
      // The storage directory is removed first, while field 3 still names it.
      deleteRecursive (getDetail());

      HnasSmuNodeRecord node;
  
      for (Iterator it = nodes.iterator(); it.hasNext();)
      {
        node = (HnasSmuNodeRecord)it.next();
        node.markDirty();
      }
  
      portA = null;

      // Clear the stored port address so we don't stay linked
  
      setFieldLong (14, 0);
      super.markDirty();
    }

    /*==========================================================================
    
    Can be called to manage the file store directories.
    
    =========================================================================*/    
    static void cleanUpClusterDirs (String ds)
    {
        File f = new File (ds);

        if (!f.isDirectory())
        {
            return;
        }

        DeviceBase device;

        int i;

        String dir;

        String name;
        File entry;

        // 36 hours is 129,600,000 ms. Files older than this in a cluster directory are deleted.
        final long deleteTime = new Date().getTime() - 36 * 60 * 60 * 1000;  // 36 hours

        String names[] = f.list();

        if (names == null)
        {
            return;
        }

        for (i = 0; i < names.length; i++)
        {
            name = names[i];
            dir = ds + File.separator + name;

            entry = new File (dir);

            // Loose files directly under the store are not allowed and are deleted.
            if (entry.isFile())
            {
                if (entry.delete())
                {
                    Logger.log (64208,
                                "No files allowed in " + dir);
                }

                else
                {
                    Logger.log (64609,
                                "FILE " + dir + " CANNOT BE DELETED");
                }
            }

            else
            {
                boolean valid = false;
                device = (DeviceBase) DeviceBase.firstDevice();
                // check the type of HNAS Cluster in the list, and then compare the
                // set name
                while (device != null)
                {
                    try {
                        // The mask ignores the low four bits, so 12677, the value the constructors
                        // store in field 7, passes as 12672. A directory is kept only when such a
                        // device has field 3 equal to the directory name.
                        if ((device.getTypeCode() & 0xfff0) == 12672 &&
                              name.equals (((HnasCluster)device).getFieldString (3)))
                        {
                            valid = true;
                            String subfiles[] = entry.list();

                            for (int j = 0; j < subfiles.length; j++)
                            {
                                File sub = new File (dir + File.separator + subfiles[j]);

                                if (sub.isDirectory())
                                {
                                    // Subdirectories inside a cluster directory are removed whole.
                                    deleteRecursive (dir + File.separator + subfiles[j]);
                                }

                                else
                                {
                                    if (sub.lastModified() < deleteTime)
                                    {
                                        if (sub.delete())
                                        {
                                            Logger.log (64110,
                                                        "File " + dir + File.separator +
                                                        subfiles[j] + " deleted");
                                        }
                                    
                                        else
                                        {
                                            Logger.log (64611,
                                                        "FILE " + dir + File.separator +
                                                        subfiles[j] + " COULD NOT BE DELETED");
                                        }
                                    }
                                }

                                // Apart from the age rule, only .tgz archives and files ending in
                                // EventLog.txt are kept.
                                if (!(   subfiles[j].endsWith (".tgz")
                                      || subfiles[j].endsWith ("EventLog.txt")))
                                {
                                    if (sub.delete())
                                    {
                                        Logger.log (64110,
                                                    "File " + dir + File.separator +
                                                    subfiles[j] + " deleted");
                                    }
                                    
                                    else
                                    {
                                        Logger.log (64611,
                                                    "FILE " + dir + File.separator +
                                                    subfiles[j] + " COULD NOT BE DELETED");
                                    }
                                }
                            }

                            // The first matching cluster settles the directory.
                            break;
                        }
                    }
                    
                    catch (ClassCastException cc)
                    {
                        // A device in the type range that is not an HnasCluster is logged, and the
                        // scan moves on to the next device.
                        Logger.log (64600, "HNAS Cluster: " +
                            "CallCastException ! " + dir);
                    }
                    
                    catch (Exception ex)
                    {
                        Logger.log (64600, "HNAS Cluster: " + 
                            "Directory Maintenance Failure: " + ex);
                    }

                    device = (DeviceBase) device.nextDevice();
                }

                // A directory that no cluster claims is removed with everything in it.
                if (!valid)
                {
                    Logger.log (64600,
                                "NOT VALID HNAS CLUSTER: " + dir);

                    deleteRecursive (dir);
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    /*==========================================================================
     Refresh basic overall statistics of the cluster into the local fields.
     Does this by executing a "Cluster-show".
     @param ses A wrapper of the connected SSH consoel session.

     @return Always true
    =========================================================================*/
    private boolean refreshClusterStatus (SshSession ses)
    {
        // If we have retrieved the bits we care about once, don't bother doing
        // so again even if we are called again.

        if (((nodes.size () <= 0) || getFieldString (3).equals ("NOT_SET"))) // Serial Number
        {
            // cluster-show runs only while there are no nodes or field 3 is still NOT_SET. After
            // that, later polls skip it, and the status, health and mode fields keep their last
            // values. The order of the keys must match the switch cases below.
            String keys[] = new String[]
            { "Overall Status", "Cluster Health",   "Cluster Mode",
              "Cluster Name",   "Cluster UUID",     "Cluster Size", "QD Owner"};
            ses.send ("cluster-show\n");

            if (ses.waitForPromptOrEnd (serverPrompt, 15, false))
            {
                int i;

                ((ShortField) fieldTable[NODE_COUNT_COLUMN]).setValue ((short)0);

                    // The node count was zeroed just above, so if no "Cluster Size" line arrives,
                    // no nodes are added.
                    List lines = ses.getReceived();

                synchronized (lines)
                {
                for (Iterator it = lines.iterator(); it.hasNext();)
                
                    {
                    String line = ((String) it.next()).trim();
                
                for (i = 0; i < keys.length; i++)
                    {
                        if (line.startsWith (keys[i]))
                    {
                            // Lines look like "Key = value". The value starts two characters after
                            // '=', so "Cluster Name = abc" yields "abc". Keys are matched with
                            // startsWith on the trimmed line.
                            int index = line.indexOf ('=');

                    if (index > 0)
                    {
                            String value = line.substring (Math.min (index + 2, line.length()));

                            switch (i)
                            {
                        case 0 : // OverallStatus
                          fieldTable[NODE_STATUS_COLUMN].setValue (value);
                        break;
                        case 1 : // ClusterHealth
                          fieldTable[HEALTH_COLUMN].setValue (value);
                        break;
                        case 2 : // ClusterMode
                          fieldTable[MODE_COLUMN].setValue (value);
                        break;
                        case 3 : // ClusterName
                          fieldTable[CLUSTER_NAME_COLUMN].setValue (value);
                          // The cluster name also becomes the site (field 0), but only while the
                          // site is still NOT_SET.
                          if ("NOT_SET".equals (getFieldString (0)))
                          {
                            fieldTable[0].setValue (value);
                          }
                          break;
                        case 4 : // ClusterUUID
                          // The UUID goes into field 3. That field names the storage directory in
                          // getDetail and is what cleanUpClusterDirs matches directory names
                          // against.
                          fieldTable[3].setValue (value);
                                break;
                        case 5 : // ClusterSize
                          fieldTable[NODE_COUNT_COLUMN].setValue (value);
                                break;
                        case 6 : // Quorom Owner
                          fieldTable[QUORUM_OWNER_COLUMN].setValue (value);
                        break;
                            }
                        }
                    }
                }
                }
                }

                // Now determine if we need to add additional nodes to the fetch.

                for (i = nodes.size(); i <= fieldTable[NODE_COUNT_COLUMN].getValue() - 1L; i++)
                {
                    // Nodes are numbered from nodes.size()+1 up to the cluster size. With one node
                    // held and a size of 3, nodes 2 and 3 are added. addNode drops any node whose
                    // index is already present.
                    addNode (new HnasSmuNodeRecord (this, i + 1));
                }
            }
        }

        return (true);
    }

    //-------------------------------------------------------------------------
    /*==========================================================================
     Now, we also want to get the local server information out of the nodes
     Update their server prompts from the server.
     @param ses A wrapper of the connected SSH consoel session.
    =========================================================================*/
    private void updateNodePrompts (SshSession ses)
    {
        HnasSmuNodeRecord pl;
      
        for (Iterator it = nodes.iterator(); it.hasNext();)
        {
            pl = (HnasSmuNodeRecord) it.next();

            pl.updateSoftwareInfo (ses, serverPrompt);
        }
    }

  //-------------------------------------------------------------------------
  /**** Start at most one diagnostic fetch per round, and fetch the
        diagnostics of each node.
          @param ses A wrapper of the connected SSH consoel session.
  */
  //.........................................................................

    private boolean fetchNodeDiagnostics (SshSession ses)
    {
        Calendar cal = Calendar.getInstance();

        // The daily call window opens LEAD_MINUTES before dailyCallMinutes. With the default of
        // noon (720) the boundary is 600, i.e. 10:00, and nodes are asked for diagnostics only
        // once the time of day is past it.
        final int offsetComparison  = (int) (dailyCallMinutes - LEAD_MINUTES);

        // A daily call earlier than 02:00 gives a negative offset, which is wrapped into the
        // previous day. For a DailyCall of 60 (01:00) the boundary becomes -60 + 1440 = 1380, i.e.
        // 23:00.
        final boolean timeWarped = offsetComparison < 0;

        final int dailyDialHour = 
           timeWarped ? offsetComparison + 24 * 60 : offsetComparison;

        // Determine time of day
        int minutes = (cal.get (Calendar.HOUR_OF_DAY) * 60)
            + cal.get (Calendar.MINUTE);

        // In the wrapped case, the first LEAD_MINUTES after midnight still belong to the window
        // that opened the evening before. At 00:30 minutes becomes 30 + 1440 = 1470, which is
        // above 1380, so the window stays open past midnight.
        if (timeWarped && (minutes < LEAD_MINUTES))
        {
          minutes += 24 * 60;  // Advance to same frame as the warped time ..
        }

        final boolean aboveBoundary = minutes > dailyDialHour;

        final int currentDayOfYear = cal.get (Calendar.DAY_OF_YEAR);

        boolean pendingFetch = false;

        HnasSmuNodeRecord pl;

        Iterator it = nodes.iterator();

        while (it.hasNext())
        {
            pl = (HnasSmuNodeRecord) it.next();
      
            // The download loop in process runs after logging off and reads diagFileName, so only
            // names set again by fetchDiagnostics in this poll are downloaded.
            pl.diagFileName = null;  // Clear so we don't fetch twice
      
            // pendingFetch limits new diagnostic requests to the first node per poll that can
            // request a dump. Later nodes are skipped for the request, but every node still
            // reaches fetchDiagnostics below.
            if (!pendingFetch && pl.canRequestDump ())
            {
                Date date = pl.setDefaultType (-2);      
                long now  = new Date().getTime();

                cal.setTime (date);

                // A stored date of zero always leads to a request, whatever the day or the
                // boundary.
                if (   date.getTime() != 0L
                    && (   cal.get (Calendar.DAY_OF_YEAR) == currentDayOfYear
                        || !aboveBoundary))
                {
                    // Already fetched today, or not yet past the daily call time
                    pl.notifyFetchState (8);
                }

                else
                {
                    // Request a fresh diagnostic fetch
                    pl.startDiagnostics (2);
                    pendingFetch = true;
                }
            }

            if (pl.fetchDiagnostics (ses, serverPrompt))
            {
                // A node whose fetch type is not 2 sets its index bit in nodeMask; node index 2
                // sets 0x4. process acts on a nonzero mask, and onChar uses the same bits to
                // choose which archives go into 'P' and 'D' reports.
                if (pl.fetchType != 2)
                {
          
                    nodeMask |= 1 << (int)pl.getPropertyLong (1);
                }
            
                session.notifyState ("DG" + pl.getPropertyValue (1));
            }
        }

        return true;
    }

    //-------------------------------------------------------------------------
    /*==========================================================================
     Enters the SSC shell supporting the consistent formatting of commands
     for both controller and Smu nodes.
     @param ses A wrapper of the connected SSH consoel session.
    =========================================================================*/
    private boolean enterSscShell (SshSession ses)
    {
        if (!ses.waitForPromptOrEnd (serverPrompt, 30, false))
        {
            return false;
        }

        ses.send ("exit\n");

        if (!ses.waitForPromptOrEnd (parent.getFieldString (20), 10, false))
        {
            return false;
        }

        // At this point we begin a SSC session
        ses.send ("ssc --noconsolelogging localhost");

        return (ses.waitForPromptOrEnd (serverPrompt, 15, false));
    }

    //-------------------------------------------------------------------------
    /*==========================================================================
     Collects the new events of each node into the event table.

     @param ses A wrapper of the connected SSH console session.
     @return Status (success, fail) of the operation
    =========================================================================*/
    private boolean collectEvents (SshSession ses)
    {                      
        boolean okay = true;

        for (Iterator it = nodes.iterator(); it.hasNext();)
        {
            HnasSmuNodeRecord pl = (HnasSmuNodeRecord) it.next();
           
            if (!pl.fetchEventLog (ses, serverPrompt))
            {
                // A failing node makes the result false, but the remaining nodes are still read.
                okay = false;
            }

            else

            {
                boolean changed =
                    pl.newEvents != null && pl.newEvents.size() > 0;

                if (changed)
                {                      
                    LinkedList timeList;
                    long menu;
                    for (Iterator it2 = pl.newEvents.iterator(); it2.hasNext();)
                    {
                        ClusterEvent e = (ClusterEvent) it2.next();
                        // eventCount counts every new event across all nodes in this poll,
                        // including events whose timestamp is already in the table. Reports take
                        // this many events from the head of the flattened table.
                        eventCount++;
                        menu = e.timestamp.getTime();

                        timeList = (LinkedList) eventsByTime.get (menu);

                        // Only the first event of a timestamp not yet in the table is checked with
                        // isDiagnostic. An event that joins an existing bucket never starts
                        // diagnostics.
                        if (timeList == null)
                        {
                            timeList = new LinkedList();
                            eventsByTime.put (menu, timeList);
                            Logger.log (64401,
                                        "Event Diagnostics? " + e.isDiagnostic () +
                                        ", last Diag Time: " + pl.setDefaultType (6));

                            if (e.isDiagnostic())
                            {
                              // Allow at most one event-triggered diagnostic every 4 hours
                              menu = (new Date().getTime()) - pl.setDefaultType (6).getTime();

                              // 4 hours is 14,400,000 ms. A diagnostic event 3 hours after the
                              // last one is only logged.
                              if (menu > 4 * (60 * 60 * 1000))
                              {
                                pl.startDiagnostics (3);
                              }

                              else
                              {
                                Logger.log (64117,
                                            "Event Diagnostics not allowed at this time");
                              }
                            }
                        }

                        timeList.add(e);
                    }
                }
            }
        }           
          
        return (okay);
    }

    //-------------------------------------------------------------------------
    /*==========================================================================
    Collects the events each node has stored in its files.
    =========================================================================*/
    private List collectNodeFiles ()
    {                        
      List newEvents = new LinkedList();

      for (Iterator it = nodes.iterator(); it.hasNext();)
      {
        HnasSmuNodeRecord pl = (HnasSmuNodeRecord) it.next();

        newEvents.addAll (pl.loadEventsFromFile());
      }

      return (newEvents);
    }

    // -------------------------------------------------------------------------    
    /*===================================================================
    
    Present the current status in the table display.
    
    =================================================================*/    
    @Override
    final String getDisplayStatus ()
    {
        return ("Available");
    } 
    
    // -------------------------------------------------------------------------    
    /*=========================================================================
        
        Device code reported for this cluster.
    
    =========================================================================*/    
    @Override
    final int getDeviceCode()
    {
        return 3; 
    }

  /*==========================================================================
  
    Lists the collected events as an ErrorList, or null when there are none.
  
    =========================================================================*/    
  @Override
  final String getExtraInfo()
  {
    LinkedList al = ClusterEvent.flatten (eventsByTime);

    // A null result means no events are held.
    if (al.isEmpty())   // Just stop right here.
      return (null);

    StringBuilder sb = new StringBuilder();
    sb.append ("<ErrorList>\r\n");

    for (Iterator it = al.iterator(); it.hasNext();)
    {
      ClusterEvent se = (ClusterEvent) it.next();
      se.appendTo (sb);
    }
    sb.append ("</ErrorList>\r\n");

    return (sb.toString());
  }

  // --------------------------------------------------------------------------
  /*==========================================================================
	
	Returns the prompt, the server address and the fixed labels for their
	keys, and the stored field values otherwise.
	
    =========================================================================*/    
    @Override
    final String getFieldString (int index)
    {
      switch (index)
      {
      // -113 and -112 are PROMPT_KEY and SERVER_ADDRESS_KEY. Neither value is stored in the field
      // table.
      case -113 :
        return serverPrompt;
      case -112 :
        return serverAddress;
      case -31 : 
        return ("Cluster");
      case -30 : 
        return ("HNAS");
      case -11 : 
        return ("Cluster");
      case -10 : 
        return ("HNAS Cluster");
      } 
      
      return super.getFieldString (index);
    }

    // -------------------------------------------------------------------------    
    /*==========================================================================
	
	Cluster-specific implementation.
	
     @return The value of the index field.
	
    =========================================================================*/    
    final int getNodeCount()
    {
      return (int)fieldTable[INDEX_COLUMN].getValue();
    }

    // -------------------------------------------------------------------------    
    /*==========================================================================
    
    Getter.
    
     @return most recent diagnostic fetch date
    
    =========================================================================*/    
    private Date getLatestDiagTime ()
    {
      HnasSmuNodeRecord pn;
    
      Date latestDate = new Date (0L);
      Date test;
    
      for (Iterator it = nodes.iterator(); it.hasNext();)
      {
        pn = (HnasSmuNodeRecord) it.next();
        test = pn.setDefaultType (2);
      
        // Only strictly later dates replace the result, so the epoch is returned when no node has
        // a later date.
        if (test.after (latestDate))
        {
          latestDate = test;
        }
      }
    
      return (latestDate);
    }
    
    // -------------------------------------------------------------------------    
    /*==========================================================================
	
	Use the SerialNumber ..
	
     @return The storage directory of this cluster
	
    =========================================================================*/    
    @Override
    final String getDetail()
    {
      // The directory is <fileStorePath>/HNASCLUSTER/<field 3>. All clusters whose field 3 is
      // still NOT_SET share one NOT_SET directory.
      return ((FileStoreDevice.fileStorePath 
                 + File.separatorChar
                 + CLUSTER_DIR_NAME
                 + File.separatorChar
                 + getFieldString (3)));
    }
    
  /**
   Getter for the list of nodes contained within the cluster.
   */
  final List getNodes()
  {
    return (nodes);
  }
  
  //
  // NUMERIC ACCESSOR METHODS
  //
  
  
  //-------------------------------------------------------------------------
  /**** Returns a numeric value from the field table.
  */
  //.........................................................................
  private long getColumnLong (int i)
  {
    return (fieldTable[i].getValue());  
  }
  
  /**
     Getter.
   @return A reference to the parent HDS lower-level document access object
   */
  final HsmuDumpFetch getParent()
  {
    return (this.parent);
  }
  
  // -------------------------------------------------------------------------    
  /*==========================================================================
	
	The transport abstraction is emulated here.
	
     @return The interface.
	
    =========================================================================*/    
    @Override
    final XmlNode getTransport()
    {
      return null;
    }

    // -------------------------------------------------------------------------    
    /*==========================================================================
	
	Any post-instantiation initialization gets performed here.
	
    =========================================================================*/    
    @Override
    final void onLoaded()
    {
      // parent is resolved from the stored parent address. When it is found, the cluster registers
      // itself with it.
      parent = (HsmuDumpFetch) DataStore.getSpecific2 (fieldTable[PARENT_COLUMN].getValue());
      
      if (parent != null)
      {
        parent.addServer (this);
      }
    }

  //-------------------------------------------------------------------------
  /**** Renders the detail page of this cluster.
  */
  //.........................................................................

  @Override
  protected final String getJsonDetail (boolean raw)
  {
    HnasServerPage page = new HnasServerPage (this, raw);
    
    return page.renderDetailPage ();
  }

    // -------------------------------------------------------------------------    
    /*===================================================================
    
    Determines whether the server is within its polling scope at the
    time it is called.
    
     @return True if within the cutoff interval.
    
    =================================================================*/    
    final boolean isQueryDue()
    {
      if (session != null)
        return (true);    // Playing catch-up to next interval
        
      long now = (new Date()).getTime();
      
      // This is the number of seconds since date 9. With the default QueryInterval of 150, 100
      // seconds is due and 200 is not.
      int seconds = (int) ((now - getDate2 (9).getTime()) / 1000);
      
      if (seconds <= Settings.getIntOrDefault ("QueryInterval", 150))
      {
        return (true);
      }

      return (false);
    }

  //-------------------------------------------------------------------------
  //-------------------------------------------------------------------------
  /*==========================================================================
	
	Return true if any node has its hardware suffix flag set
	
  =========================================================================*/    
  private boolean hasPendingDiag ()
  {
    if (nodes == null) 
      return (false);
    
    Iterator it = nodes.iterator();
    while (it.hasNext())
    {
      HnasSmuNodeRecord node = (HnasSmuNodeRecord)it.next();
      if (node.hardwareSuffixed)
        return (true);
    }
    
    return (false);
  }

  //-------------------------------------------------------------------------
  //-------------------------------------------------------------------------
  /*==========================================================================
	
	Hands the pending dump request to the node whose serial number it names.
	
    =========================================================================*/    
  @Override
  final void performDumpFetch2 (GenericDumpFetch queue)
  {
    // dumpLock keeps concurrent dump starts on this cluster apart.
    synchronized (dumpLock)
    {
        final DumpFetchRequest job =
               CentralDumpFetch.instance.findAvailableDumpRequest (this);

        if (job == null)
        {
          Logger.log (64600,
                     "Dump Started without a DumpFetchRequest !");
          return;
        }

        HnasSmuNodeRecord node = null;
        
        String sn;
           
        for (Iterator it = nodes.iterator(); it.hasNext();)
        {
          node = (HnasSmuNodeRecord) it.next();

          sn = node.getPropertyValue (3);

          // The job's field 7 is matched against each node's serial (property 3), and the first
          // match gets the job.
          if (sn.equals (job.getField (7)))
          {
            break;
          }
            
          // node is reset after every miss, so it is null after the loop only when nothing
          // matched.
          node = null;
        }

        if (node != null)
        {
          node.startLogFetch (job);
          Logger.log (64100,
                           "CentralDumpFetch Initiated on Serial: " +
                           node.getPropertyValue (3));
        }

        else
        {
          Logger.log (64500,
                           "Dump Node Serial " +
                           job.getField (7) +
                           " Not Found, Dump Aborted");
          // An unmatched serial fails the job with status 5.
          job.setStatusWithMessage (5, "DumpFailed",
                                    job.getField (7) +
                                    " Not Found, Dump Aborted");
        }

    }
  }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    /*===================================================================
    
    Contact the server to get whatever status it has. For this, we
    need to log onto the console, and issue a "cluster-show". We then
    parse the output from that command in order to file the fields with
    the data.
        
     @param session  The configured (roughly) session object for doing our work
    
    =================================================================*/    
    @Override
    protected final int process (FileStoreDevice session)
    {
        // session is non-null only while process runs, and isQueryDue treats that as due.
        this.session = session;

        loadSettings();  // load cached runtime settings.

      // Track number of new events this round

      eventCount = 0;
      
      this.statusText = "Okay";
      label = "";

      // nodeMask and eventCount describe this poll only.
      nodeMask = 0L;

      int status = 1;

      SshSession ses = parent.openSession();

      // A null session from the parent counts as a failed logon and ends as status 2.
      boolean logonSuccess = ses != null;

      if (logonSuccess)
      {
        if (parent.isEmbedded())
        // The connection is already established ...
        {
          // An embedded connection is already logged on, so only the prompt is awaited.
          logonSuccess = ses.waitForPromptOrEnd (serverPrompt, 20, false);
        }
        
        else
        
          if (!ses.waitForPromptOrEnd ("Server: ", 20, false))
          {
            logonSuccess = false;
          }

          else
          {
            logonSuccess = authenticate (ses);
          }
      }

        if (logonSuccess)
        {
            // This is sent before any other command. Every later wait uses serverPrompt, the ":$ "
            // form read at logon.
            ses.send ("console-prompt-style-set legacy\n");
            ses.waitForPromptOrEnd (serverPrompt, 10, false);

            setStage (9);

            // This must come before updateNodePrompts and collectEvents. On a fresh cluster it
            // creates the node records from the cluster size, and without it those loops would
            // find no nodes.
            refreshClusterStatus (ses);

            // Now we also want to get the local server
            // information out of the nodes
            updateNodePrompts (ses);

            // This check comes only after refreshClusterStatus, because field 3, which names the
            // directory, may first be set from the UUID there. On failure the poll ends with 3.
            if (!verifyTargetDirectory())
            {
                ses.logOff();
                this.session = null;
                return 3;
            }

            collectEvents (ses);

            // This depends on the eventCount that collectEvents just produced.
            status = resolveEventStatus (status);

            // This runs last on the console. It sets the diagFileName values used by the download
            // loop below.
            fetchNodeDiagnostics (ses);

            ses.send ("exit\n");

            if (!parent.isEmbedded())
            {
                if (sscLoggedOn)
                {
                    ses.waitForPromptOrEnd (parent.getFieldString (20), 15, false);
                }
                else

                {
                    ses.waitForPromptOrEnd ("Server: ", 15, false);
                    ses.send ("q\n");  // Get out of Mesh
                }
              
                ses.send ("exit\n");
            }
        }

        if (ses != null)
            ses.logOff();

        // now that the ssc Shell has exited,  securely copy the files
        String fileName;
        boolean connected = false;
        SftpClient sftp = null;

        String prefix;
        File otherFile;

        for (Iterator it = nodes.iterator(); it.hasNext();)
        {
            HnasSmuNodeRecord pl = (HnasSmuNodeRecord) it.next();

            fileName = pl.diagFileName;

            if ((fileName != null) && (fileName.length() > 0))
            {
                if (!connected)
                {
                // One SFTP connection, to port 22 of interface 1's host, is opened for the first
                // node with a file and reused for the rest. If connecting fails, the next node
                // with a file tries again with a new client.
                IpAddressPort info =
                    new IpAddressPort (getInterface (1).getHost(), 22);

                sftp = new SftpClient (info.host, info.port, parent.getFieldString (19));            

                sftp.setDebug (Settings.hasFlags (4096));
            
                if (sftp.connect())
                {
                    connected = true;
                }
                }

              if (connected)
              {
                // The file is saved in the cluster directory under its remote name. The remote
                // copy is deleted only after a successful download.
                if (sftp.downloadFile (fileName, getDetail() + File.separatorChar + fileName))
                {
                  if (!sftp.deleteFile (fileName))
                  {
                    Logger.log (64506,
                               "Remote Delete Failed ! - " + fileName);
                  }
                Logger.log (64104,
                           "Downloaded: " + fileName);

                // it downloaded perfectly - get rid of all others of our kind !
                  
                  prefix = pl.getPropertyValue (3) +
                           "_diagnostics_";

                // Every other local file starting with "<serial>_diagnostics_" is deleted, leaving
                // only the newest download for each node.
                String[] names = new File (getDetail()).list();
                for (String name2 : names)
                {
                  if (!   name2.equals (fileName)
                      && name2.startsWith (prefix))
                    {
                      otherFile = new File (getDetail() + File.separatorChar + name2);
                      
                      if (!otherFile.delete())
                      {
                        Logger.log (64505,
                                   "Delete Failed ! - " + name2);
                      }
                    }
                  }
                }
              }
            }
        }

        if (connected)
        {
            sftp.disconnect();
        }
        
        if (!logonSuccess)
        {
            // A failed logon overrides any event status with 2.
            status          = 2;
            this.statusText = "Logon Failed";
        }

        else
        {
            int stat = status;

            // Statuses 6 and 4 from resolveEventStatus are kept. Any other status, including the
            // starting 1, is reported as "Okay".
            if ( stat != 6 &&
                 stat != 4)
            {
                status          = 1;
                this.statusText = "Okay";
            }
        }

      // A nonzero mask means at least one node fetched diagnostics this poll. 'D' is used when a
      // dump request is pending for this cluster, and 'P' otherwise.
      if (nodeMask != 0L)
      {
            DumpFetchRequest job =
                CentralDumpFetch.instance.findDumpRequest (this);

            if (job != null)
            {
                supportsType ('D');
            }

            else
            {
                supportsType ('P');
            }

            session.notifyState ("TD");
      }

      setStage (8);

      // This stores the node records first and then this record.
      allocatePosition ();

      // Clearing the session makes isQueryDue fall back to the time check.
      this.session = null;

      return (status);
    }

  //-------------------------------------------------------------------------
  /*==========================================================================
	
  Check the events we've collected, and decide whether they constitute a
  cluster Status change.
	
    =========================================================================*/    
  private int resolveEventStatus (int status)
  {

    // Until the cluster UUID has been read into field 3, events never change the status.
    if (getFieldString (3).equals ("NOT_SET"))
    {
      status = 1;
    }

    else


    if (eventsByTime.size() > 0)
    {
      // The cutoff is the latest diagnostic date across the nodes. It is the epoch when there are
      // no nodes.
      final Date cutoff = getLatestDiagTime();
        
      ClusterEvent e;
      LinkedList slist = ClusterEvent.flatten (eventsByTime);
        
        long menu = -1;
      // Walking from the tail, every event not before the cutoff is removed from the list and from
      // eventsByTime, and the walk stops at the first older event. Removing a map key drops every
      // event with that timestamp, so menu holds the last removed key and each timestamp is
      // removed only once.
      for (int i = slist.size() - 1; i >= 0; i--)
      {
        e = (ClusterEvent)slist.get (i);
        if (e.isBefore (cutoff))
          break;

        // eliminate this event from our consideration, once used

         slist.remove (i);

         // If the time value changes - clear the map
         if (e.timestamp.getTime() != menu)
         {
           menu = e.timestamp.getTime();

           eventsByTime.remove (menu);
           
         }
      }
        
      // The remaining events decide the status. It is 6 when this poll collected new events
      // (eventCount > 0), and otherwise 4 for older events still held.
      if (slist.size() > 0)
      {
        if (eventCount > 0)
        {
          if (eventCount == 1)
          {
            // With a single new event, the status text and label come from the event at the head
            // of the remaining list.
            e = (ClusterEvent)slist.get (0);

            status = 6;
            this.statusText = "Event " + e.getField (1);

            label = statusText + " - " + e.getField (7);

            nodeMask = 0L;
          }

          else 

          {
            status = 6;
            this.statusText = label = eventCount + " Events";
          }

          session.notifyState ("New:" + eventCount);
        }
      
        else
        
          {
          status = 4;
          
          if (slist.size() == 1)
              {
                    this.statusText = "Event " + ((ClusterEvent) slist.get (0)).getField (1);
              }

              else

              {
                    this.statusText = slist.size() + " Events";
              }

              session.notifyState ("Ev:" + slist.size());
            }
        }
      }
    
    return (status);
  }  

    // -------------------------------------------------------------------------
    /*==========================================================================
	
	Build the report archive for the requested report type.
	
    =========================================================================*/    
    @Override
    protected final void onChar (char type)
    {

      if (!isEnabled())
      {
      }
      
      else

      {
        // Construct a zip file containing the lot to be exchanged ..
    
        if (type == 'I')
        {
          setStage (12);
          // With incident reporting off, an 'I' request produces no archive at all.
          if (!reportIncidents)
          {
            Logger.log (64214,
                             "Incident Reports Not Allowed");
            return;
          }
        }

        DumpWriter os = new DumpWriter (this, "<siteid>_<serial>_<timestamp>_<unique>_hsmucluster.zip", type);

        try
        {
          os.beginEntry ("<siteid>_<serial>_<timestamp>_<unique>_hsmucluster.xml", null);

          StringBuilder sb = new StringBuilder (5000);
          char type2 = type;
          
          // ===== Build an XML string for the Dump report. Start with preamble.
          sb.append ("<?xml version=\"1.0\"?>\r\n");
          sb.append ("<Report>\r\n");
          
          // ===== Put the referral details into the report
          appendReport (sb, hideIpAddresses, type2);
          
          // ===== Put the SMU details into the report
          sb.append ("<SmuAccess index=\"");
          sb.append (getFieldString (INDEX_COLUMN));
          sb.append ("\" localip=\"");
          sb.append (getFieldString (MENU_NAME_COLUMN));
          sb.append ("\"/>\r\n");
  
          // ===== Put the cluster details into the report
          sb.append ("<Cluster size=\"");
          sb.append (getFieldString (NODE_COUNT_COLUMN));
          sb.append ("\" type=\"");
          sb.append (getFieldString (TYPE_COLUMN));
          sb.append ("\" status=\"");
          sb.append (getFieldString (NODE_STATUS_COLUMN));
          sb.append ("\" health=\"");
          sb.append (getFieldString (HEALTH_COLUMN));
          sb.append ("\" mode=\"");
          sb.append (getFieldString (MODE_COLUMN));
          sb.append ("\" name=\"");
          sb.append (getFieldString (CLUSTER_NAME_COLUMN));
          sb.append ("\" quoromowner=\"");
          sb.append (getFieldString (QUORUM_OWNER_COLUMN));
          sb.append ("\"/>\r\n");
  
          // ===== Put the node details into the report
          sb.append ("<Nodes>\r\n");
  
          HnasSmuNodeRecord n;
          for (Iterator it = nodes.iterator(); it.hasNext();)
          {
            n = (HnasSmuNodeRecord) it.next();

            sb.append ("<Node index=\"");
            sb.append (n.getPropertyValue (1));
            sb.append ("\" serial=\"");
            sb.append (n.getPropertyValue (3));
            sb.append ("\" diagnosticsfetchedat=\"");
            sb.append (n.getPropertyValue (5));
            sb.append ("\" softwareversion=\"");
            sb.append (n.getPropertyValue (4));
            sb.append ("\"/>\r\n");
          }

            sb.append ("</Nodes>\r\n");
  
          // ===== Put the events into the report, if required.
          if (type2 == 'I' && (eventCount > 0) && (eventsByTime != null) && (eventsByTime.size() > 0))
          {
            LinkedList al = ClusterEvent.flatten (eventsByTime);
            ClusterEvent e;

            // Only the events that arrived with the last fetch are included.
            sb.append ("<Events>\r\n");
            
            int i2 = 0;
            int size = eventCount;

            // Only the first eventCount entries of the flattened table are written, and never more
            // than the table holds.
            for (; i2 < size && i2 < al.size(); i2++)
            {
              e = (ClusterEvent)al.get (i2);
              sb.append (e.toXml());
            }
            sb.append ("</Events>\r\n");
          }
          
          else
          {
            sb.append ("<Events />\r\n");
          }
          
          sb.append ("</Report>\r\n");

          // getBytes() encodes with the platform default charset.
          byte[] bytes = sb.toString().getBytes();
          os.write (bytes, 0, bytes.length);
            
          // ===== Put the event logs into the report
  
          String path = getDetail();
  
            File f = new File (path);
  
          if (f.isDirectory())
          {
  
            InputStream fis;
            String name;
            File other;
    
              for (String name2 : f.list())
              {
              name = name2;
              other = new File (path + File.separatorChar + name);
              // Only regular files ending in "_EventLog.txt" or ".tgz" are candidates.
              if (!other.isFile() || !(name.endsWith ("_EventLog.txt") || name.endsWith (".tgz")))
                  {
                continue;  // not a relevant file
                  }

              if (type == 'I' && name.endsWith (".tgz"))
                    {
                continue;  // incident reports carry no diagnostic archives
                    }

              // For 'P' and 'D' with a nonzero mask, only archives are included, and only those of
              // nodes whose nodeMask bit is set.
              if ((type == 'P' || type == 'D')
                  &&  nodeMask != 0L)
                    {
                if (name.endsWith ("_EventLog.txt"))
                {
                  continue;
                }
                  
                  // The serial is the part of the name before "_diag", so "SN42_diagnostics_1.tgz"
                  // gives "SN42". If "_diag" is not found after the first character, the whole
                  // name is compared.
                  int index = name.indexOf ("_diag");

                String serialStr;
                      
                if (index > 0)
                      {
                  serialStr = name.substring (0, index);
                      }

                else

                      {
                    serialStr = name;
                }
              
               boolean found = false;

               int i2 = 0;
               int size4 = nodes.size();
              
                while (i2 < size4)
                {
                   HnasSmuNodeRecord pl = (HnasSmuNodeRecord) nodes.get (i2);
                  if (   serialStr.equals (pl.getPropertyValue (3))
                      && (nodeMask & (1 << (int)pl.getPropertyLong (1))) != 0L)
                  {
                    found = true;
                break;
                }

                  i2++;
                }

                if (!found)
                {
                  continue;
                        }
                    }
              

              // Avoid including diagnostic files with filenames that aren't recognized as being associated with 
              // nodes in this cluster.
              boolean found = false;

              Iterator it3 = nodes.iterator();
              while (it3.hasNext())
                  {
                final HnasSmuNodeRecord pl = (HnasSmuNodeRecord) it3.next();
                // Every file must also start with the serial of some node in this cluster.
                if (name.startsWith (pl.getPropertyValue (3)))
                      {
                    found = true;
                      }
                    }

                if (!found)
                      {
                    continue;
                  }

              // The entry keeps the file name, with ".tgz" replaced by "<srnum>.tgz".
              os.beginEntry ("<siteid>_<serial>_<timestamp>_<unique>_" +
                        name.replace (".tgz", "<srnum>.tgz"), null);
                fis = new FileInputStream (other);
                try
                {
                bytes = new byte[1024];
                int r;
                while ((r = fis.read (bytes)) > 0)
                {
                os.write (bytes, 0, r);
                }
                }
                finally
                {
                fis.close();
                }
              }
            }
          
          os.writeHeader (getDeviceIndex (), periodicType, 0);

            // A 'P' report is finished only when a node fetched diagnostics. A 'D' report is
            // flushed and always finished.
            if (type == 'P' && nodeMask != 0L)
            {
                os.finish (0, "User Request");
            }
        
            if (type == 'D')
            {
                os.flush();
                os.finish (0, "Dump Request");
            }
      }

        catch (IOException ex)
        {
          Logger.log (64607,
                     "FAILED TO CREATE REPORT ZIPFILE - " + ex);
        }

        // The writer is closed whether or not the report was built.
        os.close();
      }
    }

    //-------------------------------------------------------------------------
    /**** Reload the cached settings when the configuration has changed.
    */
    //.........................................................................
    private static void loadSettings()
    {
        // This method is static and shared by all clusters. It returns at once unless
        // Settings.isBeforeLoad is true for the last load time, which starts at the epoch.
        if (!Settings.isBeforeLoad (configLoadedAt))
        {
            return;
        }

        configLoadedAt = new Date();

        configDirectory = Settings.getStringOrDefault ("FileStore", "FileStore");
    
        hideIpAddresses = Settings.getBoolean ("HideIPaddresses");

        reportIncidents = Settings.getBoolean ("HNASreportIncidents");
    
        // DailyCall is in minutes after midnight; 720 is noon.
        dailyCallMinutes = Settings.getIntOrDefault ("DailyCall", 12 * 60);

        // The leading space and lower-casing let "NC09" or "nc09" anywhere in HnasPoll match.
        final String polling = " " + Settings.getStringOrDefault ("HnasPoll", "").toLowerCase();

        isNc09Poll = (polling.indexOf ("nc09") >= 0);
    }
  
    //-------------------------------------------------------------------------
    /**** Build the XML report for the given report type.
    */
    //.........................................................................
    private String buildReportXml (char type)
    {
        StringBuilder sb = new StringBuilder (5000);
        
        // ===== Build an XML string for the Dump report. Start with preamble.
        sb.append ("<?xml version=\"1.0\"?>\r\n");
        sb.append ("<Report>\r\n");
        
        // ===== Put the referral details into the report
        appendReport (sb, hideIpAddresses, type);
        
        // ===== Put the SMU details into the report
        sb.append ("<SmuAccess index=\"");
        sb.append (getFieldString (INDEX_COLUMN));
        sb.append ("\" localip=\"");
        sb.append (getFieldString (MENU_NAME_COLUMN));
        sb.append ("\"/>\r\n");

        // ===== Put the cluster details into the report
        sb.append ("<Cluster size=\"");
        sb.append (getFieldString (NODE_COUNT_COLUMN));
        sb.append ("\" type=\"");
        sb.append (getFieldString (TYPE_COLUMN));
        sb.append ("\" status=\"");
        sb.append (getFieldString (NODE_STATUS_COLUMN));
        sb.append ("\" health=\"");
        sb.append (getFieldString (HEALTH_COLUMN));
        sb.append ("\" mode=\"");
        sb.append (getFieldString (MODE_COLUMN));
        sb.append ("\" name=\"");
        sb.append (getFieldString (CLUSTER_NAME_COLUMN));
        sb.append ("\" quoromowner=\"");
        sb.append (getFieldString (QUORUM_OWNER_COLUMN));
        sb.append ("\"/>\r\n");

        // ===== Put the node details into the report
        sb.append ("<Nodes>\r\n");

        for (Iterator it = nodes.iterator(); it.hasNext();)
        {
          HnasSmuNodeRecord n = (HnasSmuNodeRecord) it.next();

            sb.append ("<Node index=\"");
          sb.append (n.getPropertyValue (1));
            sb.append ("\" serial=\"");
          sb.append (n.getPropertyValue (3));
            sb.append ("\" diagnosticsfetchedat=\"");
          sb.append (n.getPropertyValue (5));
            sb.append ("\" softwareversion=\"");
          sb.append (n.getPropertyValue (4));
            sb.append ("\"/>\r\n");
        }

        sb.append ("</Nodes>\r\n");

        // ===== Put the events into the report, if required.
        if (type == 'I' && (eventCount > 0)
          && (eventsByTime != null) && (eventsByTime.size() > 0))
        {
          LinkedList al = ClusterEvent.flatten (eventsByTime);
          ClusterEvent e;

          // Only the events that arrived with the last fetch are included.
          sb.append ("<Events>\r\n");
          
            for (int i = 0; i < eventCount && i < al.size(); i++)
          {
                e = (ClusterEvent)al.get (i);
                sb.append (e.toXml());
            }
            sb.append ("</Events>\r\n");
          }
          
          else
          {
            sb.append ("<Events />\r\n");
          }
        
        sb.append ("</Report>\r\n");

        return (sb.toString());
    }

    //-------------------------------------------------------------------------
    /*==========================================================================
	
	Lets each node allocate its position, then stores this record.
	
     @return The record id.
	
    =========================================================================*/    
    @Override
    final long allocatePosition()
    {
      HnasSmuNodeRecord pl;
    
      for (Iterator it = nodes.iterator(); it.hasNext();)
    {
        pl = (HnasSmuNodeRecord) it.next();
     
        pl.allocatePosition();
      }
    
      DataStore.writeRecord (this);
    
      return (position);
    }

    // -------------------------------------------------------------------------    
    /*==========================================================================
	
	Compute the status of the HDS Server
	
     @return The fixed status code of this cluster.
	
    =========================================================================*/    
    @Override
    final int computeStatus (XmlNode port)
    {
        return (29);
    }  

  //-------------------------------------------------------------------------
  /*==========================================================================
	
  This method is overridden to generate a scripting entry for the server
  being managed.
	
  @param prefix A standard prefix for the entry.
	
  =========================================================================*/    
  @Override
  protected final String getExtraScript (String prefix)
  {
    final StringBuilder scr = new StringBuilder (1000);

    final NetworkAddress runtime = getInterface (1);

    scr.append (prefix + propertyNames[6] +
                 "=\"" + ByteUtils.escape (runtime.getHost()) + "\";\r\n");

    return (scr.toString());
  }

  // -------------------------------------------------------------------------    
  /*==========================================================================
  
    Append report fields that are peculiar to subclasses.
  
    =========================================================================*/    
  @Override
  protected final XmlElement getExtraReport ()
  {
    final XmlElement element = new XmlElement ("deviceSpecificSetting");
    
    final NetworkAddress runtime = getInterface (1);
    
    // set each attribute
    element.setAttribute (propertyNames[6].substring (1),
                          ByteUtils.escape (runtime.getHost()));    
    return (element);
  }


	//-------------------------------------------------------------------------
  //-------------------------------------------------------------------------
  /*==========================================================================
  
  Logs on to the cluster console, through an SSC session when SSC
  credentials are set, and reads the server prompt.
  
    =========================================================================*/    
  private boolean authenticate (SshSession ses)
  {
    sscLoggedOn = false;

    // An embedded parent already holds the console, so nothing is sent and sscLoggedOn stays
    // false.
    if (parent.isEmbedded())  // nothing to do here
    {
      return (true);
    }

    // Without both SSC credentials, the index field is sent as the answer to the "Server: " prompt
    // that process waited for.
    if (getFieldString (SSC_USERNAME_COLUMN).equals ("NOT_SET") ||
        getFieldString (SSC_PASSWORD_COLUMN).equals ("NOT_SET"))
    {
        ses.send (getFieldString (INDEX_COLUMN) + "\n");

        session.notifyState ("XL");
    }

    else



        {
        // Before starting, we need to make sure we disconnect ..

        ses.send ("q\n");

        // After leaving with q, this waits for the parent's prompt (its field 20) before starting
        // ssc.
        ses.waitForPromptOrEnd (parent.getFieldString (20), 15, false);

        // At this point we begin a SSC session; keep the password out of the debug output
        
        ses.setDebug (false);

        // With debug flag 4096, the ssc command is logged with the password masked.
        if (Settings.hasFlags (4096))
        {
            Logger.log (64118,
                        "ssc --noconsolelogging -u " +
                        getFieldString (SSC_USERNAME_COLUMN) +
                        " -P <password> " + getFieldString (MENU_NAME_COLUMN) + "\n");
        }
        
        ses.send ("ssc --noconsolelogging -u " +
                   getFieldString (SSC_USERNAME_COLUMN) +
                   " -P " + getFieldString (SSC_PASSWORD_COLUMN) +
                   " " + getFieldString (MENU_NAME_COLUMN) + "\n");

            // Debug output is restored only after the line holding the password has been sent.
            ses.setDebug (Settings.hasFlags (4096));
      
        // sscLoggedOn decides how process leaves the console: back to the parent prompt, rather
        // than "Server: " followed by q.
        sscLoggedOn = true;

        session.notifyState ("SL");
      }

    // Both paths expect "MAC ID" within 30 seconds. The lines received up to then must contain the
    // Server Name line for readServerPrompt.
    if (ses.waitForPromptOrEnd ("MAC ID",
                                30,
                                false))
    {
      List received = ses.getReceived();

      if (received.isEmpty())
      {  
        return (false);
      }
      
      else
      {
        return (readServerPrompt(ses, received));
      }
    }
    
    else
    
    {
      return (false);
    }
  }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    /*==========================================================================
	
	Ensure the target directory for storage exists, and create it if need be.
	
    =========================================================================*/    
    private boolean verifyTargetDirectory ()
    {
      String path = getDetail();
      
      File f = new File (path);
      
      if (!f.isDirectory())
      {
        if (!f.mkdirs())
        {
          Logger.log (64612, "FAILED TO ESTABLISH TARGET DIRECTORY: " + path);
          updateStatus (15, 3);
          setFieldValue (5, "Directory Error");
          return (false);
        }
      }
      
      return (true);
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    /*==========================================================================
	
	Sets the menu name field.
	
    =========================================================================*/    
    final void setLocalIp (String s)
    {
      fieldTable[MENU_NAME_COLUMN].setValue (s);
    }
        

    //-------------------------------------------------------------------------
    /*==========================================================================
    
    Log a summary of this cluster and its nodes.
    
    =========================================================================*/    
    @Override
    final void showStorage2()
    {
      Logger.log (64000, "");
      Logger.log (64213,
                       getDisplayLabel() + " SMU Server: " + toString() +
                       ", Index [" + fieldTable[INDEX_COLUMN].getValue() + "], "
                        + ((parent == null) ? "NO PARENT" : ("SMU AT " + parent.getInterface (1).getHost ())));
                        
      getInterface (1);
      
      if (portA != null)
        portA.setLabel ("Port A");
      
      for (Iterator it = nodes.iterator(); it.hasNext();)
      {
        HnasSmuNodeRecord st = (HnasSmuNodeRecord) it.next();
        st.logNode();
      }
    }

}
