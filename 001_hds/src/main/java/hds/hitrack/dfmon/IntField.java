package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Whole number stored big-endian in size bytes (4 here; 2, 8 in the subclasses). Text is decimal,
 * or hexadecimal after "0x"; text that is no number leaves the value unchanged.
 */
class IntField extends FieldSet {
	protected long value;
	private final int size;
	private final long initial;

	IntField(String name) {
		this(name, 0L, 4);
	}

	IntField(String name, int initial) {
		this(name, initial, 4);
	}

	protected IntField(String name, long initial, int size) {
		super(name);
		value = initial;
		this.initial = initial;
		this.size = size;
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeInt;
	}

	@Override
	final int getSize(boolean wide) {
		return size;
	}

	@Override
	public final void readValue(RandomAccessFile in) throws IOException {
		value = size == 2 ? in.readShort() : size == 4 ? in.readInt() : in.readLong();
	}

	@Override
	final void writeValue(RandomAccessFile out) throws IOException {
		if (size == 2)
			out.writeShort((int) value);
		else if (size == 4)
			out.writeInt((int) value);
		else
			out.writeLong(value);
	}

	@Override
	void setFromString(String text) {
		Long v = parseNumber(text);
		if (v != null)
			setValue(v.longValue());
	}

	static Long parseNumber(String text) {
		if (text == null)
			return null;
		String t = text.trim();
		try {
			if (t.startsWith("0x") || t.startsWith("0X"))
				return Long.valueOf(Long.parseLong(t.substring(2), 16));
			return Long.valueOf(Long.parseLong(t));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Keeps what fits in the stored size, as a reload would give it back. */
	@Override
	void setValue(long v) {
		value = size == 2 ? (short) v : size == 4 ? (int) v : v;
	}

	@Override
	final boolean isSet() {
		return value != initial;
	}

	/** Back to the value the field was built with. */
	final void reset() {
		value = initial;
	}

	@Override
	final long getValue() {
		return value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
