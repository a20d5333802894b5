package hds.hitrack.dfmon;

//
// A class that stores revision OID information.
//
class RevisionRange {

	/***** static roots *****/
	
	static final RevisionRange root = new RevisionRange();
		
		/**
		 * Static fields initialise in textual order and each constructor registers itself with its
		 * parent, so every parent must be declared above its children. The indentation mirrors the
		 * tree.
		 */
		private static RevisionRange groupA = new RevisionRange(root, 1);
		
			private static RevisionRange groupB = new RevisionRange(groupA, 3);
			
				private static RevisionRange groupC = new RevisionRange(groupB, 6);
				
					/**
					 * A plain RevisionRange holds only one child, so any node with several
					 * children must be a RevisionRangeFactory. groupD has three children: groupE,
					 * tableRoot and groupI.
					 */
					private static RevisionRange groupD = new RevisionRangeFactory(groupC, 1);

						private static RevisionRange groupE = new RevisionRange(groupD, 2);

						static final RevisionRange tableRoot = new RevisionRangeFactory(groupD, 3);

						private static RevisionRange groupI = new RevisionRange(groupD, 4);

							/**
							 * mgmtRoot is the only child of groupE, the single-child slot of that
							 * node. A second child would be logged and dropped.
							 */
							static final RevisionRange mgmtRoot = new RevisionRangeFactory(groupE, 1);
								
								static final RevisionRange tableMgmt = new RevisionRangeFactory(mgmtRoot, 2);
								
									private static RevisionRange groupG = new RevisionRange(mgmtRoot, 4);
						
										private static RevisionRange groupH = new RevisionRange(groupG, 20);
										
										private static RevisionRange cmdRoot = new RevisionRange(tableRoot, 42);

								static final RevisionRange pendingRoot = new RevisionRangeFactory(groupI, 1);
									
									private static RevisionRange nodeE = new RevisionRangeFactory(pendingRoot, 116);

									private static RevisionRange nodeP = new RevisionRangeFactory(pendingRoot, 5224);

										static final RevisionRange nodeF = new RevisionRangeFactory(nodeE, 5);

	/** The names other callers give to nodes above: enterprises, experimental and 1.3.6.1.4.1.116.5. */
	static final RevisionRange enterprises = pendingRoot, enterprisesNode = pendingRoot, BASE = tableRoot,
			baseOid = nodeF, enterpriseRoot = nodeF;

	/**
	 * Resolves to the OID 1.3.6.1.4.1.116.5 (root is empty).
	 */
	private static RevisionRange nodeR;
				
	private static Object lock = new Object();

	private static int maxPathDepth = 40;

	// The parent, child and instance of this node
	private RevisionRange parent;
	private RevisionRange child;
	private int childIndex;
	private int instanceId;

	// The depth of this object
	private int depth;

	//
	// Constructor #1 used by the root class
	//
	private RevisionRange() { parent = null; child = null; instanceId = 0; depth = 0; childIndex = 0; }

	//
	// Constructor #2 used for nodes below the root; registers this node with its parent
	//
	RevisionRange(RevisionRange parent, int instanceId) {
		
		this.parent = parent;
		this.child = null;
		// The root has depth 0, so depth equals the number of ids in the OID.
		this.depth = parent.depth + 1;
		this.instanceId = instanceId;
		// Registration happens in the constructor, so a node built under a parent whose slot is
		// taken is logged but is not reachable from the root.
		parent.addChild(this, instanceId);
	}

	//
	// Add a child to this node.
	//
	void addChild(RevisionRange node, int matchId) {
		
		// The first child wins. Later children are not stored and can never be found through
		// getChild.
		if (child != null) {
			
			Logger.log(800, " *** CANNOT ASSIGN CHILD " + matchId + " TO " + getOidString());
		
		} else {
			
			child = node;
			childIndex = matchId;
		}
	}
	
	//
	// Get the child registered under the given id, or null.
	//
	RevisionRange getChild(int matchId) { return (matchId == childIndex) ? child : null; }

	//
	// Retrieves the instance of the object (or a subclass) that matches the requested path
	//
	static RevisionRange getCurrentObj(int[] path, int[] ignore) {
		
		if(path == null){
			
			return null;
		}else{
			
			// Attempt to get the remote object stored in the RevisionRange tree that matches this path
			RevisionRange node = root;
			// Trailing zeros are dropped before the walk. For {1,3,6,0}, len goes from 4 to 3.
			int len = path.length;
			while(path[len-1] == 0) len--;
			
			if(ignore != null) {
				
				// Makes sure at least ignore.length trailing ids are skipped. For path length 4,
				// one zero stripped and ignore length 2, len becomes 2.
				if((path.length - len) < ignore.length) {
					len = path.length - ignore.length;
				}
			}
			
			int idx = 0;
			// The walk stops at the first missing child, leaving node null.
			for(; idx < len && node != null; idx++){
				
				node = node.getChild(path[idx]);
			}
	      
			if(node == null && Settings.isLogging(64)){
				
				// idx went one past the failing position. For 1.3.7 failing at 7 the log shows
				// "1.3.[7]".
				idx--;
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < path.length; i++) {
					
					if(i > 0) {
						sb.append('.');
					}
					if(i == idx) {
						sb.append('[');
					}
					sb.append(path[i]);
					if(i == idx) {
						sb.append(']');
					}					
				}
				Logger.log(499, "MibObj.getCurrentObj() fails at: " + sb.toString());
			}
		return node;
		}
	}
	
	//
	// Retrieves the instance of the object (or a subclass) that matches the requested path
	//
	private static RevisionRange getCurrentObjByPath(int[] path) { return getCurrentObj(path, null); }

	//
	// Convenience method that returns this object's instance.
	// It is overridden with appropriate behavior by subclasses.
	//
	int getInstance() { return -1; }
	
	//
	// Returns the OID for the current path.
	//
	String getOidString() {

		StringBuilder sb = new StringBuilder();
		appendPath(sb);
		// appendPath leaves a trailing '.', which is removed here. For groupB the result is "1.3".
		sb.setLength(sb.length() - 1);
		
		return sb.toString();
	}
	
	final String getOid() { return getOidString(); }

	protected String getLabel() {
		return null;
	}
	
	private void appendPath(StringBuilder sb) {
		
		if (parent != null) {
			
			parent.appendPath(sb);
			sb.append(instanceId);
			sb.append('.');
		}
	}

	//
	// Returns the depth of the current object in the tree.
	//
	final int getDepth() { return depth; }

	/**
	 * True if this node is reached at any prefix of path, so ids after the match are ignored.
	 */
	final boolean matchesPath(int[] path) {
		
		int idx = 0;
		RevisionRange node = RevisionRange.root;
		while (idx < path.length && node != null) {
	
			node = node.getChild(path[idx++]);
			if (node == this) {
				
				return true;
			}
		}
		return false;
	}

	static int findInstance(int[] path, RevisionRange[] items) { return findInstanceIn(path, items, null); }

	//
	// Attempts to retrieve the remote object matching the provided path and
	// returns that object's instance ID (-1 if no object, -2 if not among the items).
	//
	static int findInstanceIn(int[] path, RevisionRange[] items, int[] extraPath) {
		
		RevisionRange item = getCurrentObj(path, extraPath);
		if (item == null) {

			return -1;
		
		} else {

			// Identity comparison: a path that resolves to a node not in items gives -2, not -1.
			for (RevisionRange range : items) if (range == item) return range.getInstance();
			
			return -2;
		}
	}
}
