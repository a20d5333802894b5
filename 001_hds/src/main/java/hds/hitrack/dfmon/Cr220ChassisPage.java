/*
 * Renders a CR220 chassis record as an HTML report page, either as streamed markup through
 * writeRaw, writeTableCell and writeTableHeader, or as HtmlTable and HtmlBlock nodes added to
 * componentsNode and rootNode. render checks the target record, writes the base report, then the
 * event table, then the reference id. Component sections read four sub-component maps from
 * ChassisInfo by numeric key, sort the keys, emit only entries marked present, and open the table
 * header on the first such entry or print a "none" note. Event rows read Description, Cause and
 * Action from each event's XML under ID/Event, and a row is flagged as an alert when the
 * ID/Hitrack_ALERT value equals "x" and the description is not empty. The node-building methods
 * need componentsNode, and for events rootNode, to be assigned before they run.
 */
package hds.hitrack.dfmon;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

final class Cr220ChassisPage extends HtmlReportPage {
   /**
    * The first argument to the superclass is null. The record is kept as target and its reference
    * id is copied only when the record is non-null, so render can still run and report an invalid
    * reference. The page mode is fixed to DumpMode.ONE.
    */
   Cr220ChassisPage(Cr220Record record, boolean enabled) {
      super(null, record);
      this.target = record;
      // A null record is accepted here, and render then prints the error text in place of a
      // report.
      if(this.target != null) {
         this.referenceId = this.target.getReferenceId();
      }

      this.enabled = enabled;
      this.pageMode = DumpMode.ONE;
   }

   /**
    * Sets neither target nor referenceId. This class assigns them only in the record constructor.
    */
   Cr220ChassisPage(CgiRequest request) {
      super(request);
   }

   /**
    * Like the request constructor, this leaves target and referenceId to the superclass.
    */
   Cr220ChassisPage(StringBuffer buffer, Device device) {
      super(buffer, device);
   }

   /**
    * Writes a one-row table titled Redundancy with a Power Supply header, whose single cell is
    * field 11 of info. The loop runs exactly once, for i = 0, and reads fieldIds[0] each time.
    */
   @Override
   protected final void writeCooling(ChassisInfo info) {
      this.writeRaw("<p><table border><tr><th>Redundancy</th></tr><tr><th>Power Supply</th></tr>");
      int[] fieldIds = new int[]{11};
      this.writeRaw("<tr>");

      for(int i = 0; i <= 0; ++i) {
         this.writeTableCell(info.getField(fieldIds[0]));
      }

      this.writeRaw("</tr></table></p>\n");
   }

   /**
    * Node form of the same Redundancy / Power Supply table, built from field 11. It is added to
    * componentsNode, which must already be assigned.
    */
   @Override
   protected final void writePowerSupplies(ChassisInfo info) {
      HtmlTable table = new HtmlTable("Redundancy");
      table.setHeaders(new String[]{"Power Supply"});
      table.addRow();
      table.addCell(info.getField(11));
      this.componentsNode.add(table.build());
   }

