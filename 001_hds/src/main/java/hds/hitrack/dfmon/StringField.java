package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Text of at most maxChars characters, stored null-padded at a fixed size: two bytes a character,
 * or one byte (ISO-8859-1) when built with charWidth 1.
 */
class StringField extends FieldSet {
	protected final int maxChars;
	private final int charWidth;
	protected String value = "";

	StringField(String name, int maxChars) {
		this(name, maxChars, 2);
	}

	StringField(String name, int maxChars, int charWidth) {
		super(name);
		this.maxChars = maxChars;
		this.charWidth = charWidth == 1 ? 1 : 2;
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeString;
	}

	@Override
	final int getSize(boolean wide) {
		return maxChars * charWidth;
	}

	@Override
	public final void readValue(RandomAccessFile in) throws IOException {
		StringBuilder sb = new StringBuilder(maxChars);
		for (int i = 0; i < maxChars; i++) {
			char c = charWidth == 2 ? in.readChar() : (char) (in.readByte() & 0xff);
			if (c != 0)
				sb.append(c);
		}
		value = sb.toString().trim();
	}

	@Override
	final void writeValue(RandomAccessFile out) throws IOException {
		for (int i = 0; i < maxChars; i++) {
			char c = i < value.length() ? value.charAt(i) : 0;
			if (charWidth == 2)
				out.writeChar(c);
			else
				out.writeByte(c);
		}
	}

	/** Longer text is cut to maxChars; null gives the empty text. */
	@Override
	void setFromString(String text) {
		value = text == null ? "" : text.length() > maxChars ? text.substring(0, maxChars) : text;
	}

	/** The text as a decimal number, 0 when it is none. */
	@Override
	final long getValue() {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	final int writeBytes(byte[] data, int position) {
		for (int i = 0; i < maxChars * charWidth; i++)
			data[position + i] = 0;
		for (int i = 0; i < value.length(); i++)
			if (charWidth == 2) {
				data[position + 2 * i] = (byte) (value.charAt(i) >> 8);
				data[position + 2 * i + 1] = (byte) value.charAt(i);
			} else
				data[position + i] = (byte) value.charAt(i);
		return maxChars * charWidth;
	}

	@Override
	final boolean isSet() {
		return value.length() > 0;
	}

	/** Row that shows the value without an input box. */
	final String htmlDisplayRow() {
		return "<tr><th align=left>" + escape(fieldName) + "</th><td>" + escape(toString()) + "</td></tr>\n";
	}

	@Override
	public String toString() {
		return value;
	}
}
