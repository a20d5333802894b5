/*
 * Builds the detail page for a data ingestor collector, supplying the device, title and action URL
 * while ControllerStatusPage does the layout. Constructors resolve the collector from the ref
 * parameter or a given device and leave system null on failure. render sets the title only when
 * system is present, then defers to the parent.
 */
package hds.hitrack.dfmon;

final class HdiDetailReport extends ControllerStatusPage {
   private static final int TIMEOUT_MILLIS = 90000;

   HdiDetailReport(CgiRequest request) {
      super(request);

      // Any failure, such as a missing or non-numeric ref or a wrong type, leaves system null.
      try {
         this.sessionId = Long.parseLong(this.getParameter("ref"));
         this.system = (HdiCollector)DataStore.get(this.sessionId);
      } catch (Exception e) {
         this.system = null;
      }

   }

   HdiDetailReport(StringBuffer buffer, Device source) {
      super(buffer);

      try {
         this.system = (HdiCollector)source;
         this.sessionId = this.system.getReference();
      } catch (ClassCastException e) {
         this.system = null;
      }

   }

   HdiDetailReport(HdiCollector system, boolean verbose) {
      super(system, verbose);
   }

   @Override
   protected final String getActionUrl() {
      return "CGI-HDIDISPLAY";
   }

   @Override
   protected final void render() {
      if(this.system != null) {
         this.setTitle(this.system.getFieldString(-10));
      }

      super.render();
   }

   protected final String addControllerSection() {
      return super.render("Acme Data Ingestor " + this.system.getFieldString(3) + " Detail");
   }
}
