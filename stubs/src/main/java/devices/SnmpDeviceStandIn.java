// Stand-in for an SNMP-managed device (a switch, a blade chassis, a storage node: a device, not
// rebuilt), for tests and tries on this machine. It listens on UDP 127.0.0.1 and answers GET,
// GETNEXT and GETBULK for SNMP v1, v2c and v3 (USM) on snmp4j. Every answer comes from the walk
// file it is given, read again when the file changes, one a line ("#" starts a comment):
//   OID = TYPE: value          an object, as snmpwalk prints it (TYPE: STRING, Hex-STRING, INTEGER,
//                              OID, Gauge32, Counter32, Counter64, Timeticks, IpAddress; "OID = ""
//                              is an empty string; an INTEGER may read name(3))
//   community NAME             a community the device takes (without one it takes any)
//   user NAME [MD5|SHA AUTHPASSWORD [DES|AES|3DES PRIVPASSWORD]]   an SNMPv3 user
// Run: java -cp stubs.jar devices.SnmpDeviceStandIn PORT WALKFILE   (0: any free port, printed)
package devices;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import telbeno.Smi;
import telbeno.TelbeNoException;

public final class SnmpDeviceStandIn implements Closeable {
  private final Path walkFile;
  private final Snmp snmp;
  private final USM usm;
  private TreeMap<OID, Variable> objects = new TreeMap<>();
  private final Set<String> communities = new HashSet<>();
  private String loaded;

  public SnmpDeviceStandIn(int port, Path walkFile) throws IOException {
    this.walkFile = walkFile;
    try {
      snmp = Smi.open("127.0.0.1", port, false, false); // the component stand-ins' session: v1, v2c, v3 with a USM
    } catch (TelbeNoException e) {
      throw new IOException(e.getMessage());
    }
    usm = snmp.getUSM();
    load();
    snmp.addCommandResponder(this::answer);
  }

  public int getPort() {
    return ((UdpAddress) snmp.getMessageDispatcher().getTransportMappings().iterator().next().getListenAddress()).getPort();
  }

  @Override
  public void close() throws IOException {
    snmp.close();
  }

  /** Reads the walk file when it is new or changed since the last read. */
  private synchronized void load() throws IOException {
    String modified = Files.getLastModifiedTime(walkFile) + " " + Files.size(walkFile);
    if (modified.equals(loaded)) return;
    TreeMap<OID, Variable> read = new TreeMap<>();
    communities.clear();
    usm.removeAllUsers();
    for (String line : Files.readAllLines(walkFile)) {
      line = line.trim();
      String[] words = line.split("\\s+");
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (words[0].equals("community")) {
        communities.add(words[1]);
      } else if (words[0].equals("user")) {
        OctetString name = new OctetString(words[1]);
        OID auth = words.length < 4 ? null : words[2].equalsIgnoreCase("SHA") ? AuthSHA.ID : AuthMD5.ID;
        OID priv = words.length < 6 ? null
            : words[4].equalsIgnoreCase("AES") ? PrivAES128.ID : words[4].equalsIgnoreCase("3DES") ? Priv3DES.ID : PrivDES.ID;
        usm.addUser(name, new UsmUser(name, auth, auth == null ? null : new OctetString(words[3]),
            priv, priv == null ? null : new OctetString(words[5])));
      } else {
        int eq = line.indexOf(" = ");
        if (eq < 0) throw new IOException("not an object: " + line);
        String oid = line.substring(0, eq).trim();
        read.put(new OID(oid.startsWith(".") ? oid.substring(1) : oid), value(line.substring(eq + 3).trim()));
      }
    }
    objects = read;
    loaded = modified;
  }

