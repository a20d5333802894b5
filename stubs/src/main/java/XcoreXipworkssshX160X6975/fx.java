package XcoreXipworkssshX160X6975;

import java.beans.PropertyEditorSupport;

// Stand-in for the component library's fx: the base of its SSH components' property editors,
// handed on to the JDK's PropertyEditorSupport (the value is held and shown as text).
public class fx extends PropertyEditorSupport {
}
