package hds.hitrack.dfmon;

/**
 * An FRU Unit is one unit listed in the configuration section of an HW report.
 */
final class FruUnit { 
	
	/** Symbolic constants for table columns. */
	private static int COL_NAME = 1;
	private static int COL_SERIAL = 2;
	private static int COL_SLOT = 3;
	private static int COL_TYPE = 4;
	private static int COL_STATE = 5;
	
	/** Health code 1: the state is one of the OK states. */
	private static int STATE_OK = 1;
	/** Health code 2: the state is one of the failed states. */
	private static int STATE_DOWN = 2;
	/** Health code 3: the state is one of the degraded states. */
	private static int STATE_REBUILD = 3;
	/** Health code 4: the state is not recognised. */
	private static int STATE_FAILED = 4;
	/** All possible OK node/cluster FRU states. */
	private static final String[] OK_STATES = 
					{"ok", "link up"};
	/** All possible degraded node/cluster FRU states.*/
	private static final String[] DOWN_STATES = 
					{"link down", "rebuild", "charging", "not installed"};
	private static final String[] FAILED_STATES = {"failed"};
	
	/** Friendly Name specified in the configuration for this unit. */
	private String name;
	/** Serial # for this unit. */
	private String serial;

	// FRU details:
	private String type;
	private String slot;
	private String state;
	
	/** True if the last state change was to "failed". */
	private boolean failed;

	/**
	 * Constructor for name and serial number of an FRU unit.
	 *
	 * @param nameInit String friendly name for this unit
	 * @param serialInit String serial number for this FRU unit.
	 */
	FruUnit(String nameInit, String serialInit) { 
		name = nameInit;
		serial = serialInit;
		type = "";
		slot = "";
		state = "";
		failed = false;
	}

	/**
	 * During a health check, get the current health code for this FRU unit:
	 * 1 : ok, 2 : failed, 3 : degraded and 4 : unknown state.
	 * @return int health code for this unit.
	 */
	final int getHealthCode() {
		// check for one of the 'ok' states
		for (int i = 0; i < OK_STATES.length; i++) {
			// The order matters: OK states give 1, DOWN_STATES give 3, FAILED_STATES give 2, and
			// anything else, including the initial "", gives 4. Matching is case-insensitive.
			if (state.equalsIgnoreCase(OK_STATES[i]))
				return STATE_OK;
		}
		// check for one of the 'down' states
		for (int i = 0; i < DOWN_STATES.length; i++) {
			if (state.equalsIgnoreCase(DOWN_STATES[i]))
				return STATE_REBUILD;
		}
		// check for one of the 'failed' states
		for (int i = 0; i < FAILED_STATES.length; i++) {
			if (state.equalsIgnoreCase(FAILED_STATES[i]))
				return STATE_DOWN;
		}
		
		// not found!
		return STATE_FAILED;
	}
	
	/** Get a field by column index.
	 * @param idx int column index requested */
	final String getColumn(int idx) {
		switch (idx) {
			case 1 :
				return name;
			case 2 :
				return serial;
			case 3 :
				return slot;
			case 4 :
				return type;
			case 5 :
				return state;
			default :
				return "FRU Row Invalid: " + idx;
		}
	}

	/**
	 * @return boolean true if the unit is marked failed.
	 */
	final boolean isFailed() {
		return this.failed;
	}
	
	/**
	 * Update this unit from an HW Report parse.
	 * @param slotNew String slot/position
	 * @param typeNew String type/model
	 * @param stateNew String state
	 * @return boolean true if the state has just changed to 'failed'
	 */
	final boolean update(String slotNew, String typeNew, String stateNew) {
		// Null inputs become "", so the state comparison below never sees null.
		if (slotNew == null) slotNew = "";
		if (typeNew == null) typeNew = "";
		if (stateNew == null) stateNew = "";
		// Slot and type are overwritten on every update, even when the state has not changed.
		this.type = typeNew;
		this.slot = slotNew;
		// is the state different?
		if (this.state.equals(stateNew)) return false;
		this.state = stateNew;
		// state HAS CHANGED
		this.failed = this.state.equalsIgnoreCase("failed");
		// return true only if the new state is 'failed'.
		return this.failed;
	}


}
