package hds.hitrack.dfmon;

/**
 * A password: stored and handed to the protocols like a StringField, but never shown on a page
 * and left unchanged by an empty form entry.
 */
final class PasswordField extends StringField {
	private boolean hidden;
	PasswordField(String name, int maxChars) {
		super(name, maxChars);
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typePassword;
	}

	boolean verifyPassword(String password) {
		return password != null && password.equals(value);
	}

	boolean matches(String password) {
		return verifyPassword(password);
	}

	/** Never matches a filter, so the password cannot be guessed through it. */
	@Override
	boolean matches(CgiRequest request) {
		return false;
	}

	/** A hidden password is not even put (masked) into the form; an empty entry keeps it. */
	void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	String toHtml() {
		return "<tr><th align=left>" + escape(fieldName) + "</th><td>********</td></tr>\n";
	}

	@Override
	String htmlRow() {
		return "<tr><th align=left>" + escape(fieldName) + "</th><td><input type=password name=\"" + paramName()
				+ "\" value=\"" + (hidden ? "" : escape(value)) + "\" size=" + Math.min(60, maxChars) + "></td></tr>\n";
	}

	/** The form never shows the password, so an empty entry keeps it. */
	@Override
	boolean apply(CgiRequest request) {
		String text = request.getParameter(paramName());
		if (text == null || text.length() == 0 || text.equals(value))
			return false;
		setValue(text);
		return true;
	}
}
