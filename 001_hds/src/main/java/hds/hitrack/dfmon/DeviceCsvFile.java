/*
 * Writes every device in the device chain to a CSV file and rebuilds the device store from such a
 * file. exportCsv walks the chain from Device.lookupDevice() through lookupDeviceFor() until it
 * reaches null. For each device it decodes the status bits into a CER tag, a type name, addresses
 * and ports, and writes one comma-terminated row. importCsv first empties the data store and the
 * file store, then parses each line into up to 15 fields and builds the matching device class from
 * the type name. After all lines are read, it links each cluster record to the dump-fetch record
 * that has the same location.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

final class DeviceCsvFile
{
  private static final int msgBase = 46000;

  /**
   * Marker for TLS addresses: importCsv strips it from the location and serial columns and sets a
   * status bit, and csvField writes it back in front of the host.
   */
  private static final String sslPrefix = "SSL_";

  public DeviceCsvFile() {} //NOP

  //
  //----------------------------------------------------------------------------
  //
  private void clearFileStore() {
    String      fileStoreRoot;
    File        file;

    // The root directory comes from the "FileStore" setting and defaults to a relative "FileStore"
    // directory; if the root does not exist, there is nothing to clear.
    fileStoreRoot  = ConfigManager.getStringOrDefault("FileStore", "FileStore");

    if (!(file = new File(fileStoreRoot)).exists())
      return;

    if (!file.isDirectory()) {
      Logger.log(46603, "FILESTORE " + fileStoreRoot + " IS NOT A DIRECTORY !");
      return;
    }

    String[]      files;
    files       = file.list();
    // Only subdirectories of the root are removed; plain files at the top level stay where they
    // are.
    for (int xx = 0; xx < files.length; xx++) {
      String      name;
      name        = fileStoreRoot + File.separatorChar + files[xx];
      file        = new File(name);
      // the HTMON directory is kept
      if (file.isDirectory() && ! "HTMON".equals(files[xx]))
        deleteRecursively(name);
    }
  }

  //
  //----------------------------------------------------------------------------
  //
  private void deleteRecursively(String basePath) {
    File        file;
    String[] files;

    // Children are deleted before their directory because File.delete only removes a directory
    // once it is empty; subdirectories recurse first.
    file        = new File(basePath);
    files       = file.list();

    for (int xx = 0; xx < files.length; xx++) {
      String      name;
      File        entry;
      name        = basePath + File.separatorChar + files[xx];
      entry       = new File(name);
      if (entry.isDirectory())
        deleteRecursively(name);
      else
      if (!entry.delete())
        Logger.log(46609, "COULD NOT DELETE: " + name);
    }
    // Removes the now emptied directory itself.
    file.delete();
  }


  //
  //----------------------------------------------------------------------------
  //
  private static void writeXmlExport(String xmlFile) {

    // Writes an XML header and a Devices element, with the type name of each device in the chain
    // between its tags; an IOException is logged and the export ends.
    Logger.log(100, "XML Export to: " + xmlFile);

    try {
      BufferedWriter      xmlo;

      xmlo      = new BufferedWriter(new FileWriter(xmlFile));
      xmlo.write("<?xml version=\"1.0\"?>\r\n");
      xmlo.write("<Devices>\r\n");

      // walk thru all devices ...
      Device      device;
      device      = Device.lookupDevice();
      while (device != null) {
        xmlo.write(device.getTypeName());
        device  = device.lookupDeviceFor();
      }
      xmlo.write("</Devices>\r\n");
      xmlo.close();
    }
    catch (IOException ie) {
      Logger.log(46600, "FAILED TO WRITE XML EXPORT [" + xmlFile + "] - " + ie);
    }
  }

  /**
   * Each row has 15 comma-terminated columns: fields 0, 1, 3 and 4; the hosts of interfaces 1 and
   * 2; the CER tag; the type; the names of interfaces 1 and 2; a third host or a NAVI interface;
   * two ports; field 2; and a control host.
   */
  public final void exportCsv(String csvFile) {
    String      port0, port1, naviIf;
    NetworkAddress  addr0, addr1, addrN, addrCtrl;
    Device      device;

    Logger.log(101, "exporting to: " + csvFile);
    BufferedWriter      cso = null;
    try {

      cso       = new BufferedWriter(new FileWriter(csvFile));
      // walk thru all devices ...
      device    = Device.lookupDevice();
      while (device != null) {
        int status;
        // All column choices below are read from this one status word: bits 0x30000000 give the
        // CER tag, the low nibble marks NM, and 0xf000 picks the device family.
        status  = device.getStatusBits();

        port0   = "";
        port1   = "";

        // for NM's, the type is prefixed with an NM tag
        String extendedType, cerTag;
        // For example, status 0x20003013 gives cerTag "CERlocal", an "NM" type prefix, family
        // 0x3000 and subtype 0x010.
        switch (status & 0x30000000) {
        case 0x10000000: cerTag = "CERno"; break;
        case 0x20000000: cerTag = "CERlocal"; break;
        case 0x30000000: cerTag = "CERyes"; break;
        default:         cerTag = ""; break;
        }
        extendedType = ((device.getStatusBits() & 0xf) == 3) ? "NM" : "";

        addr0   = device.getInterface(1);
        addr1   = null;
        addrN   = null;
        addrCtrl = null;
        naviIf  = "";

        // Family 0x1000 takes its type name from field 17, where importCsv stores it; the other
        // families map the status to an export name through DeviceKind.
        switch (status & 0xf000) {
        case 0x1000:
          extendedType = extendedType + device.getFieldString(17);
          addr1   = device.getInterface(2);
          port1   = device.getFieldString(20);
          break;
        case 0x2000:
          port1   = device.getFieldString(19);
          port0   = device.getFieldString(20);
          extendedType = extendedType + DeviceKind.getByCode(status).getExportName();
          addr1   = device.getInterface(2);
          break;
        case 0x3000:
          extendedType = extendedType + DeviceKind.getByCode(status).getExportName();
          addr1   = device.getInterface(2);
          // The subtype in bits 0xff0 chooses which field holds the port; only subtype 0x10 also
          // has third and control interfaces.
          switch(status & 0xff0) {
          case 0x10:
            port0   = device.getFieldString(19);
            addrN   = device.getInterface(3);
            addrCtrl = device.getInterface(4);
            break;
          case 0x40:
            port0   = device.getFieldString(19);
            break;
          case 0x50:
            port0   = device.getFieldString(19);
            break;
          case 0x70:
          case 0x270:
            port0   = device.getFieldString(23);
            break;
          case 0x80:
            port1   = device.getFieldString(19);
            break;
          case 0xa0:
          case 0x1a0:
            port1   = device.getFieldString(19);
            break;
          case 0xb0:
            port1   = device.getFieldString(19);
            break;
          case 0xc0:
            port1   = device.getFieldString(19);
            break;
          case 0xf0:
            port0   = device.getFieldString(19);
            break;
          case 0x100:
            port0   = device.getFieldString(19);
            break;
          case 0x110:
            port0   = device.getFieldString(19);
            port1   = device.getFieldString(20);
            break;
          case 0x180:
            port1   = device.getFieldString(20);
            break;
          default :
            break;
          }
          break;
        case 0x4000:
          port1   = device.getFieldString(19);
          port0   = device.getFieldString(20);
          extendedType = extendedType + DeviceKind.getByCode(status).getExportName();
          addr1   = device.getInterface(2);
          naviIf  = device.getFieldString(21);
          break;
        default:
          break;
        }

        // Each value goes through quoteCsv so that a comma inside it does not split the column
        // when the file is read back.
        cso.write(quoteCsv(device.getFieldString(0)));      cso.write(',');
        cso.write(quoteCsv(device.getFieldString(1)));      cso.write(',');
        cso.write(quoteCsv(device.getFieldString(3)));      cso.write(',');
        cso.write(quoteCsv(device.getFieldString(4)));      cso.write(',');
        cso.write(csvField(device, addr0));    cso.write(',');
        cso.write(csvField(device, addr1));    cso.write(',');
        // The CER tag is written unquoted, and it is empty when neither CER bit is set.
        cso.write(cerTag);  cso.write(',');
        cso.write(quoteCsv(extendedType)); cso.write(',');
        if (addr0 != null)  cso.write(quoteCsv(addr0.getInterfaceName()));
        cso.write(',');
        if (addr1 != null)  cso.write(quoteCsv(addr1.getInterfaceName()));
        cso.write(',');
        // A device with a third interface writes its host here; otherwise this column holds the
        // NAVI interface, which only family 0x4000 fills.
        if (addrN != null)
             cso.write(csvField(device, addrN));
        else cso.write(quoteCsv(naviIf));
        cso.write(',');
        cso.write(quoteCsv(port0));       cso.write(',');
        cso.write(quoteCsv(port1));       cso.write(',');
        cso.write(quoteCsv(device.getFieldString(2)));      cso.write(',');
        if (addrCtrl != null)
          cso.write(csvField(device, addrCtrl));
        // Every row ends with a comma even when the control column is empty.
        cso.write(',');
        cso.newLine();

        device = device.lookupDeviceFor();
      }

      // Flushes the log before closing; the writer is closed again in finally, which has no effect
      // once it is already closed.
      Logger.flush();

      cso.close();


    }
    catch (RuntimeException re) {
      // Runtime exceptions go to the ErrorReport; any other exception is only logged.
      new ErrorReport(re);
    }
    catch (Exception ie) {
      Logger.log(602, "EXPORT FAILED! - " + ie);
    }
    finally {
      // Makes sure the file is closed when an exception ends the loop early.
      if (cso != null)
        try { cso.close(); } catch (IOException ce) { }
    }
  }



  /**
   * Replaces all stored devices with those in the file, so the store and the file store are wiped
   * before the first line is read. Exceptions are caught here: a RuntimeException goes to
   * ErrorReport and any other one is logged, and in both cases the line being read is included.
   */
  public final void importCsv(String csvFile) {
    String[]      fields;
    BufferedReader  csvi;
    StringBuffer    token;
    String        line, emptyField;
    int           fldno, fldlen, tmpi;
    boolean       inquote;
    HashMap<String, HsmuDumpFetch>  iscsiDfMap; // SMU devices by location, to link clusters
    iscsiDfMap    = new HashMap<>();
    LinkedList<HnasCluster>    iscsiUnitList;
    iscsiUnitList = new LinkedList<>();

    line  = "";
    // At most 15 columns are kept; any text after the fifteenth field is dropped.
    fields  = new String[15];
    fldlen  = 15;

    emptyField  = "";
    token       = new StringBuffer(50);
    inquote     = false;
    csvi        = null;
    try {
      // Caching is switched off for the bulk load and switched back on only after the last line.
      DataStore.clearDataStore();
      DataStore.setCacheEnabled(false);

      clearFileStore();
      csvi      = new BufferedReader(new FileReader(csvFile));
      while ((line = csvi.readLine()) != null) {
        if (ConfigManager.hasFlags(0x10))
          Logger.log(406, "line: " + line);

        // Resetting every slot to "" lets a short line read fields it never filled, such as
        // fields[5], without a null check.
        for (int xx = 0; xx < fldlen; xx++)
          fields[xx] = emptyField;

        fldno = 0;
        inquote = false;
        // A quote toggles the quoted state and is itself dropped, so a comma between quotes stays
        // in the value; the line a,"b,c",d gives the three fields a, b,c and d.
        for (int xx = 0; (xx < line.length()) && (fldno < fldlen); xx++) {
          char    ch;
          ch    = line.charAt(xx);
          if (ch == '"') {
            inquote = !inquote;
            continue;
          }
          if ((!inquote) && (ch == ',')) {
            if (fldno < fldlen)
              fields[fldno++] = token.toString();
            token.setLength(0);
            continue;
          }
          token.append(ch);
        }
        // The text after the last comma is stored as one more field, so a line ending in a comma
        // gives a final empty field.
        if (fldno < fldlen)
          fields[fldno++] = token.toString();
        token.setLength(0);
        // Lines with fewer than 5 fields are skipped without a log message.
        if (fldno < 5) continue;

        String name     = fields[0];
        String field    = fields[1];
        String zoneEth  = fields[2];
        String siteId   = fields[3];
        String location = fields[4];
        String serial   = fields[5];

        String typeName    = "unknown";
        String zoneCtrlIp  = "";
        String zoneCtrlVer = "";
        String iscsi   = "";
        String scmIp1  = "";
        String ctrlPort= "";
        String cerTag  = "";
        String nasHost = "";
        String ftpPort = "";
        boolean modified = false;

        // shorter lines come from older files: fall through on purpose
        switch (fldno) {
        case 7:
          typeName= fields[6];
          break;
        case 15:
          ftpPort = fields[14];
        case 14:
          nasHost = fields[13];
        case 13:
          ctrlPort= fields[12];
        case 12:
          iscsi   = fields[10];
          scmIp1  = fields[11];
          cerTag  = fields[6];
        case 10:
          zoneCtrlIp = fields[8];
          zoneCtrlVer= fields[9];
        case 8:
          typeName= fields[7];
          break;
        default:
          break;
        }
        // An "nm" prefix is stripped before the lookup and remembered, so "NMfoo" is looked up as
        // "foo" and the device is later raised with updateStatus(15, 3).
        typeName    = typeName.trim().toLowerCase();
        boolean nm  = false;
        if (typeName.startsWith("nm")) {
          nm        = true;
          typeName  = typeName.substring(2);
        }
        boolean setTlsFg = false;
        if (location.toUpperCase().startsWith(sslPrefix)) {
          location  = location.substring(sslPrefix.length());
          setTlsFg  = true;
        }
        if (serial.toUpperCase().startsWith(sslPrefix)) {
          serial    = serial.substring(sslPrefix.length());
          setTlsFg  = true;
        }

        DeviceKind  devType;
        int         type;
        devType   = DeviceKind.getByExportName(typeName);
        type      = devType.getCode();

        if (ConfigManager.hasFlags(1))
          Logger.log(46408, "Import type " + typeName + " as " + devType.getDescription());

        // The name "df" always maps to family 0x1000, whatever code DeviceKind returns for it.
        if ("df".equalsIgnoreCase(typeName))
          type  = 0x1000;

        Device        csvDevice;
        csvDevice   = null;
        switch (type & 0xf000) {
        case 0x1000:
          // These codes skip the whole line through continue, so nothing further is built or
          // written for it.
          if (type == 0x1040) {
            Logger.log(107, "Ignoring!: " + line);
            continue;
          }
          if (type == 0x1090) {
            Logger.log(107, "Ignoring!: " + line);
            continue;
          }
          if (type == 0x10a0) {
            Logger.log(107, "Ignoring!: " + line);
            continue;
          }
          if (type == 0x10b0) {
            Logger.log(107, "Ignoring!: " + line);
            continue;
          }
          csvDevice = new DeviceRecord(name, field, siteId, typeName, location, serial);
          NetworkAddress     visibleIf;
          // A zone controller version renames interface 2, and that interface is written at once,
          // separately from the device record.
          if ((zoneCtrlVer.length() > 0) && ((visibleIf = csvDevice.getInterface(2)) != null)) {
            modified = true;
            visibleIf.setInterfaceName(zoneCtrlVer);
            DataStore.writeRecord(visibleIf);
          }
          if (setTlsFg)
            csvDevice.updateStatus(0, 0x200000);
          // An empty control port is stored as "None" in field 20.
          if (ctrlPort == null || ctrlPort.length() <= 0)
            ctrlPort = "None";
          csvDevice.setFieldValue(20, ctrlPort);
          modified  = true;
          break;
        case 0x2000:
          csvDevice = new FibreDevice(name, field, zoneEth, siteId, location, serial, ctrlPort);
          // Keeps the subtype bits 0xff0 from the parsed code on the new fibre device.
          csvDevice.updateStatus(0xff0, type & 0xff0);
          if (scmIp1.length() <= 0)
            scmIp1 = "None";
          csvDevice.setFieldValue(20, scmIp1);
          modified  = true;
          break;
        case 0x3000:
          switch(type) {
          case 0x3010:
            csvDevice = new Ds7000Record(name, field, siteId, location, serial, iscsi, ftpPort, scmIp1);
            break;
          case 0x3030:
            csvDevice = new HdiCollector(name, field, siteId, location, serial);
            break;
          case 0x3040:
            csvDevice = new TelemetryReporter(name, field, zoneEth, siteId, location, scmIp1);
            break;
          case 0x3050:
            csvDevice = new HpeDumpCollector(name, field, zoneEth, siteId, location, scmIp1);
            break;
          case 0x3060:
            csvDevice = new IcmpDevice(name, field, siteId, location);
            break;
          case 0x3070:
          case 0x3270: {
            String  appTag;
            appTag= "HTTP_";
            boolean isApp = false;
            // An HTTP_ prefix on the location is stripped and recorded through status bit
            // 0x200000.
            if (location.toUpperCase().startsWith(appTag)) {
              location = location.substring(appTag.length());
              isApp = true;
            }
            if (type == 0x3270)
              csvDevice=new Cb2500Record(name, field, siteId, location);
            else
              csvDevice=new Cb500Record(name, field, siteId, location);
            if (isApp)
              csvDevice.updateStatus(0, 0x200000);
            csvDevice.setFieldValue(23, scmIp1);
            modified = true;
            break;
          }
          case 0x3080: {
            HsmuDumpFetch dumpFetch;
            dumpFetch = new HsmuDumpFetch(name, field, zoneEth, siteId, location, ctrlPort);
            // Dump-fetch records are indexed by location for the cluster linking after the loop; a
            // later line with the same location replaces the earlier one.
            iscsiDfMap.put(location, dumpFetch);
            csvDevice = dumpFetch;
            break;
          }
          case 0x30a0:
            csvDevice = new UcpDirector(name, field, zoneEth, siteId, location, ctrlPort);
            break;
          case 0x30b0:
            csvDevice=new DumpFileStore(name, field, siteId, location, serial, ctrlPort);
            break;
          case 0x30c0:
            csvDevice = new S2100Record(name, field, siteId, location, ctrlPort);
            break;
          case 0x30f0:
            csvDevice = new HciPoller(name, field, zoneEth, siteId, location, scmIp1);
            break;
          case 0x3100:
            csvDevice = new AutomatorCollector(name, field, zoneEth, siteId, location, scmIp1);
            if (setTlsFg) {
              csvDevice.updateStatus(0, 0x100000);    // ssl
              modified  = true;
            }
            break;
          case 0x3110:
            csvDevice = new HcpCsCollector(name, field, siteId, location, scmIp1);
            csvDevice.setFieldValue(20, ctrlPort);
            modified  = true;
            break;
          case 0x3170: {
            String httpTag;
            httpTag  = "HTTP_";
            boolean isHttp = false;
            if (location.toUpperCase().startsWith(httpTag)) {
              location = location.substring(httpTag.length());
              isHttp = true;
            }
            csvDevice = new Cr220Record(name, field, siteId, location);
            if (isHttp) {
              csvDevice.updateStatus(0, 0x200000);
              modified  = true;
            }
            break;
          }
          case 0x3180: {
            HnasCluster hnasCluster;
            hnasCluster=new HnasCluster(name, field, zoneEth, siteId, location, ctrlPort);
            // Clusters are only collected here, because their dump-fetch record may come on a
            // later line.
            iscsiUnitList.add(hnasCluster);
            csvDevice = hnasCluster;
            break;
          }
          case 0x31a0:
            csvDevice = new ReportCollector(name, field, zoneEth, siteId, location, ctrlPort);
            break;
          // Unknown subtypes are logged, and csvDevice stays null, so the shared steps below are
          // skipped.
          default:
            Logger.log(107, "Ignoring!: " + line);
            break;
          }
          break;
        case 0x4000:
          if (type == 0x4010)
            csvDevice = new VspGfDevice(name, field, siteId, location, serial, ctrlPort);
          if (type == 0x4020)
            csvDevice = new VspE990Monitor(name, field, siteId, location, serial, ctrlPort);
          csvDevice.setFieldValue(20, scmIp1);
          csvDevice.setFieldValue(21, fields[10]);
          modified  = true;
          break;
        default:
          Logger.log(107, "Ignoring!: " + line);
          break;
        }

        // These steps run for every device that was built: interface naming, CER bits, the site
        // check, the type name and the NAS host.
        if (csvDevice != null) {
          NetworkAddress  csvInterface;
          if ((zoneCtrlIp.length() > 0) && ((csvInterface = csvDevice.getInterface(1)) != null)) {
            modified  = true;
            csvInterface.setInterfaceName(zoneCtrlIp);
            DataStore.writeRecord(csvInterface);
          }
          // The tags map to the same bits 0x30000000 that exportCsv decodes: CERno is 0x10000000,
          // CERlocal 0x20000000 and CERyes 0x30000000.
          tmpi      = 0;
          if ("cerlocal".equalsIgnoreCase(cerTag))
            tmpi    = 0x20000000;
          else if ("cerno".equalsIgnoreCase(cerTag))
            tmpi    = 0x10000000;
          else if ("ceryes".equalsIgnoreCase(cerTag))
            tmpi    = 0x30000000;
          if (tmpi != 0) {
            csvDevice.updateStatus(0x30000000, tmpi);
            modified  = true;
          }

          // check siteid and log
          if ((siteId == null) || (siteId.length() <= 0)) {
            csvDevice.updateStatus(15, 3);
            csvDevice.setFieldValue(5, "No Site-ID"); // message
            modified  = true;
          }
          // Field 17 keeps the lower-cased type without its "nm" prefix; exportCsv reads this
          // field back for family 0x1000.
          csvDevice.setFieldValue(17, typeName);
          // mark type NM as major
          if (nm) {
            csvDevice.updateStatus(15, 3);
            modified  = true;
          }
          if (nasHost.length() > 0) {
            csvDevice.setFieldValue(2, nasHost);
            modified  = true;
          }
          // The record is written only when a step above changed it.
          if (modified)
            DataStore.writeRecord(csvDevice);
          Logger.flush();
        }
      }  // end line read
      // Caching is on again before the cluster records are updated and written.
      DataStore.setCacheEnabled(true);
      csvi.close();
      // post process iscsiUnits
      for (HnasCluster hnasCluster : iscsiUnitList) {
        HsmuDumpFetch dumpFetch;
        // A cluster is linked through the value it returns for field -112, which is matched
        // against the location keys of the dump-fetch map.
        dumpFetch = iscsiDfMap.get(hnasCluster.getFieldString(-112));
        if (dumpFetch != null) {
          dumpFetch.addServer(hnasCluster);
          // Fields 19 and 14 of the cluster store the id of the dump-fetch record and the id of
          // its first interface; both records are then written.
          hnasCluster.setFieldLong(19, dumpFetch.getId());
          hnasCluster.setFieldLong(14, dumpFetch.getInterface(1).getId());
          DataStore.writeRecord(hnasCluster);
          DataStore.writeRecord(dumpFetch);
        }
        else {
         // no matching SMU, log
         hnasCluster.updateStatus(15, 3);
         hnasCluster.setFieldValue(5, "No SMU Defined");
         Logger.log(46508, "No Corresponding SMU for " + hnasCluster.toString());
         DataStore.writeRecord(hnasCluster);
        }

      }
      return;
    }
    catch (RuntimeException re) {
      Logger.log(604, "RunTime Exception: " + line);
      new ErrorReport(re);
    }
    catch (Exception ie) {
      Logger.log(605, "Exception: " + line);
      System.out.println("EXCEPTION! " + ie);
    }
    finally {
      if (csvi != null)
        try { csvi.close(); } catch (IOException ce) { }
    }

  }

  // **************************************************************************
  // *
  // * Look up the security id of a community name; an entry is added
  // * for it if none exists yet.
  private static String resolveName(String name) {
    // Returns "" for an empty name. Otherwise it scans every registered entry of kind 1 and
    // returns field 0 of the first entry whose field 1 equals the name.
    String      rsecid;
    if (name.length() <= 0)
      return "";

    String[]      secids;
    CommunitySecurity  commStr;

    secids      = SecurityRegistry.listIds(1);
    for (int xx = 0; xx < secids.length; xx++) {
      commStr   = (CommunitySecurity) SecurityRegistry.lookup(secids[xx]);
      rsecid    = commStr.getField(1);
      if (rsecid.equals(name))
        return commStr.getField(0);
    }

    commStr     = new CommunitySecurity(name);
    SecurityRegistry.register(commStr);

    // A newly registered entry is answered with the name itself, not with a field of that entry.
    return name;
  }

  // Look up the security id of a user/password pair; an entry is added
  // for it if none exists yet.
  private static String resolvePair(String user, String pass) {
    // Both values must be non-empty; otherwise "" is returned and nothing is registered.
    if ((user.length() <= 0) || (pass.length() <= 0))
      return "";

    String[]      secids;
    SecuritySnmpV3      snmpV3;
    secids      = SecurityRegistry.listIds(4);
    for (int xx = 0; xx < secids.length; xx++) {
      snmpV3    = (SecuritySnmpV3) SecurityRegistry.lookup(secids[xx]);
      if (snmpV3.getField(1).equals(user)
      &&  snmpV3.getField(2).equals(pass))
        return snmpV3.getField(0);
    }

    snmpV3      = new SecuritySnmpV3(user);
    // A new entry stores the password as auth password 2 and is registered; the user name is
    // returned as its id.
    snmpV3.storeAuthPassword(2, pass);
    SecurityRegistry.register(snmpV3);

    return user;
  }


  // **************************************************************************
  // *
  // * Quote a CSV field if it contains a comma.
  // *
  private static String quoteCsv(String input) {

    int         cx;

    // Only values that contain a comma are wrapped in quotes; "a,b" becomes "\"a,b\"", and the
    // importCsv parser removes those quotes again.
    if ((cx = input.indexOf(',')) < 0)
      return input;

    StringBuffer  stringBuffer;
    stringBuffer= new StringBuffer(input.length()+2);

    stringBuffer.append('"');
    stringBuffer.append(input);
    stringBuffer.append('"');

    return stringBuffer.toString();
  }

  // **************************************************************************
  // *
  // * Address field of a device row, prefixed with SSL_ where the device uses it
  // *
  private String csvField(Device device, NetworkAddress netIf) {
    String      type;
    int         status;

    // Returns "" when either argument is null, so an absent interface gives an empty column.
    if ((device == null) || (netIf == null))
      return "";

    type    = "";

    status  = device.getStatusBits();

    if ((((status & 0xf000) == 0x1000) && ((status & 0x200000) != 0))
    ||  (((status & 0xf000) == 0x3000) && ((status & 0x100000) != 0)))
      type  = sslPrefix;

    return quoteCsv(type + netIf.getHost());
  }
}
