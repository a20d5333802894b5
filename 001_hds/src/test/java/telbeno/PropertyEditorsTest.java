package telbeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// The design-time editors show the licence check's answer, which refuses: no runtime key.
class PropertyEditorsTest {
   @Test
   void editorsShowRefusedLicence() {
      assertTrue(new SnmptcpmgrAboutPropertyEditor().getAsText().startsWith("No licence for telbeno.Snmptcpmgr"));
      assertEquals("", new SnmptcpagentRuntimeLicensePropertyEditor().getAsText());
      assertTrue(new melbevan.SftpAboutPropertyEditor().getAsText().startsWith("No licence"));
   }
}
