package hds.hitrack.dfmon;

//
// Contains setters, getters and other functionality for generic revision mapping objects
//
final class RevisionRangeImpl extends RevisionRange {

  // Flags for the object
  private static int IS_GROUP = 1;
  private static int IS_EXTENDED = 2;
  
  // The instance of and flags pertaining to the object
  private int flags;
  private int value;
  
  //
  // Constructor for this class
  //
  RevisionRangeImpl(RevisionRange root, int index, int instance) {
    
    // The superclass constructor registers this node with root under index before value and flags
    // are set.
    super(root, index);
    value = instance;
  }
    
  //
  // Constructor for this class
  //
  RevisionRangeImpl(RevisionRange root, int index, int instance, int flags) {
    
    super(root, index);
    value = instance;
    // The 3-argument constructor leaves flags at 0, so no ".0" suffix is added.
    this.flags = flags;
  }

  //
  // RevisionRange.getInstance() override
  //
  @Override
  final int getInstance() { return value; }

  //
  // Gets the oid flags
  //
  final int getFlags() { return flags; }
  
  //
  // RevisionRange.getOidString() override; group objects get a ".0" suffix
  //
  @Override
  final String getOidString() { return (flags & IS_GROUP) != 0 ? (super.getOidString() + ".0") : super.getOidString(); }
}
