package telbeno;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stand-in for the component library's Mibbrowser. No served package reads MIB modules, so this is
// the plainest reader that lets the agent run: it takes the OBJECT IDENTIFIER, OBJECT-TYPE,
// MODULE-IDENTITY, OBJECT-IDENTITY, NOTIFICATION-TYPE and TRAP-TYPE assignments and the textual
// conventions of the files it loads, places them under the SMI roots (iso ... enterprises, mib-2,
// snmpV2), and selects nodes by name or OID. Imported modules are not read: imported names that
// no loaded file defines are listed by config("UndefinedSymbols"). A runtime licence key is
// refused (see Component).
public class Mibbrowser extends Component {
  private static final Pattern TOKEN = Pattern.compile("::=|[{}(),;]|\"[^\"]*\"|[A-Za-z0-9_.:-]+");
  private static final String[][] ROOTS = {{"iso", "1"}, {"org", "1.3"}, {"dod", "1.3.6"}, {"internet", "1.3.6.1"},
      {"directory", "1.3.6.1.1"}, {"mgmt", "1.3.6.1.2"}, {"mib-2", "1.3.6.1.2.1"}, {"experimental", "1.3.6.1.3"},
      {"private", "1.3.6.1.4"}, {"enterprises", "1.3.6.1.4.1"}, {"security", "1.3.6.1.5"}, {"snmpV2", "1.3.6.1.6"}};

  /** A defined name: its parent name and sub-identifiers as written, and what it resolves to. */
  private static final class Node {
    String label, parent, oid, fileName, variables = "";
    List<String> arcs = new ArrayList<>();
    String syntax = "";
    boolean trap;
    int specificTrap;
  }

  private MibbrowserEventListener listener;
  private final Map<String, Node> nodes = new LinkedHashMap<>();
  private final Map<String, String> types = new HashMap<>();
  private final TreeSet<String> undefined = new TreeSet<>();
  private boolean exactMatch = true;
  private Node selected;

  public void addMibbrowserEventListener(MibbrowserEventListener l) throws TooManyListenersException {
    if (listener != null) {
      throw new TooManyListenersException();
    }
    listener = l;
  }

  public String config(String item) throws TelbeNoException {
    if ("UndefinedSymbols".equalsIgnoreCase(item)) {
      return String.join(" ", undefined);
    }
    throw new TelbeNoException(201, "Unknown setting: " + item);
  }

  public void setExactMatch(boolean exact) throws TelbeNoException {
    exactMatch = exact;
  }

