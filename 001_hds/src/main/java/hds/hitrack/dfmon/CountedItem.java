package hds.hitrack.dfmon;

/** Identifies one of the categories where a count value is useful.
  */
final class CountedItem {
  /** How many are installed. */
  int count;
  
  /** Whether the category has installed components. */
  boolean exists;
  
  /**
   * A null node leaves count at 0 and exists false. Any 'exist' value other than "true", in any
   * case, means false.
   */
  CountedItem (XmlNode component, String countName) {
    if (component == null) {
    } else {
      count = component.getIntAttribute (countName);
      exists = "true".equalsIgnoreCase (component.getAttribute ("exist"));
    }
  }
}
