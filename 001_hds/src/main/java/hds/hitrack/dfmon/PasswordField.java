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

	/** A hidden password is changed only when typed twice alike (second box: name + "_2"). */
	void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	String htmlRow() {
		return "<tr><th align=left>" + escape(fieldName) + "</th><td><input type=password name=\"" + paramName()
				+ "\" value=\"\" size=" + Math.min(60, maxChars) + ">" + (hidden ? " <input type=password name=\"" + paramName()
				+ "_2\" value=\"\" size=" + Math.min(60, maxChars) + ">" : "") + "</td></tr>\n";
	}

	/** The form never shows the password, so an empty entry keeps it. */
	@Override
	boolean apply(CgiRequest request) {
		String text = request.getParameter(paramName());
		if (text == null || text.length() == 0 || text.equals(value)
				|| hidden && !text.equals(request.getParameter(paramName() + "_2")))
			return false;
		setValue(text);
		return true;
	}
}
