/*
 * Holds one flag field of 8, 16 or 32 bits, fixed by the private constructor that built it,
 * together with parallel arrays of masks and labels. readValue and writeValue move the value to
 * and from the record file at that width, writeBytes puts the same bytes into a buffer, and
 * toString names the labels whose masks match. Each constructor stores a mask array whose element
 * type matches bitWidth, which every switch relies on when it casts.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class BitMaskField extends FieldSet {

	private BitMaskField(String name, byte[] masks, String[] descriptions) {
		super(name);
		labels = descriptions;
		this.masks = masks;
		bitWidth = 8;
		value = 0;
	}

	private BitMaskField(String name, short[] masks, String[] descriptions) {
		super(name);
		labels = descriptions;
		this.masks = masks;
		bitWidth = 16;
		value = 0;
	}

	private BitMaskField(String name, int[] masks, String[] descriptions) {
		super(name);
		labels = descriptions;
		this.masks = masks;
		bitWidth = 32;
		value = 0;
	}

	/**
	 * labels[i] describes masks[i]; the loops run to labels.length, so masks must be at least as
	 * long as labels.
	 */
	private String labels[];
	/**
	 * Kept as Object so one class can hold a byte[], short[] or int[]; each read casts by
	 * bitWidth.
	 */
	private Object masks;
	private byte bitWidth;
	private int value;

	@Override
	final FieldType getFieldType() {
		return FieldType.typeBitField;
	}

	@Override
	final boolean appendHtml(StringBuffer out) {
		out.append("<h3> Field '" + getName() + "'</h3>\n");
		out.append("<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n");

		// Rows follow label order, and each mask prints in decimal as its array type holds it, so
		// an 8-bit mask with the top bit set prints as a negative number.
		for (int i = 0; i < labels.length; i++) {
			out.append("<tr><td>");

			switch (bitWidth) {
			case 8:
				out.append(((byte[]) masks)[i]);
				break;
			case 16:
				out.append(((short[]) masks)[i]);
				break;
			case 32:
				out.append(((int[]) masks)[i]);
				break;
			default:
				return true;
			}

			out.append("</td><td>");
			out.append(labels[i]);
			out.append("</td></tr>");
		}

		out.append("</table></p>\n");
		return true;
	}

	@Override
	final int getSize(boolean wide) {
		// One byte per 8 bits; wide does not change the size.
		return bitWidth / 8;
	}

	@Override
	public final void readValue(RandomAccessFile in) throws IOException {
		switch (bitWidth) {
		case 8:
			value = in.readByte();
			return;
		case 16:
			value = in.readShort();
			return;
		case 32:
			value = in.readInt();
		default:
		}
	}

	@Override
	final int writeBytes(byte[] newData, int position) {
		// Fills from the last byte backwards, high byte first. For 16 bits, k=1 takes shift 0 (the
		// low byte goes to position+1) and k=0 takes shift 8 (the high byte goes to position), the
		// order writeShort uses.
		int k = bitWidth / 8;

		while (k-- > 0)
			newData[position + k] = (byte) (value >> (bitWidth - 8 - 8 * k));

		return (bitWidth / 8);
	}

	@Override
	final void setFromString(String text) {
		// Packs at most the first four bytes of the text in the platform charset, low byte first:
		// bytes b0 and b1 give b0 | b1 << 8.
		final byte[] data = text.getBytes();
		int x, t;
		int shiftValue;
		value = 0;
		shiftValue = 0;

		for (x = 0; x < 4; x++) {
			if (x >= data.length)
				break;

			t = data[x] << shiftValue;
			value |= t;
			shiftValue += 8;
		}
	}

	private void setBits(int mask) {
		value |= mask;
	}

	private void clearBits(int mask) {
		value &= ~mask;
	}

	@Override
	final long getValue() {
		return value;
	}

	@Override
	public final String toString() {
		final StringBuffer out = new StringBuffer();

		for (int i = 0; i < labels.length; i++) {
			final int mask;

			switch (bitWidth) {
			case 8:
				mask = ((byte[]) masks)[i];
				break;
			case 16:
				mask = ((short[]) masks)[i];
				break;
			case 32:
				mask = ((int[]) masks)[i];
				break;
			default:
				return ("Bad Mask Size: " + bitWidth);
			}

			// A label is listed only when every bit of its mask is set, so a mask of 0 always
			// lists its label.
			if ((value & mask) == mask) {
				if (out.length() > 0)
					out.append(", ");

				out.append(labels[i]);
			}
		}

		return (out.toString());
	}

	@Override
	final void writeValue(RandomAccessFile out) throws IOException {
		switch (bitWidth) {
		case 8:
			out.writeByte(value);
			return;
		case 16:
			out.writeShort(value);
			return;
		case 32:
			out.writeInt(value);
		default:
		}
	}

}
