package hds.hitrack.dfmon;

final class ModelEntry extends RevisionRangeFactory {
	/**
	 * Sentinel instance value that marks model entries among ordinary MIB nodes.
	 */
	private static final int ENTRY_CODE=-5924;
	private String label;

	ModelEntry(RevisionRange parent,int index,String s) {
		super(parent,index);
		label=s;
	}

	@Override
	final int getInstance() {
		return ENTRY_CODE;
	}

	@Override
	protected final String getLabel() {
		return label;
	}

/**	Returns the label of the deepest model entry on the given oid's path,
or "unknown" if there is none.
*/
	static String lookupModel(String input) {
		String answer="unknown";
		try {
			int[] idIndex=SnmpOid.parseOid(input);
			RevisionRange child=RevisionRange.root;
			// The walk stops at the first missing child; a parse failure keeps the label found so
			// far.
			for (int i=0; i<idIndex.length; i++) {
				child=child.getChild(idIndex[i]);
				if (child != null) {
					if (child.getInstance() == ENTRY_CODE) {
						String subLabel;
						if ( (subLabel=child.getLabel()) != null) {
							answer=subLabel;
						}
					}
				} else {
					return answer;
				}
			}
		} catch (Exception e) {
		}
		return answer;
	}
}
