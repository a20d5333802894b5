package CyraNor;

import java.beans.PropertyEditorSupport;

/**
 * Base of the components' runtime-licence property editors: the JDK's PropertyEditorSupport holds
 * the value and shows it as text.
 */
public class DeviceFibreRecord extends PropertyEditorSupport {
}
