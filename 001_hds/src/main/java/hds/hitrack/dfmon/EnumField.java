package hds.hitrack.dfmon;

/**
 * Choice out of options, stored as its index. Text sets it by label (any case) or by index. The
 * optional int array gives each choice's status (1 good, 2 warning, 3 error, 4 unknown), the
 * optional boolean array marks the choices that matchesFlags reports.
 */
class EnumField extends IntField {
	final String[] options;
	protected int[] levels;
	private boolean suppressed;
	private final boolean[] flags;

	EnumField(String name, String[] options) {
		this(name, options, null, null);
	}

	EnumField(String name, String[] options, int[] levels) {
		this(name, options, levels, null);
	}

	EnumField(String name, String[] options, boolean[] flags) {
		this(name, options, null, flags);
	}

	private EnumField(String name, String[] options, int[] levels, boolean[] flags) {
		super(name, 0L, 4);
		this.options = options;
		this.levels = levels;
		this.flags = flags;
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeEnum;
	}

	final void setFlags(int[] levels) {
		this.levels = levels;
	}

	final void setState(int index) {
		setValue(index);
	}

	final int getState() {
		return (int) value;
	}

	/** An error of the current value reports as a warning until the value changes. */
	final void suppressAlarm() {
		suppressed = true;
	}

	@Override
	void setValue(long v) {
		if (v != value)
			suppressed = false;
		super.setValue(v);
	}

	final void select(int index) {
		setValue(index);
	}

	final boolean matchesFlags() {
		return flags != null && value >= 0 && value < flags.length && flags[(int) value];
	}

	@Override
	public int getWorstStatus() {
		int level = levels != null && value >= 0 && value < levels.length ? levels[(int) value] : 0;
		return suppressed && level == 3 ? 2 : level;
	}

	@Override
	void setFromString(String text) {
		if (text != null)
			for (int i = 0; i < options.length; i++)
				if (options[i] != null && options[i].equalsIgnoreCase(text.trim())) {
					setValue(i);
					return;
				}
		super.setFromString(text);
	}

	@Override
	boolean appendHtml(StringBuffer out) {
		out.append("<h3> Field '" + escape(fieldName) + "'</h3>\n<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n");
		for (int i = 0; i < options.length; i++)
			if (options[i] != null)
				out.append("<tr><td>" + i + "</td><td>" + escape(options[i]) + "</td></tr>\n");
		out.append("</table></p>\n");
		return true;
	}

	/** A choice page forms offer as a select box. */
	@Override
	String htmlRow() {
		StringBuilder sb = new StringBuilder("<tr><th align=left>" + escape(fieldName) + "</th><td><select name=\"" + paramName() + "\">");
		for (int i = 0; i < options.length; i++)
			if (options[i] != null)
				sb.append("<option" + (i == value ? " selected" : "") + ">" + escape(options[i]) + "</option>");
		return sb.append("</select></td></tr>\n").toString();
	}

	@Override
	public String toString() {
		return value >= 0 && value < options.length && options[(int) value] != null ? options[(int) value] : "Unknown (" + value + ")";
	}
}
