package hds.hitrack.dfmon;

import java.util.HashMap;

// -----------------------------------------------------------------------------
// Node that relates a parent to any number of children.
// -----------------------------------------------------------------------------
class RevisionRangeFactory extends RevisionRange {

  //
  // A list of children for this object
  //
  private HashMap children;
  
  //
  // Constructor for the object
  //
  RevisionRangeFactory(RevisionRange parent, int idx) {

    // Invoke the superclass constructor
    super(parent, idx);

    // Instantiate the children hash table
    children = new HashMap(5, 0.75f);
  }

  //
  // A method to add a child to the factory object
  //
  @Override
  final void addChild(RevisionRange child, int instance) {

    // Handle a duplicated child
    if (getChild(instance) != null) {
      // The first registered child is kept. The duplicate is only logged.
      Logger.log(800, " *** DUPLICATE CHILD " + instance + " TO " + getOidString());
      
    // If we don't have a dupe, add the child
    } else {
      // Keys are autoboxed Integers; getChild looks them up the same way, so instance is the sole
      // key.
      children.put(instance, child);
    }
  }

  //
  // Retrieves the child using the provided instance as a key
  // Returns null if child not found
  //
  @Override
  final RevisionRange getChild(int instance) {
    
    // Replaces the single-slot lookup, so the inherited childIndex is not consulted for factories.
    return (RevisionRange)children.get(instance);
  }
}
