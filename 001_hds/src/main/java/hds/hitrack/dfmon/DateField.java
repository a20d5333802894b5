package hds.hitrack.dfmon;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Point in time, stored as milliseconds since 1970; 0 means never. Text is taken as milliseconds
 * or in the field's format. Style 2 shows the value in the field's format, any other style in
 * yyyy/MM/dd HH:mm:ss.
 */
final class DateField extends IntField {
	private DateFormat format;
	private int style;

	DateField(String name) {
		this(name, new Date().getTime());
	}

	DateField(String name, long millis) {
		super(name, millis, 8);
		format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	}

	DateField(String name, Date date) {
		this(name, date.getTime());
	}

	DateField(String name, Date date, DateFormat format) {
		super(name, date.getTime(), 8);
		this.format = (DateFormat) format.clone();
	}

	DateField(String name, Date date, String pattern) {
		this(name, date, new SimpleDateFormat(pattern));
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeDate;
	}

	void setFormat(DateFormat format) {
		this.format = (DateFormat) format.clone();
		style = 2;
	}

	void setFormat(String pattern) {
		setFormat(new SimpleDateFormat(pattern));
	}

	void setStyle(int style) {
		this.style = style;
	}

	void setValue(Date date) {
		value = date == null ? 0 : date.getTime();
	}

	void set(Date date) {
		setValue(date);
	}

	void setDate(Date date) {
		setValue(date);
	}

	void setDate(long millis) {
		setValue(millis);
	}

	void setDate(String text) {
		setFromString(text);
	}

	Date getDate() {
		return new Date(value);
	}

	@Override
	void setFromString(String text) {
		Long v = parseNumber(text);
		if (v != null) {
			value = v.longValue();
			return;
		}
		try {
			synchronized (format) {
				value = format.parse(text.trim()).getTime();
			}
		} catch (ParseException | RuntimeException e) {
			// not a time in the field's format: the value stays
		}
	}

	@Override
	public String toString() {
		if (value == 0)
			return "Never";
		DateFormat f = style == 2 ? format : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		synchronized (f) {
			return f.format(new Date(value));
		}
	}
}