  /** A value as snmpwalk prints it: "TYPE: value", or "" for an empty string. */
  private static Variable value(String text) {
    int colon = text.indexOf(": ");
    String type = colon < 0 ? "STRING" : text.substring(0, colon);
    String v = colon < 0 ? text : text.substring(colon + 2).trim();
    if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
    if (type.equals("Timeticks") && v.startsWith("(")) v = v.substring(1, v.indexOf(')'));
    if (type.equals("INTEGER") && v.endsWith(")")) v = v.substring(v.lastIndexOf('(') + 1, v.length() - 1);
    switch (type) {
      case "INTEGER": return new Integer32(Integer.parseInt(v));
      case "Gauge32": return new Gauge32(Long.parseLong(v));
      case "Counter32": return new Counter32(Long.parseLong(v));
      case "Counter64": return new Counter64(Long.parseUnsignedLong(v));
      case "Timeticks": return new TimeTicks(Long.parseLong(v));
      case "IpAddress": return new IpAddress(v);
      case "OID": return new OID(v.startsWith(".") ? v.substring(1) : v);
      case "Hex-STRING": return new OctetString(HexFormat.of().parseHex(v.replace(" ", "")));
      case "STRING": return new OctetString(v);
      default: throw new IllegalArgumentException("type " + type);
    }
  }

  private void answer(CommandResponderEvent<?> request) {
    PDU pdu = request.getPDU();
    if (pdu == null || pdu.getType() != PDU.GET && pdu.getType() != PDU.GETNEXT && pdu.getType() != PDU.GETBULK) return;
    String securityName = new String(request.getSecurityName());
    TreeMap<OID, Variable> now;
    synchronized (this) {
      try {
        load();
      } catch (IOException | RuntimeException e) {
        System.err.println("SnmpDeviceStandIn: " + walkFile + ": " + e);
      }
      if (request.getMessageProcessingModel() != MPv3.ID && !communities.isEmpty() && !communities.contains(securityName)) return;
      now = objects;
    }
    request.setProcessed(true);
    PDU response = (PDU) pdu.clone();
    response.clear();
    response.setRequestID(pdu.getRequestID());
    response.setType(PDU.RESPONSE);
    response.setErrorStatus(0);
    response.setErrorIndex(0);
    boolean v1 = request.getMessageProcessingModel() == MPv1.ID;
    boolean bulk = pdu.getType() == PDU.GETBULK;
    int count = pdu.size();
    int nonRepeaters = bulk ? Math.min(Math.max(pdu.getNonRepeaters(), 0), count) : count;
    OID[] from = new OID[count];
    for (int i = 0; i < count; i++) from[i] = pdu.get(i).getOid();
    // a GETBULK answers its non-repeaters once, then its other objects in turn, max-repetitions times
    for (int r = 0, rounds = bulk ? Math.max(pdu.getMaxRepetitions(), 0) + 1 : 1; r < rounds; r++) {
      for (int i = r == 0 ? 0 : nonRepeaters; i < (r == 0 && bulk ? nonRepeaters : count); i++) {
        Variable value;
        if (pdu.getType() == PDU.GET) {
          value = now.containsKey(from[i]) ? now.get(from[i]) : Null.noSuchObject;
        } else {
          Map.Entry<OID, Variable> next = now.higherEntry(from[i]);
          value = next == null ? Null.endOfMibView : next.getValue();
          from[i] = next == null ? from[i] : next.getKey();
        }
        if (v1 && value instanceof Null) {
          response.clear();
          response.setRequestID(pdu.getRequestID());
          response.addAll(pdu.getVariableBindings());
          response.setErrorStatus(PDU.noSuchName);
          response.setErrorIndex(i + 1);
          reply(request, response);
          return;
        }
        response.add(new VariableBinding(from[i], value));
      }
    }
    reply(request, response);
  }

  private static void reply(CommandResponderEvent<?> request, PDU response) {
    try {
      request.getMessageDispatcher().returnResponsePdu(request.getMessageProcessingModel(), request.getSecurityModel(),
          request.getSecurityName(), request.getSecurityLevel(), response, request.getMaxSizeResponsePDU(),
          request.getStateReference(), new StatusInformation());
    } catch (MessageException e) {
      System.err.println("SnmpDeviceStandIn: " + e.getMessage());
    }
  }

  public static void main(String[] args) throws Exception {
    SnmpDeviceStandIn device = new SnmpDeviceStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("SNMP device stand-in on 127.0.0.1:" + device.getPort() + " (udp)");
    Thread.currentThread().join();
  }
}
