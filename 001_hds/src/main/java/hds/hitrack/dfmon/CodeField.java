package hds.hitrack.dfmon;

/**
 * Status that a device reports as a raw code: codes[i] is the raw code of options[i]. Holds the
 * raw code; with levels, levels[i] is the status of that choice.
 */
final class CodeField extends EnumField {
	private final int[] codes;

	CodeField(String name, String[] options, int[] codes) {
		super(name, options);
		this.codes = codes;
	}

	CodeField(String name, String[] options, int[] levels, int[] codes) {
		super(name, options, levels);
		this.codes = codes;
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeCode;
	}

	private int indexOfCode() {
		for (int i = 0; i < codes.length && i < options.length; i++)
			if (codes[i] == value)
				return i;
		return -1;
	}

	@Override
	public int getWorstStatus() {
		int i = indexOfCode();
		return levels != null && i >= 0 && i < levels.length ? levels[i] : 0;
	}

	/** A label gives its code; a number is taken as the raw code. */
	@Override
	void setFromString(String text) {
		if (text != null)
			for (int i = 0; i < options.length && i < codes.length; i++)
				if (options[i] != null && options[i].equalsIgnoreCase(text.trim())) {
					value = codes[i];
					return;
				}
		Long v = parseNumber(text);
		if (v != null)
			value = v.intValue();
	}

	@Override
	boolean appendHtml(StringBuffer out) {
		out.append("<h3> Field '" + escape(fieldName) + "'</h3>\n<p><table> <tr> <th>Code</th> <th>Description</th> </tr>\n");
		for (int i = 0; i < options.length && i < codes.length; i++)
			out.append("<tr><td>" + codes[i] + "</td><td>" + escape(options[i]) + "</td></tr>\n");
		out.append("</table></p>\n");
		return true;
	}

	@Override
	public String toString() {
		int i = indexOfCode();
		return i >= 0 ? options[i] : "Unknown (" + value + ")";
	}
}
