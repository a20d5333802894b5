/*
 * Tracks a 32-bit status word and its previous value, stored as two ints, and reads it through a
 * table of NamedIndex entries. In each entry, index is a bit mask and count is a severity, which
 * the HTML shows as 1 good, 2 warning and 3 error. getWorstStatus ranks the severities of the set
 * bits, getSummary and isNewlyFaulted pick out set severity-3 bits, and toString names the set
 * bits. An entry with index 0 applies only while the value is 0.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class BitSetField extends FieldSet {
	private NamedIndex[] masks;
	private int value;
	private int lastValue;

	BitSetField(String name, NamedIndex[] definitions) {
		super(name);
		masks = definitions;
		value = 0;
		lastValue = 0;
	}

	@Override
	public final boolean isNewlyFaulted() {
		// Compares with lastValue and then overwrites it, so each newly set severity-3 bit is
		// reported once; a second call with no new read returns false.
		boolean isChanged = false;

		if (value != lastValue) {
			for (final NamedIndex data : masks) {
				if (data.index == 0)
					continue;

				if ((lastValue & data.index) == 0 && (value & data.index) != 0 && data.count == 3) {
					isChanged = true;
					break;
				}
			}
		}

		lastValue = value;
		return isChanged;
	}

	@Override
	public final int getWorstStatus() {
		int status = 0;

		for (final NamedIndex data : masks) {
			// An index-0 entry counts only while no bit is set, since value & 0 is never nonzero.
			if (value == 0 && data.index == 0)
				status = mergeStatus(status, data.count);
			else if ((value & data.index) != 0)
				status = mergeStatus(status, data.count);
		}

		// When no entry matched, or only severity 0 was merged, the result is 2.
		if (status == 0)
			status = 2;

		return status;
	}

	/**
	 * Keeps the higher-ranked severity. From 0 or 1, any new value replaces it; from 4, anything
	 * but 1 replaces it; from 2, only 3 does; 3 is kept. Example: merging 1, then 4, then 2 gives
	 * 1, then 4, then 2.
	 */
	private static int mergeStatus(int worstStatus, int newStatus) {
		switch (worstStatus) {
		case 0:
		case 1:
			return newStatus;
		case 4:
			if (newStatus != 1)
				return newStatus;

		case 2:
			if (newStatus == 3)
				return newStatus;

			break;
		case 3:
		default:
		}

		return worstStatus;
	}

	/**
	 * Lists the names of set severity-3 bits, comma separated, after the field's name (as every field's
	 * summary names its field); ErrorReport.EMPTY when none.
	 */
	@Override
	final ErrorReport getSummary() {
		StringBuilder summary = null;

		for (final NamedIndex data : masks) {
			if (data.index == 0)
				continue;

			if ((value & data.index) == 0 || data.count != 3)
				continue;

			if (summary == null)
				summary = new StringBuilder();
			else
				summary.append(", ");

			summary.append(data.name);
		}

		if (summary == null)
			return ErrorReport.EMPTY;

		return new ErrorReport(fieldName, fieldName + ": " + summary.toString());
	}

	@Override
	final FieldType getFieldType() {
		return FieldType.typeBitSet;
	}

	@Override
	final boolean appendHtml(StringBuffer out) {
		out.append("<h3> Field '" + getName() + "'</h3>\n");
		out.append("<p><table> <tr> <th>Mask</th> <th>Description</th> </tr>\n");

		for (final NamedIndex data : masks) {
			out.append("<tr><td>");
			out.append('x');
			// Masks print as x followed by four hex digits.
			out.append(StringUtil.toHex(data.index, 4));
			out.append("</td>");

			switch (data.count) {
			case 1:
				out.append("<td class=statusGood>");
				break;
			case 2:
				out.append("<td class=statusWarn>");
				break;
			case 3:
				out.append("<td class=statusError>");
				break;
			default:
				out.append("<td>");
			}

			out.append(data.name);
			out.append("</td></tr>");
		}

		out.append("</table></p>\n");
		return true;
	}

	@Override
	final int getSize(boolean wide) {
		return 8; // bit set value - last value
	}

	@Override
	public final void readValue(RandomAccessFile in) throws IOException {
		value = in.readInt();
		lastValue = in.readInt();
	}

	@Override
	final int writeBytes(byte[] newData, int position) {
		// Writes value high byte first into position to position+3 and lastValue into the next
		// four bytes, the same order readValue and writeValue use; k=3 takes shift 0, the lowest
		// byte.
		int k = 4;

		while (k-- > 0) {
			newData[position + k] = (byte) (value >> (8 * (3 - k)));
			newData[position + 4 + k] = (byte) (lastValue >> (8 * (3 - k)));
		}

		return (8);
	}

	@Override
	final void setFromString(String text) {
		int newValue;

		// Expects a decimal number; any other text clears the value to 0, and lastValue is left as
		// it was.
		try {
			newValue = Integer.parseInt(text);
			value = newValue;
			return;
		} catch (final NumberFormatException e) {
			value = 0;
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

		if (value == 0) // always check for 0 value ...
		{
			// masks must be non-empty here; an index-0 first entry supplies the name for the clear
			// state.
			if (masks[0].index == 0)
				return masks[0].name;

			return ("N/A");
		}

		for (final NamedIndex data : masks) {
			if (data.index == 0)
				continue;

			// An entry is listed when it shares any bit with the value, not only when all its bits
			// are set.
			if ((data.index & value) != 0) {
				if (out.length() > 0)
					out.append(", ");

				out.append(data.name);
			}
		}

		// When set bits match no entry, the raw value is shown as eight hex digits.
		if (out.length() == 0) {
			out.append("Undefined Value: x");
			out.append(StringUtil.toHex(value, 8));
		}

		return (out.toString());
	}

	@Override
	final void writeValue(RandomAccessFile out) throws IOException {
		out.writeInt(value);
		out.writeInt(lastValue);
	}

}
