package hds.hitrack.dfmon;

/**
 * One displayed value of a record: its title, its text and its status. The callers use several
 * names for each of these; a name that a caller changed wins over the others (see getText,
 * getCode).
 */
final class DataCell
{
	static final DataCell EMPTY = new DataCell("");
	static final DataCell NO_FIELD = new DataCell("No Field");
	static final DataCell NULL_FIELD = new DataCell("Null Field");

	String name;
	String label;
	String text;
	String value;
	int code;
	int status;
	int statusCode;
	int level;
	int alignment;
	private final String firstText;
	private final int firstCode;

	/** A cell with a title only; the caller sets its value. */
	DataCell(String title)
	{
		this(title, title, "", 0);
	}

	DataCell(FieldSet field)
	{
		this(field.getName(), field.getLabel(), field.getText(), field.getStatus());
	}

	private DataCell(String name, String label, String text, int code)
	{
		this.name = name;
		this.label = label;
		this.text = this.value = this.firstText = text;
		this.code = this.status = this.statusCode = this.level = this.firstCode = code;
	}

	String getText()
	{
		return value != firstText ? value : text;
	}

	/** Status 3 (error). */
	boolean isFailed()
	{
		return getCode() == 3;
	}

	/** Status 1 (good). */
	boolean isNormal()
	{
		return getCode() == 1;
	}

	/** The status: 1 good, 2 warning, 3 error, 0 none. */
	int getCode()
	{
		return code != firstCode ? code : status != firstCode ? status : statusCode != firstCode ? statusCode : level;
	}
}
