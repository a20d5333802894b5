/*
 * Tracks one file's length across repeated update calls. A new length marks the file changed and
 * resets the change time. A length unchanged for more than 60 seconds marks it stable, and update
 * then returns true. After markRemoved the file stays idle, and update returns false without
 * reading it.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

final class MonitoredFile
{
	private static int STATE_NEW = 0;

	private static int STATE_CHANGED = 1;

	private static int STATE_STABLE = 2;

	private static int STATE_IDLE = 3;

	private static char[] STATE_CODES =
	{ 'N', 'C', 'S', 'I' };

	private static DecimalFormat ELAPSED_FORMAT = new DecimalFormat("S00");

	private long startTime;

	private long lastChangeTime;

	private long lastLength;

	private int state;

	private String label;

	MonitoredFile(String l)
	{
		startTime = lastChangeTime = (new Date()).getTime();
		// No length that File.length returns is -1, so the first update marks the file changed.
		lastLength = -1;
		label = l;
		state = STATE_NEW;
	}

	final String getStatusText()
	{
		if (state == STATE_STABLE)
		{
			// For example, 61 seconds since the last change formats as "S61" and 125 seconds as
			// "S125". Other states give their code letter followed by two spaces.
			int elapsedSeconds = (int) (((new Date()).getTime() - lastChangeTime) / 1000);
			return ELAPSED_FORMAT.format(elapsedSeconds);
		}
		else
			return STATE_CODES[state] + "  ";
	}

	final String getLabel()
	{
		return label;
	}

	private char getStateCode()
	{
		return STATE_CODES[state];
	}

	final boolean isStable()
	{
		if (state == STATE_STABLE)
			return true;
		else
			return false;
	}

	final void markRemoved()
	{
		state = STATE_IDLE;
	}

	final void markIgnored() { markRemoved(); }

	final boolean isReady() { return isStable(); }

	final String getName() { return getLabel(); }

	final String getStatus() { return getStatusText(); }

	final boolean update(File currentFile)
	{
		boolean stabilized = false;
		if (state == STATE_IDLE)
			return stabilized;
		if (currentFile.length() != lastLength)
		{
			lastLength = currentFile.length();
			lastChangeTime = (new Date()).getTime();
			state = STATE_CHANGED;
		}
		else if (state != STATE_STABLE)
		{
			long stabilityThreshold;
			if ((stabilityThreshold = (new Date()).getTime() - lastChangeTime) > 60000)
			{
				// unchanged for more than a minute
				state = STATE_STABLE;
			}
		}
		if (state == STATE_STABLE)
			stabilized = true;
		return stabilized;
	}

}
