// New console: reads the JSON answers of StatusReport (/cgi-summary, /cgi-detail?ref=, the
// configuration answers) and shows them. An answer that is not JSON is the logon page of an
// ended session, so the logon form is shown instead.

function el(tag, text) {
  var e = document.createElement(tag);
  if (text != null) e.appendChild(document.createTextNode(String(text)));
  return e;
}

function show(node) {
  var out = document.getElementById("out");
  out.innerHTML = "";
  out.appendChild(node);
}

function fetchAnswer(url, done) {
  fetch(url, { credentials: "same-origin" }).then(function (r) { return r.text(); }).then(function (text) {
    var data;
    try { data = JSON.parse(text); } catch (e) {
      if (/CGI-LOGON/i.test(text)) { logon(); return; }
      show(el("pre", text));  // an XML answer is shown as it is
      return;
    }
    done(data);
  });
}

function logon() {
  document.getElementById("logon").style.display = "";
  document.getElementById("menu").style.display = "none";
  show(el("p", "Please log on."));
}

function answer(url) {
  fetchAnswer(url, function (data) { show(el("pre", JSON.stringify(data, null, 2))); });
  return false;
}

var columns = ["key", "name", "devType", "location", "group", "serial", "status", "detail", "ip1"];

function summary() {
  fetchAnswer("/cgi-summary", function (data) {
    var devices = (data.DeviceSummary || {}).Devices || [];
    var table = el("table"), head = el("tr");
    for (var c = 0; c < columns.length; c++) head.appendChild(el("th", columns[c]));
    table.appendChild(head);
    devices.forEach(function (d) {
      var row = el("tr");
      columns.forEach(function (c) {
        var cell = el("td");
        if (c == "key") {
          var a = el("a", d.key);
          a.href = "#";
          a.onclick = function () { return answer("/cgi-detail?ref=" + d.key); };
          cell.appendChild(a);
        } else cell.appendChild(document.createTextNode(d[c] == null ? "" : d[c]));
        row.appendChild(cell);
      });
      table.appendChild(row);
    });
    var box = el("div");
    box.appendChild(el("p", devices.length + " device(s); click a key for its detail."));
    box.appendChild(table);
    show(box);
  });
  return false;
}

summary();
