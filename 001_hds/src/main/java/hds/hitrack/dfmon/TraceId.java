/*
 * Creates labelled ids made of t, a letter and two digits, each stamped with its creation time in
 * epoch milliseconds. The counters are static, so all instances share one sequence.
 */
package hds.hitrack.dfmon;

import java.text.DecimalFormat;
import java.util.Date;

final class TraceId
{
	static private char prefixLetter = 'a';
	static private int sequence = 1;
	static private DecimalFormat sequenceFormat = new DecimalFormat("00");

	String label;
	String id;
	long createdAt;

	TraceId(String label)
	{
		this.label = label;
		createdAt = (new Date()).getTime();

		StringBuilder key = new StringBuilder(4);		//	't', a letter and two digits

		key.append('t');
		key.append(prefixLetter);
		key.append(sequenceFormat.format(sequence));

		sequence++;
		// After ta99 comes tb01, and after tz99 the ids start again at ta01.
		if (sequence > 99)
		{
			sequence = 1;
			prefixLetter++;
			if (prefixLetter > 'z')
				prefixLetter = 'a';
		}
		id = key.toString();
	}
}
