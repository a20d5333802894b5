/*
 * Tracks one NAS trace: its poll mode, its TraceState, and when it entered that state. The
 * constructor derives a label, a start command and a start level from the mode and from the
 * position of the lowest set bit in the directory bitmask. start moves a restartable trace to
 * STARTING, and toHtmlCell renders the same states as a checkbox cell plus a coloured status cell.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class NasTraceEntry {

	int mode;
	int state;
	String entryName;
	int bitmask;
	Date stateSince;
	Date lastChecked;
	char statusCode;
	String errorText;
	private String label;
	long unusedTimestamp;
	int unusedCount;
	String startCommand;
	int startLevel;
	String pendingNote;
	String spareNote;
	private static String startPrefix = "start_";

	NasTraceEntry(int mode, String tracedata, int directoryBitmask) {

		this.bitmask = directoryBitmask;
		this.label = "NAS Log";// default
		this.entryName = tracedata;
		this.errorText = "";
		this.mode = mode;
		this.state = TraceState.IDLE;
		// Both dates start at the epoch until the state first changes.
		this.stateSince = this.lastChecked = new Date(0L);
		this.statusCode = 'S';

		int bitValue = directoryBitmask;
		int numLeadingZeros = 0;

		// Counts the zero bits below the lowest set bit: bitmask 4 (binary 100) gives 2, 1 gives
		// 0, and 0 skips the loop and gives 0.
		while (bitValue != 0) {

			if ((bitValue & 0x01) == 0) {// low order bit off
				numLeadingZeros++;
				bitValue = bitValue >> 1;
			} else {
				bitValue = 0;// force exit
			}
		}

		switch (mode) {

		case PollLevel.MODE_FAST:
			this.label = "Simple Trace";
			this.startCommand = "strc_start";
			this.startLevel = TraceLevel.LEVEL_HIGH;
			return;
		// Bitmask 4 gives label "NNC 2", level MEDIUM and "nas_start_normal_nnc2"; bitmask 2 gives
		// count 1 and level LOW.
		case PollLevel.MODE_NORMAL:
			this.label = "NNC " + numLeadingZeros;
			this.startLevel = (numLeadingZeros > 1) ? TraceLevel.LEVEL_MEDIUM : TraceLevel.LEVEL_LOW;
			this.startCommand = "nas_start_normal_nnc" + numLeadingZeros;
			return;
		// Any other mode keeps "NAS Log", with startCommand null and startLevel 0.
		case PollLevel.MODE_SLOW:
			this.label = "NNC " + numLeadingZeros;
			this.startLevel = (numLeadingZeros > 1) ? TraceLevel.LEVEL_MEDIUM : TraceLevel.LEVEL_LOW;
			this.startCommand = "nas_start_detail_nnc" + numLeadingZeros;
			return;
		}
	}

	final String toHtmlCell(int columnSpan) {

		StringBuilder sb = new StringBuilder(200);
		sb.append("<td>");

		// The checkbox appears for exactly the states start() accepts, named startPrefix plus
		// entryName.
		switch (this.state) {
		case TraceState.IDLE:
		case TraceState.COMPLETE:
		case TraceState.FAILED:
			sb.append("<input type=\"checkbox\" name=\"" + startPrefix + this.entryName + "\">");
			break;
		default:
			sb.append("<br>");// occupy vertical space
			break;
		}

		// The opening tag is left unclosed so that each branch below can add a class attribute
		// before ">".
		sb.append("</td> <td colspan=" + columnSpan + " ");

		switch (this.state) {

		case TraceState.IDLE:
			sb.append(">" + this.label);
			break;
		case TraceState.STARTING:
		case TraceState.WAITING:
		case TraceState.RUNNING:
			// Whole seconds since stateSince, shown as m:ss; 125 s gives "2:05".
			long elapsed = (new Date().getTime() - this.stateSince.getTime()) / 1000L;
			int minutes = (int) (elapsed / 60L);
			int seconds = (int) (elapsed % 60L);
			String sep = (seconds < 10) ? ":0" : ":";
			sb.append("class=statusWarn>" + this.label + " " + this.state + " " + "[" + minutes + sep + seconds + "]");
			break;
		case TraceState.COMPLETE:
			sb.append("class=statusGood>" + this.label + " " + this.state + " ["
			        + StringUtil.formatDate(this.lastChecked, StringUtil.DATE_FORMAT) + "]");
			break;
		// FAILED and any state not listed show the error text and the last check time.
		default:
			sb.append("class=statusError>" + this.label + " " + this.state + " '" + this.errorText + "' ["
			        + StringUtil.formatDate(this.lastChecked, StringUtil.DATE_FORMAT) + "]");
			break;
		}

		sb.append("</td>");
		return sb.toString();
	}

	final boolean start() {

		// IDLE, COMPLETE and FAILED may restart; any other state is logged and refused with false.
		switch (this.state) {

		case TraceState.IDLE:
		case TraceState.COMPLETE:
		case TraceState.FAILED:
			this.state = TraceState.STARTING;
			this.stateSince = new Date();
			return true;
		default:
			Logger.log(500, "Unable To Start " + this.label + " - Invalid State: " + this.state);
			return false;
		}
	}
}
