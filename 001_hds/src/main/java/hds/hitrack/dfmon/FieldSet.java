package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One typed column of a data store record: holds its value, reads and writes it at a fixed size
 * in the record, parses it from text and renders it for pages, reports and CSV. The static
 * methods work on a record's whole field array.
 */
abstract class FieldSet {
	protected String fieldName;

	FieldSet(String name) {
		fieldName = name;
	}

	// ---- what each kind of field defines
	abstract FieldType getFieldType();

	/** Bytes the value takes in the record (wide: in a two-byte-per-char layout). */
	abstract int getSize(boolean wide);

	public abstract void readValue(RandomAccessFile in) throws IOException;

	abstract void writeValue(RandomAccessFile out) throws IOException;

	abstract void setFromString(String text);

	abstract long getValue();

	/** Describes the field's value table on the record formats page; false when it has none. */
	boolean appendHtml(StringBuffer out) {
		return false;
	}

	/** Puts the value big-endian into getSize(false) bytes at position; returns that count. */
	int writeBytes(byte[] data, int position) {
		int n = getSize(false);
		long v = getValue();
		for (int k = n - 1; k >= 0; k--, v >>= 8)
			data[position + k] = (byte) v;
		return n;
	}

	public boolean isNewlyFaulted() {
		return false;
	}

	/** 1 good, 2 warning, 3 error, 0 when the field carries no status. */
	public int getWorstStatus() {
		return 0;
	}

	/** The field's error for the device's error list: present while its status is 3. */
	ErrorReport getSummary() {
		return getWorstStatus() == 3 ? new ErrorReport(fieldName, fieldName + ": " + toString()) : ErrorReport.EMPTY;
	}

	/** True once the field holds a value (other than its empty or initial one). */
	boolean isSet() {
		return getValue() != 0;
	}

	// ---- names under which callers use the same thing
	final String getName() {
		return fieldName;
	}

	final String getLabel() {
		return fieldName;
	}

	final ErrorReport getErrorReport() {
		return getSummary();
	}

	final int getStatus() {
		return getWorstStatus();
	}

	final int getKind() {
		return getWorstStatus();
	}

	final int getLevel() {
		return getWorstStatus();
	}

	final boolean isError() {
		return getWorstStatus() == 3;
	}

	final boolean isReportable() {
		return getWorstStatus() == 3;
	}

	void setValue(String text) {
		setFromString(text);
	}

	void setValue(long value) {
		setFromString(Long.toString(value));
	}

	final void setFieldValue(String text) {
		setValue(text);
	}

	final void setFieldValue(long value) {
		setValue(value);
	}

	final void setText(String text) {
		setValue(text);
	}

	final void parse(String text) {
		setValue(text);
	}

	final void set(String text) {
		setValue(text);
	}

	final void set(long value) {
		setValue(value);
	}

	final void setInt(int value) {
		setValue(value);
	}

	final void setLong(long value) {
		setValue(value);
	}

	final void setIndex(int value) {
		setValue(value);
	}

	final void setAddress(long value) {
		setValue(value);
	}

	final void setParent(long value) {
		setValue(value);
	}

	final long longValue() {
		return getValue();
	}

	final long getLong() {
		return getValue();
	}

	final long getLongValue() {
		return getValue();
	}

	final long asLong() {
		return getValue();
	}

	final long toLong() {
		return getValue();
	}

	final int getIntValue() {
		return (int) getValue();
	}

	final long getMillis() {
		return getValue();
	}

	final long getNumber() {
		return getValue();
	}

	final long getKey() {
		return getValue();
	}

	final long currentIndex() {
		return getValue();
	}

	final int getOrdinal() {
		return (int) getValue();
	}

	final long getAddress() {
		return getValue();
	}

	final String getText() {
		return toString();
	}

	final String getRawText() {
		return toString();
	}

	final String toValueString() {
		return toString();
	}

	/** True when the text equals the value shown. */
	final boolean equals(String text) {
		return toString().equals(text);
	}

	final int compareTo(FieldSet other) {
		return getFieldType() == FieldType.typeString || getFieldType() == FieldType.typeText
				? toString().compareToIgnoreCase(other.toString()) : Long.compare(getValue(), other.getValue());
	}

