package CyraNor;

/**
 * One configuration setting: "Name=Value" sets it, a bare "Name" queries it. Names match without
 * case. The SNMP components read it with isNamed/isQuery/get...Value, the controls with
 * isName/isGet/getString/getInt/getBoolean.
 */
public class SnmpParams {
   private final String name;
   private final String value;
   private final boolean query;

   public SnmpParams(String setting) {
      int eq = setting.indexOf('=');
      this.query = eq < 0;
      this.name = (query ? setting : setting.substring(0, eq)).trim();
      this.value = query ? "" : setting.substring(eq + 1).trim();
   }

   public String getName() {
      return name;
   }

   public boolean isNamed(String other) {
      return name.equalsIgnoreCase(other);
   }

   public boolean isName(String other) {
      return isNamed(other);
   }

   public boolean isQuery() {
      return query;
   }

   public boolean isGet() {
      return query;
   }

   public String getStringValue() {
      return value;
   }

   public String getString() {
      return value;
   }

   /** "true" (any case) or "1" is true, anything else false. */
   public boolean getBooleanValue() {
      return value.equalsIgnoreCase("true") || value.equals("1");
   }

   public boolean getBoolean() {
      return getBooleanValue();
   }

   public int getInt() throws ConfigException {
      try {
         return Integer.parseInt(value);
      } catch (NumberFormatException e) {
         throw new ConfigException(201, "Invalid value for " + name + ": " + value);
      }
   }
}