  public void loadMib(String fileName) throws TelbeNoException {
    checkLicense();
    String text;
    try {
      text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1);
    } catch (IOException e) {
      throw new TelbeNoException(202, "Cannot read MIB " + fileName + ": " + e);
    }
    List<String> t = new ArrayList<>();
    Matcher m = TOKEN.matcher(text.replaceAll("--[^\n]*", " "));
    while (m.find()) {
      t.add(m.group());
    }
    List<Node> added = new ArrayList<>();
    List<String> imported = new ArrayList<>();
    for (int i = 0; i < t.size(); i++) {
      String name = t.get(i);
      if (name.equals("IMPORTS")) {
        List<String> symbols = new ArrayList<>();
        for (i++; i < t.size() && !t.get(i).equals(";"); i++) {
          if (t.get(i).equals("FROM")) {
            fire(String.join(", ", symbols), t.get(++i));
            imported.addAll(symbols);
            symbols.clear();
          } else if (!t.get(i).equals(",")) {
            symbols.add(t.get(i));
          }
        }
      } else if (i + 3 < t.size() && Character.isLowerCase(name.charAt(0)) && t.get(i + 1).equals("OBJECT")
          && t.get(i + 2).equals("IDENTIFIER") && t.get(i + 3).equals("::=")) {
        Node n = node(name, fileName);
        i = value(t, i + 4, n);
        added.add(n);
      } else if (i + 1 < t.size() && Character.isLowerCase(name.charAt(0)) && t.get(i + 1).matches(
          "OBJECT-TYPE|MODULE-IDENTITY|OBJECT-IDENTITY|NOTIFICATION-TYPE|TRAP-TYPE|OBJECT-GROUP|NOTIFICATION-GROUP|MODULE-COMPLIANCE")) {
        Node n = node(name, fileName);
        n.trap = t.get(i + 1).endsWith("-TYPE") && !t.get(i + 1).equals("OBJECT-TYPE");
        for (i += 2; i < t.size() && !t.get(i).equals("::="); i++) {
          if (t.get(i).equals("SYNTAX")) {
            n.syntax = t.get(i + 1);
          } else if (t.get(i).equals("ENTERPRISE")) {
            n.parent = t.get(i + 1);
          } else if ((t.get(i).equals("OBJECTS") || t.get(i).equals("VARIABLES")) && t.get(i + 1).equals("{")) {
            StringBuilder v = new StringBuilder();
            for (i += 2; !t.get(i).equals("}"); i++) {
              v.append(t.get(i).equals(",") ? ", " : t.get(i));
            }
            n.variables = v.toString();
          }
        }
        if (i + 1 < t.size() && !t.get(i + 1).equals("{")) {
          n.specificTrap = Integer.parseInt(t.get(i + 1));
          n.arcs.add("0");
          n.arcs.add(t.get(++i));
        } else {
          i = value(t, i + 1, n);
        }
        added.add(n);
      } else if (i + 2 < t.size() && Character.isUpperCase(name.charAt(0)) && t.get(i + 1).equals("::=")) {
        int j = i + 2;
        if (t.get(j).equals("TEXTUAL-CONVENTION")) {
          while (j < t.size() && !t.get(j).equals("SYNTAX")) {
            j++;
          }
          j++;
        }
        if (j < t.size()) {
          types.put(name, t.get(j));
        }
      }
    }
    for (String symbol : imported) {
      if (!nodes.containsKey(symbol) && !types.containsKey(symbol) && !isRoot(symbol) && syntax(symbol) == 0
          && !symbol.matches("[A-Z0-9-]+")) {
        undefined.add(symbol);
      }
    }
    resolve();
    for (Node n : added) {
      if (n.oid == null) {
        undefined.add(n.parent);
        error(203, "Unresolved parent " + n.parent + " of " + n.label);
      } else if (listener != null) {
        MibbrowserMibNodeEvent e = new MibbrowserMibNodeEvent(this);
        e.nodeLabel = n.label;
        e.nodeOid = n.oid;
        e.nodeSyntax = syntax(n.syntax);
        e.nodeFileName = n.fileName;
        listener.mibNode(e);
      }
    }
  }

  /** Selects a node by name, or by OID; without exact match an OID selects its nearest defined ancestor. */
  public void selectNode(String name) throws TelbeNoException {
    Node found = nodes.get(name);
    if (found == null && name.matches("\\.?[0-9]+(\\.[0-9]+)*")) {
      String oid = name.startsWith(".") ? name.substring(1) : name;
      for (Node n : nodes.values()) {
        if (n.oid != null && (n.oid.equals(oid) || !exactMatch && oid.startsWith(n.oid + ".")
            && (found == null || n.oid.length() > found.oid.length()))) {
          found = n;
          if (n.oid.equals(oid)) {
            break;
          }
        }
      }
    }
    if (found == null || found.oid == null) {
      throw new TelbeNoException(204, "Node not found: " + name);
    }
    selected = found;
  }

  public String getNodeLabel() {
    return selected == null ? "" : selected.label;
  }

  public String getNodeOid() {
    return selected == null ? "" : selected.oid;
  }

  public int getNodeSyntax() {
    return selected == null ? 0 : syntax(selected.syntax);
  }

  public String getNodeFileName() {
    return selected == null ? "" : selected.fileName;
  }

  /** Fires trapNode for every TRAP-TYPE and NOTIFICATION-TYPE loaded. */
  public void listTraps() throws TelbeNoException {
    for (Node n : nodes.values()) {
      if (n.trap && n.oid != null && listener != null) {
        MibbrowserTrapNodeEvent e = new MibbrowserTrapNodeEvent(this);
        e.trapName = n.label;
        e.trapVariables = n.variables;
        e.trapOid = n.oid;
        e.specificTrap = n.specificTrap != 0 ? n.specificTrap : Integer.parseInt(n.oid.substring(n.oid.lastIndexOf('.') + 1));
        e.trapEnterprise = nodes.containsKey(n.parent) ? nodes.get(n.parent).oid : n.parent;
        listener.trapNode(e);
      }
    }
  }

  private Node node(String label, String fileName) {
    Node n = new Node();
    n.label = label;
    n.fileName = fileName;
    nodes.put(label, n);
    return n;
  }

  /** Reads "{ parent arc ... }" where an arc is a number or name(number); returns the index of "}". */
  private static int value(List<String> t, int i, Node n) {
    n.parent = t.get(i + 1);
    for (i += 2; !t.get(i).equals("}"); i++) {
      if (t.get(i).equals("(")) {
        n.arcs.set(n.arcs.size() - 1, t.get(i + 1));
        i += 2;
      } else {
        n.arcs.add(t.get(i));
      }
    }
    return i;
  }

  private static boolean isRoot(String name) {
    for (String[] root : ROOTS) {
      if (root[0].equals(name)) {
        return true;
      }
    }
    return false;
  }

  private void resolve() {
    boolean progress = true;
    while (progress) {
      progress = false;
      for (Node n : nodes.values()) {
        if (n.oid != null || n.parent == null) {
          continue;
        }
        String base = n.parent.matches("[0-9]+") ? n.parent : nodes.containsKey(n.parent) ? nodes.get(n.parent).oid : null;
        for (String[] root : ROOTS) {
          base = base == null && root[0].equals(n.parent) ? root[1] : base;
        }
        if (base != null) {
          n.oid = base + (n.arcs.isEmpty() ? "" : "." + String.join(".", n.arcs));
          progress = true;
        }
      }
    }
  }

  /** The ASN.1 tag of a SYNTAX, following the textual conventions loaded. */
  private int syntax(String type) {
    for (int depth = 0; depth < 8 && types.containsKey(type); depth++) {
      type = types.get(type);
    }
    switch (type) {
      case "INTEGER": case "Integer32": case "TruthValue": case "RowStatus": case "StorageType": return 2;
      case "OCTET": case "BITS": case "DisplayString": case "PhysAddress": case "MacAddress":
      case "DateAndTime": case "SnmpAdminString": return 4;
      case "OBJECT": case "AutonomousType": return 6;
      case "IpAddress": return 64;
      case "Counter": case "Counter32": return 65;
      case "Gauge": case "Gauge32": case "Unsigned32": return 66;
      case "TimeTicks": case "TimeStamp": return 67;
      case "Opaque": return 68;
      case "Counter64": return 70;
      default: return 0;
    }
  }

  private void fire(String symbols, String module) {
    if (listener != null) {
      MibbrowserImportSymbolsEvent e = new MibbrowserImportSymbolsEvent(this);
      e.symbols = symbols;
      e.moduleName = module;
      listener.importSymbols(e);
    }
  }

  private void error(int code, String description) {
    if (listener != null) {
      MibbrowserErrorEvent e = new MibbrowserErrorEvent(this);
      e.errorCode = code;
      e.description = description;
      listener.error(e);
    }
  }
}
