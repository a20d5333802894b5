/*
 * Models one Brocade switch sensor as a persisted DataStore record with six fields: parent
 * address, index, type, status, value and info. A sensor is either created and written at once
 * under DataStore.lock, or read back from a stream and bound to its parent later by onLoaded using
 * the stored parent address. storeValue parses polled values into fields chosen by matching their
 * index against indexMatchers. writeTo can hold back a sensor error for a configured number of
 * consecutive polls before the alarm goes through.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class BrocadeSensor extends DataObject {

	private final static int BASE_ERROR = 40000;
	private static int TYPE_TEMPERATURE = 0;
	private static int TYPE_FAN = 1;
	private static int TYPE_POWER = 2;
	private static int STATUS_UNKNOWN = 3;
	private static int STATUS_FAULTY = 4;
	private static int STATUS_BELOW_MIN = 5;
	private static int STATUS_NOMINAL = 6;
	private static final String[] typeNames = { null, "Temperature", "Fan", "Power Supply" };
	private static final String[] statusNames = { null, "Unknown", "Faulty", "Below Min", "Nominal", "Above Max", "Absent" };
	/**
	 * statusNames and statusWeights are parallel, seven entries each, so a status value takes its
	 * name and its weight from the same position.
	 */
	private static final int[] statusWeights = { 2, 4, 3, 3, 1, 3, 4 };
	/**
	 * Field positions used by toXml and the list report; position 0, the parent address, is left
	 * out.
	 */
	private static final int[] reportIndexes = { 1, 2, 3, 4, 5 };
	private static final String SENSOR_LABEL = "Sensor";
	/**
	 * Shared by every sensor: the first createFields call loads both thresholds from
	 * ConfigManager, and later instances reuse those values.
	 */
	private static boolean settingsLoaded = false;
	private static int reportThreshold = 0;// default is full reporting
	private static int fanThreshold = 2;
	private static RevisionRange rootType = new RevisionRange(BrocadeSys.sysObjectOid, 22);
	private static RevisionRange sensorType = new RevisionRangeFactory(BrocadeSensor.rootType, 1);
	/**
	 * One matcher for each polled column 2 to 5 under the sensor entry type; storeValue parses
	 * into the field whose index findInstance returns for these.
	 */
	static final RevisionRange[] indexMatchers = { new RevisionRangeImpl(BrocadeSensor.sensorType, 2, 2), new RevisionRangeImpl(BrocadeSensor.sensorType, 3, 3),
	        new RevisionRangeImpl(BrocadeSensor.sensorType, 4, 4), new RevisionRangeImpl(BrocadeSensor.sensorType, 5, 5), };
	/**
	 * -1 means no countdown is running; otherwise it is the number of polls left before a sensor
	 * error is reported.
	 */
	private int suppressCount;
	private int pollCount;

	BrocadeSensor(int sensorIndex, BrocadeSys parent) {
		super('1');
		this.parent = parent;
		// Space is found and the record is written as one step under DataStore.lock; the parent
		// address and index are set before the write, so the stored record carries them.
		synchronized (DataStore.lock) {
			this.position = DataStore.findSpace(this.entryType);
			this.createFields();
			((AddressField) this.fields[0]).setValue(parent.getPosition());
			((IntField) this.fields[1]).setValue(sensorIndex);
			DataStore.writeRecord(this);
		}
		this.initFields();
	}

	BrocadeSensor(RandomAccessFile instream) throws IOException {
		super('1');
		// onLoaded fills this in from the address in field 0 once the stream has been read.
		this.parent = null;// to be filled in later
		this.createFields();
		FieldSet.readAll(this.fields, instream);
		this.initFields();
	}

	private void initFields() {
		this.ifIndex = fieldValue(1);
		this.name = this.fields[5].toString();
		// An empty Info field falls back to "Sensor [" plus the text of the Index field.
		if (this.name == null || this.name.length() <= 0) {
			this.name = "Sensor [" + this.fields[1] + "]";
		}
		// Slot 0 is the position onLoaded uses when it registers this sensor with its parent.
		this.slotIndex = 0;
		this.pollCount = 0;
	}

	private void createFields() {
		this.fields = new FieldSet[6];
		this.fields[0] = new AddressField("Parent DataStore Address");
		this.fields[1] = new IntField("Index");
		this.fields[2] = new EnumField("Type", BrocadeSensor.typeNames);
		this.fields[3] = new EnumField("Status", BrocadeSensor.statusNames, BrocadeSensor.statusWeights);
		this.fields[4] = new IntField("Value");
		this.fields[5] = new StringField("Info", 255);// display label
		this.dirty = false;

		// Runs only once per class, whichever constructor comes first.
		if (!BrocadeSensor.settingsLoaded) {
			BrocadeSensor.settingsLoaded = true;
			BrocadeSensor.reportThreshold = ConfigManager.getIntOrDefault("BrocadeSensorReport",
			        BrocadeSensor.reportThreshold);
			BrocadeSensor.fanThreshold = ConfigManager.getIntOrDefault("BrocadeFanSensor", BrocadeSensor.fanThreshold);
		}

		this.suppressCount = -1;
	}

	@Override
	final void writeTo(AlarmReport phscAlarmReport) {

		// Counts 1 to 10 and then wraps back to 1.
		if ((++this.pollCount) > 10)
			this.pollCount = 1;

		int exceptionCount = BrocadeSensor.reportThreshold;

		// A Type value of 2 is "Fan" in typeNames; the fan threshold is used only when it is
		// larger than the general one.
		if (this.fieldValue(2) == 2) {// fan
			if (BrocadeSensor.fanThreshold > BrocadeSensor.reportThreshold) {
				exceptionCount = BrocadeSensor.fanThreshold;
			}
		}

		// Armed on the first call and again after each clean poll.
		if (this.suppressCount < 0) {
			this.suppressCount = exceptionCount;
		}

		// Thresholds of 0 or 1 report every status straight away, with no suppression.
		if (exceptionCount < 2) {// default
			super.writeTo(phscAlarmReport);
			return;
		}

		EnumField enumField = (EnumField) this.fields[3];

		// With a threshold of 3 the first error poll arms 3 and drops to 2, so it is suppressed.
		// The second drops to 1 and is also suppressed. The third drops to 0 and is reported, and
		// later errors stay at 0 and keep reporting.
		if (enumField.isError()) {
			if (this.suppressCount > 0)
				--this.suppressCount;
			if (this.suppressCount > 0) {
				Logger.log(40113, StringUtil.format("Sensor Error '%s' Suppressed, Wait %d Polls", enumField.toString(),
				        this.suppressCount));
				enumField.suppressAlarm();// suppress for now
			}
		} else {
			// A non-error status disarms the countdown, so the next error waits through the full
			// count again.
			this.suppressCount = -1;
		}

		super.writeTo(phscAlarmReport);
	}

	@Override
	final int[] getFieldIndexes() {
		return new int[] { 1, 2, 3, 4, 5 }; // omit parent store index
	}

	@Override
	final void onLoaded() {
		// Casts the record found at the stored parent address to BrocadeSys, then adds this sensor
		// under slotIndex.
		this.parent = (BrocadeSys) DataStore.getSpecific2(this.fields[0].toLong());
		this.parent.addSubObject(this.slotIndex, this);
	}

	@Override
	final String toXml() {
		StringBuffer buf = new StringBuffer(1000);
		buf.append("<" + BrocadeSensor.SENSOR_LABEL + ">\r\n");
		for (int index = 0; index < 5; index++) {
			buf.append(StringUtil.toXml(this.fields[BrocadeSensor.reportIndexes[index]]));
		}
		buf.append("</" + BrocadeSensor.SENSOR_LABEL + ">\r\n");
		return buf.toString();
	}

	@Override
	final byte[] getRawData() {
		return null;
	}

	static String renderReport(int rptId) {
		BrocadeSensor sensor = null;
		try {
			// A sensor is built from a null stream only to get its field layout; any exception
			// leaves it null and gives the "No BrocadeSensor object" text.
			sensor = new BrocadeSensor(null);
		} catch (Exception ignored) {
		}
		if (sensor != null) {
			switch (rptId) {
			case 0:
				return FieldSet.renderFull(sensor.fields, sensor.getEntryTypeChar(), "Brocade Sensor");// full report
			case 1:
				return FieldSet.renderList(sensor.fields, BrocadeSensor.reportIndexes, "Sensor", "SensorList");
			}
			return "<p>Bad Type: " + rptId + "</p>\n";
		}
		return "<p>No BrocadeSensor object!</p>\n";
	}

	final boolean storeValue(int[] rawIndex, String rawValue) {
		boolean alarm = false;
		// The caller's array is changed: its last element is set to 0 before matching.
		rawIndex[rawIndex.length - 1] = 0;
		int idx = RevisionRange.findInstance(rawIndex, BrocadeSensor.indexMatchers);
		// On a match the record is marked dirty and the parent is told the poll succeeded; a value
		// for field 5 (Info) also makes this return true.
		if (idx >= 0) {
			this.dirty = true;
			this.parent.checkRetries(true);
			this.fields[idx].parse(rawValue);
			if (idx == 5) {
				alarm = true;
			}
		} else {
			// Flag 64 turns on logging for indexes that match no column; the return value then
			// comes from the parent's retry check.
			if (ConfigManager.hasFlags(64)) {
				Logger.log(40612, "BrocadeSensor.store() ILLEGAL INDEX: " + idx);
			}
			alarm = this.parent.checkRetries(false);
		}
		return alarm;
	}

	@Override
	public final String toString() {
		return BrocadeSensor.SENSOR_LABEL + ": " + this.describeField(5);
	}
}
