package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Binary identifier of a fixed number of bytes, such as a world wide name, shown as hex pairs
 * joined by ':'. Text in that form (or plain hex) is decoded; other text is taken byte for byte.
 */
final class IdField extends FieldSet {
	private final byte[] data;

	IdField(String name, int size) {
		super(name);
		data = new byte[size];
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeId;
	}

	@Override
	int getSize(boolean wide) {
		return data.length;
	}

	@Override
	public void readValue(RandomAccessFile in) throws IOException {
		in.readFully(data);
	}

	@Override
	void writeValue(RandomAccessFile out) throws IOException {
		out.write(data);
	}

	@Override
	int writeBytes(byte[] out, int position) {
		System.arraycopy(data, 0, out, position, data.length);
		return data.length;
	}

	@Override
	void setFromString(String text) {
		java.util.Arrays.fill(data, (byte) 0);
		if (text == null)
			return;
		String hex = text.trim().replace(":", "").replace(" ", "").replace("-", "");
		boolean separated = hex.length() != text.trim().length();
		if (hex.length() > 0 && hex.length() % 2 == 0 && hex.matches("[0-9A-Fa-f]+") && (separated || hex.length() == 2 * data.length)) {
			for (int i = 0; i < data.length && 2 * i < hex.length(); i++)
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			return;
		}
		for (int i = 0; i < data.length && i < text.length(); i++)
			data[i] = (byte) text.charAt(i);
	}

	/** The first eight bytes as a number. */
	@Override
	long getValue() {
		long v = 0;
		for (int i = 0; i < 8 && i < data.length; i++)
			v = (v << 8) | (data[i] & 0xff);
		return v;
	}

	/** True when any byte is not zero. */
	@Override
	boolean isSet() {
		for (byte b : data)
			if (b != 0)
				return true;
		return false;
	}

	byte[] getBytes() {
		return data.clone();
	}

	byte[] getData() {
		return data.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