   /**
    * Streams four sections in a fixed order: CPUs (map key 1), DIMMs (key 2), PCIs (key 3) and
    * fans (key 4). Each section has its own try, so a failure in one is logged and the next
    * section is still written.
    */
   @Override
   protected final void writeSummary(ChassisInfo info) {
      String[] cpuHeaders = new String[]{"Index", "Name", "FRU Part Number", "Frequency", "Stepping", "Core Count"};

      try {
         boolean found = false;
         // The values under key 1 are cast to CpuComponent, so a value of any other type throws
         // ClassCastException and ends this section.
         Hashtable components = info.getSubComponents(1);
         Integer[] keys = (Integer[])components.keySet().toArray(new Integer[0]);
         // Hashtable iteration order is unspecified, so the keys are sorted to emit rows in
         // ascending index order. For example, keys {3, 1, 2} give rows 1, 2, 3.
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            CpuComponent cpu = (CpuComponent)components.get(keys[i]);
            // Null entries and entries not marked present are skipped. The header is written only
            // on the first present entry, so a map holding only absent entries yields the "No
            // CPUs" heading.
            if(cpu != null && cpu.present) {
               if(!found) {
                  found = true;
                  this.writeTableHeader("CPUs", cpuHeaders);
               }

               // The index and the numeric fields are concatenated straight into the markup, while
               // the name and FRU text go through writeTableCell.
               this.writeRaw("<tr><td>" + cpu.getIndex() + "</td>");
               this.writeTableCell(cpu.name);
               this.writeTableCell(cpu.fru);
               this.writeRaw("<td>" + cpu.frequency + "</td><td>" + cpu.stepping + "</td><td>" + cpu.coreCount + "</td></tr>\r\n");
            }
         }

         // The closing tags are written only when a header was opened.
         if(found) {
            this.writeRaw("</table></p>\n");
         } else {
            this.writeRaw("<h2>No CPUs defined in this Chassis.</h2></p>");
         }
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis CPU Error: " + e);
      }

      String[] dimmHeaders = new String[]{"Index", "Type", "Capacity", "Frequency"};

      try {
         boolean found = false;
         // The values under key 2 are cast to DimmComponent. Capacity and frequency are written
         // raw after the type cell.
         Hashtable components = info.getSubComponents(2);
         Integer[] keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            DimmComponent dimm = (DimmComponent)components.get(keys[i]);
            if(dimm != null && dimm.present) {
               if(!found) {
                  found = true;
                  this.writeTableHeader("DIMMs", dimmHeaders);
               }

               this.writeRaw("<tr><td>" + dimm.getIndex() + "</td>");
               this.writeTableCell(dimm.type);
               this.writeRaw("     <td>" + dimm.capacity + "</td><td>" + dimm.frequency + "</td></tr>\r\n");
            }
         }

