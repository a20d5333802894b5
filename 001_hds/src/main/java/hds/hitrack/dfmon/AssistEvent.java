package hds.hitrack.dfmon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An assist event
 */
final class AssistEvent
  extends HxEvent
{

  private static final int MAX_LENGTH = 90000;

  private static int FLAG_MASK_HIGH = 0x0F00;
  private static int FLAG_MASK_MID  = 0x0100;
  private static int FLAG_MASK_LOW  = 0x0200;

  /**
   * Captures the digits between "(MAR=" and the whitespace before "RC=". For example, "(MAR=12
   * RC=0)" yields "12".
   */
  private static Pattern marPattern = Pattern.compile("\\(MAR=(\\d+)\\s+RC=");

// Fields:

  private String callRequired;
  private String marRequired;
  private String isUeCall;
  private String detailCode;

  /**
   * Constructor
   * Reads the assist-specific values.
   */
  AssistEvent
  (final XmlNode endpoint)
  {
    super(endpoint);

    // referencing event fields
    callRequired = getChildValue(endpoint, "AssistCallRequired");
    isUeCall = getChildValue(endpoint, "AssistIsUECall");
    marRequired = getChildValue(endpoint, "AssistMARRequired");
    detailCode = getChildValue(endpoint, "AssistDetailCode");
  }


  /**
   * Extract MAR value from description.
   * Returns an empty string if there is none.
   */
  private String extractMarCount()
  {
    Matcher matcher;
    String extract = "";

    // Only the first match counts. Description must not be null, since Pattern.matcher rejects
    // null.
    if ( (matcher = marPattern.matcher(description)).find()) {
      extract = matcher.group(1);
    }

    return extract;
  }

// Output:

  /**
   * Override toXml() to add the assist-specific fields.
   */
  @Override
  final String toXml
  (final boolean mib35)
  {

    StringBuilder buffer = new StringBuilder();

    // Write standard event
    buffer.append("<Event>\r\n");
    // The assist fields follow the standard fields inside the same Event element, in the fixed
    // order below.
    appendFields(buffer, mib35);

    // Write assist-specific fields
    buffer.append(ByteUtils.elementXml("AssistCallRequired", callRequired));
    buffer.append(ByteUtils.elementXml("AssistIsUECall", isUeCall));
    buffer.append(ByteUtils.elementXml("AssistMARRequired", marRequired));
    buffer.append(ByteUtils.elementXml("AssistDetailCode", detailCode));

    buffer.append("</Event>\r\n");
    return buffer.toString();
  }
}