	final void read(RandomAccessFile in) throws IOException {
		readValue(in);
	}

	final void readFrom(RandomAccessFile in) throws IOException {
		readValue(in);
	}

	final void write(RandomAccessFile out) throws IOException {
		writeValue(out);
	}

	final void writeTo(RandomAccessFile out) throws IOException {
		writeValue(out);
	}

	// ---- console forms: the request parameter is the field name with '_' for blanks
	final String paramName() {
		return fieldName.replace(' ', '_');
	}

	/** The field's row in an object's settings form (see htmlRow). */
	final String toHtml() {
		return htmlRow();
	}

	/** The same row: the remote user and Symphony forms ask for it under this name. */
	final String getHtml() {
		return htmlRow();
	}

	/** Table row with an input box named after the field. */
	String htmlRow() {
		return "<tr><th align=left>" + escape(fieldName) + "</th><td><input type=text name=\"" + paramName()
				+ "\" value=\"" + escape(toString()) + "\" size=" + Math.min(60, Math.max(8, getSize(false))) + "></td></tr>\n";
	}

	/** Sets the value from the request's parameter of this field; true when it changed. */
	boolean apply(CgiRequest request) {
		String text = request.getParameter(paramName());
		if (text == null)
			return false;
		String old = toString();
		setValue(text.trim());
		return !old.equals(toString());
	}

	final boolean applyParams(CgiRequest request) {
		return apply(request);
	}

	final boolean update(CgiRequest request) {
		return apply(request);
	}

	final boolean matches(CgiRequest request) {
		return apply(request);
	}

	// ---- whole records
	/** A null file reads nothing: the record formats pages build their layout prototypes that way. */
	static void readFields(FieldSet[] fields, RandomAccessFile in) throws IOException {
		for (FieldSet f : fields)
			if (f != null && in != null)
				f.readValue(in);
	}

	static void load(FieldSet[] fields, RandomAccessFile in) throws IOException {
		readFields(fields, in);
	}

	static void readAll(FieldSet[] fields, RandomAccessFile in) throws IOException {
		readFields(fields, in);
	}

	static void readFrom(FieldSet[] fields, RandomAccessFile in) throws IOException {
		readFields(fields, in);
	}

	static void read(FieldSet[] fields, RandomAccessFile in) throws IOException {
		readFields(fields, in);
	}

	static void writeFields(FieldSet[] fields, RandomAccessFile out) throws IOException {
		for (FieldSet f : fields)
			if (f != null)
				f.writeValue(out);
	}

	/** Adds the error of each field that has one to the alarm report, after the record's name if one is given. */
	static void writeFields(AlarmReport report, FieldSet[] fields, String name) {
		for (FieldSet f : fields) {
			ErrorReport error = f == null ? ErrorReport.EMPTY : f.getSummary();
			if (error.present)
				report.addMessage(name == null ? error.getText() : name + ": " + error.getText());
		}
	}

	/** Hands each identifier field that holds a value (a WWN) to the scanner, named prefix + label. */
	static void scanWwn(PdbScanner scanner, FieldSet[] fields, String prefix) {
		for (FieldSet f : fields)
			if (f instanceof IdField && f.isSet())
				scanner.add(prefix + f.fieldName, f.toString());
	}

	static void writeRecord(FieldSet[] fields, RandomAccessFile out) throws IOException {
		writeFields(fields, out);
	}

	static void writeAll(FieldSet[] fields, RandomAccessFile out) throws IOException {
		writeFields(fields, out);
	}

	static void write(FieldSet[] fields, RandomAccessFile out) throws IOException {
		writeFields(fields, out);
	}

	static void save(FieldSet[] fields, RandomAccessFile out) throws IOException {
		writeFields(fields, out);
	}

	/** The signature's bytes, then each listed field's bytes (layout as for the format pages). */
	static byte[] toBytes(String signature, FieldSet[] fields, Object layout) {
		int[] indexes = indexesOf(fields, layout);
		int size = signature.length();
		for (int ix : indexes)
			size += fields[ix] == null ? 0 : fields[ix].getSize(false);
		byte[] data = new byte[size];
		int pos = 0;
		for (; pos < signature.length(); pos++)
			data[pos] = (byte) signature.charAt(pos);
		for (int ix : indexes)
			if (fields[ix] != null)
				pos += fields[ix].writeBytes(data, pos);
		return data;
	}

