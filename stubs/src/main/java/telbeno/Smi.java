package telbeno;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

// Part of the stand-ins for the component library's SNMP classes: what Snmpmgr, Snmpagent,
// Snmptrapmgr and CyraNor's SnmpSession share. Opens snmp4j sessions (v1, v2c and v3 with a USM)
// and turns SNMPObject into snmp4j's VariableBinding and back (an exception value reads "error: noSuchInstance" and so on).
public final class Smi {
  private Smi() {
  }

  public static Snmp open(String localHost, int localPort, boolean shared, boolean tcp) throws TelbeNoException {
    try {
      SecurityProtocols protocols = SecurityProtocols.getInstance();
      protocols.addAuthenticationProtocol(new AuthMD5());
      protocols.addAuthenticationProtocol(new AuthSHA());
      protocols.addPrivacyProtocol(new PrivDES());
      protocols.addPrivacyProtocol(new PrivAES128());
      protocols.addPrivacyProtocol(new Priv3DES());
      USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
      MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
      dispatcher.addMessageProcessingModel(new MPv1());
      dispatcher.addMessageProcessingModel(new MPv2c());
      dispatcher.addMessageProcessingModel(new MPv3(usm));
      InetAddress local = InetAddress.getByName(localHost == null || localHost.isEmpty() ? "0.0.0.0" : localHost);
      TransportMapping<?> transport = tcp ? new DefaultTcpTransportMapping(new TcpAddress(local, localPort))
          : new DefaultUdpTransportMapping(new UdpAddress(local, localPort), shared);
      Snmp snmp = new Snmp(dispatcher, transport);
      snmp.listen();
      return snmp;
    } catch (IOException e) {
      throw new TelbeNoException(101, "Cannot open port " + localPort + ": " + e.getMessage());
    }
  }

  static Address address(String host, int port, boolean tcp) throws TelbeNoException {
    try {
      InetAddress inet = InetAddress.getByName(host);
      return tcp ? new TcpAddress(inet, port) : new UdpAddress(inet, port);
    } catch (IOException e) {
      throw new TelbeNoException(105, "Cannot resolve " + host);
    }
  }

  static int toSnmp4jVersion(int version) {
    return version == 1 ? SnmpConstants.version1 : version == 3 ? SnmpConstants.version3 : SnmpConstants.version2c;
  }

  static int fromSnmp4jVersion(int version) {
    return version == SnmpConstants.version1 ? 1 : version == SnmpConstants.version3 ? 3 : 2;
  }

  /** Reads "Name=value" to set a setting (surrounding quotes dropped) or "Name" to read one. */
  static String config(Map<String, String> settings, String item) {
    int eq = item.indexOf('=');
    if (eq < 0) {
      return settings.getOrDefault(item, "");
    }
    String value = item.substring(eq + 1).trim();
    if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
      value = value.substring(1, value.length() - 1);
    }
    settings.put(item.substring(0, eq).trim(), value);
    return "";
  }

  static SNMPObject toObject(VariableBinding vb) {
    Variable v = vb.getVariable();
    byte[] value = v instanceof OctetString ? ((OctetString) v).getValue()
        : v instanceof Null ? (vb.isException() ? "error: " + v : "").getBytes(StandardCharsets.ISO_8859_1)
        : (v instanceof TimeTicks ? Long.toString(v.toLong()) : v.toString()).getBytes(StandardCharsets.ISO_8859_1);
    return new SNMPObject(vb.getOid().toDottedString(), value, v.getSyntax());
  }

  static VariableBinding toBinding(SNMPObject o) {
    String text = new String(o.getValue(), StandardCharsets.ISO_8859_1).trim();
    Variable v;
    switch (o.getObjectType()) {
      case 2: v = new Integer32(Integer.parseInt(text)); break;
      case 4: v = new OctetString(o.getValue()); break;
      case 6: v = new OID(text); break;
      case 64: v = new IpAddress(text); break;
      case 65: v = new Counter32(Long.parseLong(text)); break;
      case 66: v = new Gauge32(Long.parseLong(text)); break;
      case 67: v = new TimeTicks(Long.parseLong(text)); break;
      case 68: v = new Opaque(o.getValue()); break;
      case 70: v = new Counter64(Long.parseUnsignedLong(text)); break;
      case 128: v = Null.noSuchObject; break;
      case 129: v = Null.noSuchInstance; break;
      case 130: v = Null.endOfMibView; break;
      default: v = Null.instance;
    }
    return new VariableBinding(new OID(o.getOid()), v);
  }

  static void fill(SNMPObjectList objects, PDU pdu) {
    objects.clear();
    for (VariableBinding vb : pdu.getVariableBindings()) {
      objects.add(toObject(vb));
    }
  }
}
