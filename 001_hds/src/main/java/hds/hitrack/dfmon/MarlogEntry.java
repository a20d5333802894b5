package hds.hitrack.dfmon;

import java.util.ArrayList;
import java.util.List;

/**
 * One MARLOG slot of a CB2000 chassis or IOEU, split from the slot's text: lines "Label: value"
 * (Timestamp, Reason, Impact, Partition, BMC-ID, Event, Detail, Name, Comment), lines
 * "FRU: index, unit, mnemonic, action, weight, drawing nr." and, after Comment, lines without a
 * label that continue the comment.
 */
final class MarlogEntry {
	String timestamp = "";
	String reason = "";
	String impact = "";
	String partitionNr = "";
	String bmcId = "";
	String event = "";
	String detail = "";
	String name = "";
	String comment = "";
	final List fruList = new ArrayList();

	void load(String text) {
		boolean inComment = false;
		for (String line : text.split("\r?\n")) {
			int p = line.indexOf(':');
			String label = p > 0 ? line.substring(0, p).trim().toLowerCase() : "";
			String value = p > 0 ? line.substring(p + 1).trim() : line.trim();
			switch (label) {
			case "timestamp": timestamp = value; break;
			case "reason": reason = value; break;
			case "impact": impact = value; break;
			case "partition": partitionNr = value; break;
			case "bmc-id": bmcId = value; break;
			case "event": event = value; break;
			case "detail": detail = value; break;
			case "name": name = value; break;
			case "comment": comment = value; inComment = true; continue;
			case "fru": {
				String[] f = (value + ",,,,,").split(",", -1);
				fruList.add(new FruInfo(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(), f[5].trim()));
				break;
			}
			default:
				if (inComment) {
					comment += "\n" + line;
					continue;
				}
			}
			inComment = false;
		}
	}
}
