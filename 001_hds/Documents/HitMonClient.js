// Old (framed) console: the frameset top written by LogonPage loads this script. The menu frame
// (MenuPage) fills devType, the summary (DeviceSummaryPage) siteId, defaultNic and the id lists,
// the about page (AboutPage) nics; device pages set currentDevice and call its display().

var devType = [];
var nics = [], secid = [], accid = [], symid = [], telid = [];
var siteId = "", defaultNic = "", accDefault = "";
var currentDevice = null;

function DevType(group, flags, name, desc) {
  this.group = group; this.flags = flags; this.name = name; this.desc = desc;
}

function findType(name) {
  for (var i = 1; i < devType.length; i++)
    if (devType[i] && devType[i].name == name) return devType[i];
  return null;
}

// The form family of a kind: 'f' DF storage, 'c' SNMP (fibre) devices, all others the base form.
function formOf(t) {
  if (t && t.flags.indexOf('f') >= 0) return "DFDevice";
  if (t && t.flags.indexOf('c') >= 0) return "Fibre";
  return "Base";
}

function Device(type, name, location, site) {
  this.type = type || ""; this.name = name || ""; this.location = location || "";
  this.siteId = site || siteId; this.group = ""; this.serial = "";
  this.ip1 = ""; this.nic1 = ""; this.ip2 = ""; this.nic2 = ""; this.ip3 = ""; this.ip4 = "";
  this.securityId = ""; this.telnetId = ""; this.realmName = ""; this.cerid = "Default";
  this.enabled = true; this.trace = false; this.dfSsl = false; this.reference = 0; this.previous = "";
}

// Some devices name their kind by its export name; the short name given to the constructor stays then.
Device.prototype.setType = function (t) { if (findType(t)) this.type = t; };

// A stored device (reference set) goes to its modify/delete page, a new one to its add page and
// a device without a kind (the answer to a delete) to the kind selection.
Device.prototype.display = function () {
  var t = findType(this.type);
  var page = !t ? "addFrame" : (this.reference ? "ModDel" : "add") + formOf(t);
  top.frames[1].location.href = page + ".jlml";
};

function addNewDevice() {
  currentDevice = new Device("", "", "", siteId);
  currentDevice.display();
}

function newDevice(sel) {
  currentDevice = new Device(sel.options[sel.selectedIndex].value, "", "", siteId);
  currentDevice.display();
}

// Options are made by the page's own document, as the forms live in another frame.
function addOption(sel, text, value) {
  var o = sel.ownerDocument.createElement("option");
  o.text = text; o.value = value;
  sel.appendChild(o);
  return o;
}

function addOptions(sel, list) {
  if (!sel || sel.tagName != "SELECT") return;
  sel.options.length = 0;
  addOption(sel, "", "");
  for (var i = 0; i < list.length; i++) addOption(sel, list[i], list[i]);
}

function setValue(e, v) {
  if (e.type == "checkbox") { e.checked = (v === true || v == "true"); return; }
  if (e.tagName == "SELECT") {
    for (var i = 0; i < e.options.length; i++) if (e.options[i].value == v) { e.selectedIndex = i; return; }
    addOption(e, v, v).selected = true;
    return;
  }
  e.value = v;
}

// Called by the onLoad of every add/modify page: fills the form from currentDevice.
function fillDevice(f) {
  var d = currentDevice || new Device("", "", "", siteId);
  addOptions(f.NIC1, nics); addOptions(f.NIC2, nics);
  addOptions(f.SECURITYID, secid); addOptions(f.TELNETID, accid.concat(telid, symid));
  var map = { TYPEID: "type", NAME: "name", LOCATION: "location", GROUP: "group", SITE_ID: "siteId",
    SERIAL: "serial", IP1: "ip1", NIC1: "nic1", IP2: "ip2", NIC2: "nic2", IP3: "ip3", IP4: "ip4",
    SECURITYID: "securityId", TELNETID: "telnetId", REALMNAME: "realmName", CER: "cerid",
    REF: "reference", ENABLED: "enabled", TRACE: "trace", DFSSL: "dfSsl" };
  for (var k in map)
    if (f.elements[k] && d[map[k]] != null) setValue(f.elements[k], d[map[k]]);
  if (!d.reference && f.NIC1 && f.NIC1.value == "") setValue(f.NIC1, defaultNic);
  if (!d.reference && f.TELNETID && accDefault) setValue(f.TELNETID, accDefault);
  var t = findType(d.type);
  var doc = f.ownerDocument;
  doc.getElementById("kind").appendChild(doc.createTextNode(t ? t.desc : d.type));
  doc.getElementById("msg").appendChild(doc.createTextNode(d.previous));
}

// Called by the onLoad of addFrame: lists the kinds that can be added.
function fillKinds(sel, msg) {
  for (var i = 0; i < devType.length; i++)
    if (devType[i]) addOption(sel, devType[i].desc, devType[i].name);
  if (currentDevice && currentDevice.previous) msg.appendChild(msg.ownerDocument.createTextNode(currentDevice.previous));
}

// Poll multiples (DevPollingCgi): a whole number from min to max.
function checkMinMax(e, min, max, desc) {
  var n = parseInt(e.value, 10);
  if (isNaN(n) || n < min || n > max || String(n) != e.value.replace(/^\s+|\s+$/g, "")) {
    alert(desc + ": enter a number from " + min + " to " + max);
    e.focus();
    return false;
  }
  return true;
}

// Debug / trace settings (DebugTraceSettingsPage): the checked options add up their weights.
function traceWeight(f, weights, names) {
  var total = 0;
  for (var i = 0; i < names.length; i++)
    if (f.elements[names[i]] && f.elements[names[i]].checked) total += weights[i];
  return total;
}

function localWeight(box, weights, names) {
  if (box.checked && traceWeight(box.form, weights, names) > 100)
    alert("The selected trace options together load the monitor heavily.");
}

function checkWeight(f, weights, names) {
  return traceWeight(f, weights, names) <= 100
    || confirm("The selected trace options together load the monitor heavily. Save them anyway?");
}

// User management: each pair of password boxes must hold the same text.
function passwordCheck(f) {
  var p = [];
  for (var i = 0; i < f.elements.length; i++) if (f.elements[i].type == "password") p.push(f.elements[i]);
  for (var j = 0; j + 1 < p.length; j += 2)
    if (p[j].value != p[j + 1].value) { alert("The two passwords differ."); p[j].focus(); return false; }
  return true;
}

// FTP agent: implicit FTPS listens on 990, plain FTP on 21.
function setFtpSslPort(f) {
  var port = f.cfg_ftpport;
  if (!port) return;
  if (f.cfg_ftpSslId.checked && port.value == "21") port.value = "990";
  else if (!f.cfg_ftpSslId.checked && port.value == "990") port.value = "21";
}

// Proxy settings: the first type (None) needs no host, port or user.
function showProxy(sel) {
  var off = sel.selectedIndex == 0;
  var names = ["cfg_proxyHost", "cfg_proxyPort", "cfg_proxyUser", "cfg_proxyPass1", "cfg_proxyPass2"];
  for (var i = 0; i < names.length; i++) {
    var e = sel.form.elements[names[i]];
    if (e) { e.disabled = off; e.className = off ? "cedisab" : "ceenab"; }
  }
}
