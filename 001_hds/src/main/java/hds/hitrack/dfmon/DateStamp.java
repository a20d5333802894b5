/*
 * Holds one timestamped short reading with a boolean flag, and converts it to and from columns 5
 * to 8 of a CSV row: date, time, value and flag. The array constructor sets valid only once every
 * parse succeeds. fillArray writes the columns back in the same formats, so seconds are lost on a
 * round trip.
 */
package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class DateStamp {
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	long timestamp;
	short value;
	boolean flag;
	boolean valid;

	DateStamp(long timestamp, byte value, byte flag) {
		super();
		this.timestamp = timestamp;
		this.value = value;
		// Any nonzero byte counts as set.
		this.flag = flag != 0;
		valid = true;
		}
	
	/**
	 * Parse from csv line fields; stays invalid if a field cannot be parsed
	 * @param fields - csv line fields
	 */
	DateStamp(String[] fields) {
		super();
		valid = false;
		try {
			// The date and time columns are joined with a space to fit the combined pattern. An
			// array shorter than nine entries throws, because only parse and number errors are
			// caught.
			timestamp = dateTimeFormat.parse(fields[5] + " " + fields[6]).getTime();
			value = Short.parseShort(fields[7]);
			flag = "true".equalsIgnoreCase(fields[8]);
			valid = true;
		} catch (ParseException e) {
		} catch (NumberFormatException e) {
			}
		return;
		}
	
	final void fillArray(String[] fields) {
		Date tTime = new Date(timestamp);
		fields[5] = dateFormat.format(tTime);
		fields[6] = timeFormat.format(tTime);
		fields[7] = Short.toString(value);
		fields[8] = flag ? "true" : "false";
		}
	
	private String describe() {  
		return ByteUtils.formatTime(new Date(timestamp), ByteUtils.dateTimeFormat)
			+ " ["
			+ ByteUtils.formatElapsed(timestamp, 8)
			+ "]";
		}

}