	static byte[] encode(String signature, FieldSet[] fields, Object layout) {
		return toBytes(signature, fields, layout);
	}

	static byte[] encodeFields(String signature, FieldSet[] fields, Object layout) {
		return toBytes(signature, fields, layout);
	}

	static byte[] formatRecord(String signature, FieldSet[] fields, Object layout) {
		return toBytes(signature, fields, layout);
	}

	// ---- record format pages: 0 describes the stored layout, 1 the XML report elements. The
	// layout is an int[] or short[] of field indexes; null, or any other key, lists every field.
	private static int[] indexesOf(FieldSet[] fields, Object layout) {
		if (layout instanceof int[])
			return (int[]) layout;
		int[] ix = new int[layout instanceof short[] ? ((short[]) layout).length : fields.length];
		for (int i = 0; i < ix.length; i++)
			ix[i] = layout instanceof short[] ? ((short[]) layout)[i] : i;
		return ix;
	}

	static String buildHtml(FieldSet[] fields, Object layout, String title) {
		int[] indexes = indexesOf(fields, layout);
		StringBuffer out = new StringBuffer("<h2>" + escape(title) + "</h2>\n<p><table border>\n"
				+ "<tr><th>Field</th><th>Name</th><th>Type</th><th>Size</th></tr>\n");
		for (int ix : indexes)
			if (ix >= 0 && ix < fields.length && fields[ix] != null)
				out.append("<tr><td>" + ix + "</td><td>" + escape(fields[ix].fieldName) + "</td><td>" + fields[ix].getFieldType()
						+ "</td><td>" + fields[ix].getSize(true) + "</td></tr>\n");
		out.append("</table></p>\n");
		for (int ix : indexes)
			if (ix >= 0 && ix < fields.length && fields[ix] != null)
				fields[ix].appendHtml(out);
		return out.toString();
	}

	static String buildHtml(FieldSet[] fields, Object layout, String itemTag, String listTag) {
		StringBuffer out = new StringBuffer("<h2>&lt;" + escape(listTag) + "&gt;</h2>\n<pre>\n&lt;" + escape(listTag)
				+ "&gt;\n  &lt;" + escape(itemTag) + "&gt;\n");
		for (int ix : indexesOf(fields, layout))
			if (ix >= 0 && ix < fields.length && fields[ix] != null) {
				String tag = tagName(fields[ix].fieldName);
				out.append("    &lt;" + tag + "&gt;" + fields[ix].getFieldType() + "&lt;/" + tag + "&gt;\n");
			}
		out.append("  &lt;/" + escape(itemTag) + "&gt;\n&lt;/" + escape(listTag) + "&gt;\n</pre>\n");
		return out.toString();
	}

	static String buildHtmlTable(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String buildFieldTable(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String toHtml(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String toHtmlTable(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String render(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String renderFields(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String renderFull(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String renderSection(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String renderTable(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String htmlTable(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String buildTable(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }
	static String formatTable(FieldSet[] f, Object layout, String title) { return buildHtml(f, layout, title); }

	static String buildHtmlTable(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String buildListTable(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String buildList(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String buildTable(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String toHtml(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String toHtmlList(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String toHtmlTable(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String toXml(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String render(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String renderFields(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String renderList(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String renderIndexed(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String renderTable(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String htmlTable(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }
	static String formatTable(FieldSet[] f, Object layout, String item, String list) { return buildHtml(f, layout, item, list); }

	/** XML element name for a field label: letters and digits only, e.g. "Serial Nr." gives SerialNr. */
	static String tagName(String label) {
		StringBuilder sb = new StringBuilder();
		for (char c : label.toCharArray())
			if (Character.isLetterOrDigit(c))
				sb.append(c);
		return sb.length() == 0 || Character.isDigit(sb.charAt(0)) ? "F" + sb : sb.toString();
	}

	static String escape(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		return sb.toString();
	}
}
