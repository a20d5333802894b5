package hds.hitrack.dfmon;

/**
 * Marks cells as errors. A page puts it in its severity map only for the rows to highlight, or
 * adds each row's ticket text to it: a row is then an error when its ticket is not empty.
 */
final class SeverityMarker extends StringField implements StatusMarker {
	private boolean added;

	SeverityMarker(String key) {
		super(key, 80);
	}

	/** Sets the text of the row about to be written. */
	void add(String text) {
		added = true;
		setValue(text == null ? "" : text);
	}

	@Override
	public int getWorstStatus() {
		return !added || toString().trim().length() > 0 ? 3 : 0;
	}

	@Override
	public int getStatusLevel() {
		return getWorstStatus();
	}

	@Override
	public String getCssClass() {
		return getName();
	}
}