         if(found) {
            this.writeRaw("</table></p>\n");
         } else {
            this.writeRaw("<h2>No DIMMs defined in this Chassis.</h2></p>");
         }
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis DIMM Error: " + e);
      }

      String[] pciHeaders = new String[]{"Index", "Type"};

      try {
         boolean found = false;
         // The values under key 3 are cast to TypeStatus. Only the index and the type are shown.
         Hashtable components = info.getSubComponents(3);
         Integer[] keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            TypeStatus pci = (TypeStatus)components.get(keys[i]);
            if(pci != null && pci.present) {
               if(!found) {
                  found = true;
                  this.writeTableHeader("PCIs", pciHeaders);
               }

               this.writeRaw("<tr><td>" + pci.getIndex() + "</td>");
               this.writeTableCell(pci.type);
               this.writeRaw("</tr>\r\n");
            }
         }

         if(found) {
            this.writeRaw("</table></p>\n");
         } else {
            this.writeRaw("<h2>No PCIs defined in this Chassis.</h2></p>");
         }
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis PCI Error: " + e);
      }

      String[] fanHeaders = new String[]{"Index", "FRU Part Number", "Health", "Speed", "Max Speed"};

      try {
         boolean found = false;
         // The values under key 4 are cast to SpeedModule. Speed is written raw, while health, FRU
         // and maxSpeed go through writeTableCell.
         Hashtable components = info.getSubComponents(4);
         Integer[] keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            SpeedModule fan = (SpeedModule)components.get(keys[i]);
            if(fan != null && fan.present) {
               if(!found) {
                  found = true;
                  this.writeTableHeader("Fans", fanHeaders);
               }

               this.writeRaw("<tr><td>" + fan.getIndex());
               this.writeTableCell(fan.fru);
               this.writeTableCell(fan.health);
               this.writeRaw("<td>" + fan.speed + "</td>");
               this.writeTableCell(fan.maxSpeed);
               this.writeRaw("</tr>\r\n");
            }
         }

         if(found) {
            this.writeRaw("</table></p>\n");
            // This is the last section, so returning here has the same effect as falling through.
            return;
         }

         this.writeRaw("<h2>No Fans defined in this Chassis.</h2></p>");
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis Fan Error: " + e);
      }

   }

   /**
    * Builds the same four sections as writeSummary, but as HtmlTable nodes with class "grid"
    * appended to componentsNode, with a note node when no entry is present. Each section is
    * guarded separately and logs its own failure.
    */
   @Override
   protected final void writeAlerts(ChassisInfo info) {
      Hashtable components = null;
      Integer[] keys = null;
      HtmlTable table = null;

      try {
         components = info.getSubComponents(1);
         keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            int key = keys[i].intValue();
            CpuComponent cpu = (CpuComponent)components.get(Integer.valueOf(key));
            if(cpu != null && cpu.present) {
               // The table is created lazily on the first present entry. If it is still null after
               // the loop, no entry was present.
               if(table == null) {
                  table = (new HtmlTable("CPUs")).setHeaders(new String[]{"Index", "Name", "FRU Part Number", "Frequency", "Stepping", "Core Count"}).setClass("grid");
               }

               table.addRow();
               // The numeric fields are widened to long before being passed to addCell.
               table.addCell((long)cpu.getIndex());
               table.addCell(cpu.name);
               table.addCell(cpu.fru);
               table.addCell((long)cpu.frequency);
               table.addCell((long)cpu.stepping);
               table.addCell((long)cpu.coreCount);
            }
         }

         if(table != null) {
            this.componentsNode.add(table.build());
         } else {
            this.componentsNode.add(this.buildNote(">No CPUs defined in this Chassis."));
         }
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis CPU Error: " + e);
      }

      // These are reset so that the next section starts with a null table. Without the reset, DIMM
      // rows would be appended to the CPU table already added to componentsNode, and no DIMM table
      // would be created.
      keys = null;
      table = null;

      try {
         components = info.getSubComponents(2);
         keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            int key = keys[i].intValue();
            DimmComponent dimm = (DimmComponent)components.get(Integer.valueOf(key));
            if(dimm != null && dimm.present) {
               if(table == null) {
                  table = (new HtmlTable("DIMMs")).setHeaders(new String[]{"Index", "Type", "Capacity", "Frequency"}).setClass("grid");
               }

               table.addRow();
               table.addCell((long)dimm.getIndex());
               table.addCell(dimm.type);
               table.addCell((long)dimm.capacity);
               table.addCell((long)dimm.frequency);
            }
         }

         if(table != null) {
            this.componentsNode.add(table.build());
         } else {
            this.componentsNode.add(this.buildNote(">No DIMMs defined in this Chassis."));
         }
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis DIMM Error: " + e);
      }

      // Reset before the PCI section for the same reason.
      keys = null;
      table = null;

      try {
         components = info.getSubComponents(3);
         keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            int key = keys[i].intValue();
            TypeStatus pci = (TypeStatus)components.get(Integer.valueOf(key));
            if(pci != null && pci.present) {
               if(table == null) {
                  table = (new HtmlTable("PCIs")).setHeaders(new String[]{"Index", "Type"}).setClass("grid");
               }

               table.addRow();
               table.addCell((long)pci.getIndex());
               table.addCell(pci.type);
            }
         }

         if(table != null) {
            this.componentsNode.add(table.build());
         } else {
            this.componentsNode.add(this.buildNote(">No PCIs defined in this Chassis."));
         }
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis PCI Error: " + e);
      }

      // Reset before the fan section for the same reason.
      keys = null;
      table = null;

      try {
         components = info.getSubComponents(4);
         keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            int key = keys[i].intValue();
            SpeedModule fan = (SpeedModule)components.get(Integer.valueOf(key));
            if(fan != null && fan.present) {
               if(table == null) {
                  table = (new HtmlTable("Fans")).setHeaders(new String[]{"Index", "FRU Part Number", "Health", "Speed", "Max Speed"}).setClass("grid");
               }

               table.addRow();
               table.addCell((long)fan.getIndex());
               table.addCell(fan.fru);
               table.addCell(fan.health);
               table.addCell((long)fan.speed);
               table.addCell(fan.maxSpeed);
            }
         }

         if(table != null) {
            this.componentsNode.add(table.build());
            // This is the last section, so returning here skips only the note for the empty case.
            return;
         }

         this.componentsNode.add(this.buildNote(">No Fans defined in this Chassis."));
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis Fan Error: " + e);
      }

   }

   /**
    * Streams the CPU section alone. Its output is the same as the first part of writeSummary:
    * sorted keys, present entries only, a lazy header, and an error logged on failure.
    */
   private void buildCpuTable(ChassisInfo info) {
      boolean found = false;
      Hashtable components = null;
      Integer[] keys = null;
      String[] headers = new String[]{"Index", "Name", "FRU Part Number", "Frequency", "Stepping", "Core Count"};

      try {
         components = info.getSubComponents(1);
         keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            int key = keys[i].intValue();
            CpuComponent cpu = (CpuComponent)components.get(Integer.valueOf(key));
            if(cpu != null && cpu.present) {
               if(!found) {
                  found = true;
                  this.writeTableHeader("CPUs", headers);
               }

               this.writeRaw("<tr><td>" + cpu.getIndex() + "</td>");
               this.writeTableCell(cpu.name);
               this.writeTableCell(cpu.fru);
               this.writeRaw("<td>" + cpu.frequency + "</td><td>" + cpu.stepping + "</td><td>" + cpu.coreCount + "</td></tr>\r\n");
            }
         }

         if(found) {
            this.writeRaw("</table></p>\n");
            return;
         }

         this.writeRaw("<h2>No CPUs defined in this Chassis.</h2></p>");
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis CPU Error: " + e);
      }

   }

   /**
    * Streams the DIMM section alone, from the map under key 2, with the same rules as the CPU
    * table.
    */
   private void buildDimmTable(ChassisInfo info) {
      boolean found = false;
      Hashtable components = null;
      Integer[] keys = null;
      String[] headers = new String[]{"Index", "Type", "Capacity", "Frequency"};

      try {
         components = info.getSubComponents(2);
         keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            int key = keys[i].intValue();
            DimmComponent dimm = (DimmComponent)components.get(Integer.valueOf(key));
            if(dimm != null && dimm.present) {
               if(!found) {
                  found = true;
                  this.writeTableHeader("DIMMs", headers);
               }

               this.writeRaw("<tr><td>" + dimm.getIndex() + "</td>");
               this.writeTableCell(dimm.type);
               this.writeRaw("     <td>" + dimm.capacity + "</td><td>" + dimm.frequency + "</td></tr>\r\n");
            }
         }

         if(found) {
            this.writeRaw("</table></p>\n");
            return;
         }

         this.writeRaw("<h2>No DIMMs defined in this Chassis.</h2></p>");
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis DIMM Error: " + e);
      }

   }

   /**
    * Streams the fan section alone, from the map under key 4, with the same rules as the CPU
    * table.
    */
   private void buildFanTable(ChassisInfo info) {
      boolean found = false;
      Hashtable components = null;
      Integer[] keys = null;
      String[] headers = new String[]{"Index", "FRU Part Number", "Health", "Speed", "Max Speed"};

      try {
         components = info.getSubComponents(4);
         keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            int key = keys[i].intValue();
            SpeedModule fan = (SpeedModule)components.get(Integer.valueOf(key));
            if(fan != null && fan.present) {
               if(!found) {
                  found = true;
                  this.writeTableHeader("Fans", headers);
               }

               this.writeRaw("<tr><td>" + fan.getIndex());
               this.writeTableCell(fan.fru);
               this.writeTableCell(fan.health);
               this.writeRaw("<td>" + fan.speed + "</td>");
               this.writeTableCell(fan.maxSpeed);
               this.writeRaw("</tr>\r\n");
            }
         }

         if(found) {
            this.writeRaw("</table></p>\n");
            return;
         }

         this.writeRaw("<h2>No Fans defined in this Chassis.</h2></p>");
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis Fan Error: " + e);
      }

   }

   /**
    * Streams the PCI section alone, from the map under key 3, with the same rules as the CPU
    * table.
    */
   private void buildPciTable(ChassisInfo info) {
      boolean found = false;
      Hashtable components = null;
      Integer[] keys = null;
      String[] headers = new String[]{"Index", "Type"};

      try {
         components = info.getSubComponents(3);
         keys = (Integer[])components.keySet().toArray(new Integer[0]);
         Arrays.sort(keys);
         int count = keys.length;

         for(int i = 0; i < count; ++i) {
            int key = keys[i].intValue();
            TypeStatus pci = (TypeStatus)components.get(Integer.valueOf(key));
            if(pci != null && pci.present) {
               if(!found) {
                  found = true;
                  this.writeTableHeader("PCIs", headers);
               }

               this.writeRaw("<tr><td>" + pci.getIndex() + "</td>");
               this.writeTableCell(pci.type);
               this.writeRaw("</tr>\r\n");
            }
         }

         if(found) {
            this.writeRaw("</table></p>\n");
            return;
         }

         this.writeRaw("<h2>No PCIs defined in this Chassis.</h2></p>");
      } catch (Exception e) {
         Logger.log(90500, "CR220 Chassis PCI Error: " + e);
      }

   }

   /**
    * Returns a fixed identifier string for this page type.
    */
   @Override
   protected final String getModelName() {
      return "CGI-CR220DISPLAY";
   }

   /**
    * Returns the static array held by Cr220Record itself, not a copy, so any change a caller makes
    * to it is seen everywhere.
    */
   @Override
   protected final String[] getLedNames() {
      return Cr220Record.alertTypes;
   }

   /**
    * Returns the shared static array from Cr220Record, not a copy.
    */
   @Override
   protected final String[] getFirmwareNames() {
      return Cr220Record.firmwareTypes;
   }

   /**
    * Replaces the five characters that can end an attribute or start markup; every other character
    * is copied as is. A null input gives an empty string. For example, "a<b & 'c'" becomes "a&lt;b
    * &amp; &#39;c&#39;".
    */
   private static String escapeHtml(String text) {
      if(text == null) {
         return "";
      }

      // The initial capacity is the input length. The builder grows when entities make the output
      // longer.
      StringBuilder sb = new StringBuilder(text.length());
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         switch(c) {
         case '<':
            sb.append("&lt;");
            break;
         case '>':
            sb.append("&gt;");
            break;
         case '&':
            sb.append("&amp;");
            break;
         case '"':
            sb.append("&quot;");
            break;
         case '\'':
            sb.append("&#39;");
            break;
         default:
            sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * Streams the event table with four columns, in the list's iteration order, or a "No Events"
    * heading when the list is null or empty. The target must be a Cr220Record or the cast throws.
    */
   private void writeBladeDetails() {
      List events = ((Cr220Record)this.target).getAllEvents();
      if(events != null && events.size() > 0) {
         String[] headers = new String[]{"Date / Time", "Description", "Cause", "Action"};
         this.writeTableHeader("Events", headers);
         Iterator iterator = events.iterator();

         while(iterator.hasNext()) {
            Cr220Event event = (Cr220Event)iterator.next();
            // These defaults remain when the XML lookup fails before they are assigned.
            String description = "unknown";
            String cause = "unknown";
            boolean isAlert = false;

            String action;
            // A missing ID or Event node makes the next call throw NullPointerException. Values
            // assigned before the failure are kept and action gets the fallback text. For example,
            // with no Event child, description and cause stay "unknown". If Hitrack_ALERT exists
            // but its value is null, description, cause and action are read first, then the alert
            // test throws and action is replaced by the fallback.
            try {
               XmlNode idNode = event.node.getChild("ID");
               XmlNode eventNode = idNode.getChild("Event");
               XmlNode alertNode = idNode.getChild("Hitrack_ALERT");
               description = eventNode.getChildValue("Description");
               cause = eventNode.getChildValue("Cause");
               action = eventNode.getChildValue("Action");
               // events flagged as alerts are highlighted
               isAlert = alertNode != null && alertNode.value.equalsIgnoreCase("x") && description.length() > 0;
            } catch (NullPointerException e) {
               action = "Failed to get dictionary entry";
            }

            this.writeRaw("<tr>");
            this.writeTableCell(event.getTime());
            // An alert description is written as a raw cell with class statusError, so it is
            // escaped here with escapeHtml. A non-alert description goes through writeTableCell.
            if(isAlert) {
               this.writeRaw("<td class=\"statusError\">" + escapeHtml(description) + "</td>");
            } else {
               this.writeTableCell(description);
            }

            this.writeTableCell(cause);
            this.writeTableCell(action);
            this.writeRaw("</tr>");
         }

         // Closes the table opened by writeTableHeader above.
         this.writeRaw("</table></p>\n");
      } else {
         this.writeRaw("<p><h2>No Events</h2></p>\r\n");
      }
   }

   /**
    * Replaces componentsNode with a fresh block and adds an Events section wrapping it to
    * rootNode, which must already exist. The table has three columns and no Action column. The
    * Action value is read, but the result is not used.
    */
   private void buildBladeDetailsNode() {
      this.componentsNode = new HtmlBlock("components").setIndent(1);
      HtmlBlock section = this.addSection("Events", this.componentsNode);
      this.rootNode.add(section);
      List events = ((Cr220Record)this.target).getAllEvents();
      if(events != null && events.size() > 0) {
         HtmlTable table = new HtmlTable("Events");
         table.setClass("grid");
         table.setHeaders(new String[]{"Date / Time", "Description", "Cause"});
         Iterator iterator = events.iterator();

         while(iterator.hasNext()) {
            Cr220Event event = (Cr220Event)iterator.next();
            String description = "unknown";
            String cause = "unknown";
            boolean isAlert = false;

            // Same lookup as in the streamed version. A NullPointerException is ignored, so the
            // row keeps whatever values were assigned before it, and isAlert stays false unless
            // the final step completed.
            try {
               XmlNode idNode = event.node.getChild("ID");
               XmlNode eventNode = idNode.getChild("Event");
               XmlNode alertNode = idNode.getChild("Hitrack_ALERT");
               description = eventNode.getChildValue("Description");
               cause = eventNode.getChildValue("Cause");
               eventNode.getChildValue("Action");
               isAlert = alertNode != null && alertNode.value.equalsIgnoreCase("x") && description.length() > 0;
            } catch (NullPointerException e) {
            }

            table.addRow();
            table.addCell(event.getTime());
            // The second argument to addCell is 3 for alert rows and 0 otherwise.
            table.addCell(description, isAlert?3:0);
            table.addCell(cause);
         }

         this.componentsNode.add(table.build());
      } else {
         this.componentsNode.add(this.buildNote("No Events"));
      }
   }

   /**
    * Without a target, only the error text is written. Otherwise the output order is the base
    * report from field -10, then the event table, then the reference id.
    */
   @Override
   protected final void render() {
      if(this.target == null) {
         this.writeRaw("<p> <strong>LOGIC ERROR!</strong>\n");
         this.writeRaw("<br>Supplied reference was invalid.</p>\n");
      } else {
         // The base report is written before the events so that the event table follows it in the
         // stream.
         super.writeHtmlReport(this.target.getFieldString(-10));
         List events = ((Cr220Record)this.target).getAllEvents();
         // The same event table as writeBladeDetails, written inline here.
         if(events != null && events.size() > 0) {
            String[] headers = new String[]{"Date / Time", "Description", "Cause", "Action"};
            this.writeTableHeader("Events", headers);
            Iterator iterator = events.iterator();

            while(iterator.hasNext()) {
               Cr220Event event = (Cr220Event)iterator.next();
               String description = "unknown";
               String cause = "unknown";
               boolean isAlert = false;

               String action;
               try {
                  // A missing ID or Event node throws NullPointerException and the row falls back
                  // to "unknown" values. A null Hitrack_ALERT value also replaces action with the
                  // fallback text.
                  XmlNode idNode = event.node.getChild("ID");
                  XmlNode eventNode = idNode.getChild("Event");
                  XmlNode alertNode = idNode.getChild("Hitrack_ALERT");
                  description = eventNode.getChildValue("Description");
                  cause = eventNode.getChildValue("Cause");
                  action = eventNode.getChildValue("Action");
                  isAlert = alertNode != null && alertNode.value.equalsIgnoreCase("x") && description.length() > 0;
               } catch (NullPointerException e) {
                  action = "Failed to get dictionary entry";
               }

               this.writeRaw("<tr>");
               this.writeTableCell(event.getTime());
               if(isAlert) {
                  this.writeRaw("<td class=\"statusError\">" + escapeHtml(description) + "</td>");
               } else {
                  this.writeTableCell(description);
               }

               this.writeTableCell(cause);
               this.writeTableCell(action);
               this.writeRaw("</tr>");
            }

            this.writeRaw("</table></p>\n");
         } else {
            this.writeRaw("<p><h2>No Events</h2></p>\r\n");
         }

         // referenceId was copied from the record in the constructor. Pages made by the other
         // constructors rely on the superclass for it.
         this.writeReference(this.referenceId);
      }
   }

   /**
    * Calls buildReportNode first, then resets componentsNode, adds an Events section to rootNode
    * and fills it just as buildBladeDetailsNode does. It returns the text of the block obtained
    * from buildReportNode.
    */
   protected final String renderEventsHtml() {
      HtmlBlock report = this.buildReportNode();
      this.componentsNode = new HtmlBlock("components").setIndent(1);
      HtmlBlock section = this.addSection("Events", this.componentsNode);
      this.rootNode.add(section);
      List events = ((Cr220Record)this.target).getAllEvents();
      if(events != null && events.size() > 0) {
         HtmlTable table = new HtmlTable("Events");
         table.setClass("grid");
         table.setHeaders(new String[]{"Date / Time", "Description", "Cause"});
         Iterator iterator = events.iterator();

         while(iterator.hasNext()) {
            Cr220Event event = (Cr220Event)iterator.next();
            String description = "unknown";
            String cause = "unknown";
            boolean isAlert = false;

            // A NullPointerException is ignored, so partial values are kept and the row is still
            // added.
            try {
               XmlNode idNode = event.node.getChild("ID");
               XmlNode eventNode = idNode.getChild("Event");
               XmlNode alertNode = idNode.getChild("Hitrack_ALERT");
               description = eventNode.getChildValue("Description");
               cause = eventNode.getChildValue("Cause");
               eventNode.getChildValue("Action");
               isAlert = alertNode != null && alertNode.value.equalsIgnoreCase("x") && description.length() > 0;
            } catch (NullPointerException e) {
            }

            table.addRow();
            table.addCell(event.getTime());
            table.addCell(description, isAlert?3:0);
            table.addCell(cause);
         }

         this.componentsNode.add(table.build());
      } else {
         this.componentsNode.add(this.buildNote("No Events"));
      }

      // The text is taken only after the Events section has been built and added.
      return report.toString();
   }
}
