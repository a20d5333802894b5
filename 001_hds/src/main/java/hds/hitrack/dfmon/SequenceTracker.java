/*
 * Feeds ints through accept. The expected next value extends the current run; any other value
 * starts a new run and saves the finished run's first and last values, which the getters report
 * until the run is next extended.
 */
package hds.hitrack.dfmon;

// ###########################################

/**
 * Tracks runs of consecutive indexes.
 */

final class SequenceTracker
{
	private boolean changed;
	
	private int current;
	
	private int previous;
	
	private int next;
	
	private int previousCount;

	SequenceTracker(final int recordIndex)
	{
		reset(0);
	}
	
	final boolean accept(final int newIndex)
	{
		if (newIndex == next)
		{
			next++;
			changed = false;
			return true;
		}
		// For example, after reset(0) and accepting 0, 1 and 2, accept(7) saves start 0 and last
		// 2, starts run 7, and returns false.
		previous = current;
		previousCount = next - 1;
		current = newIndex;
		next = current + 1;
		changed = true;
		return false;
	}
	
	final int getCurrent()
	{
		if(changed) return previous; else return current;
	}

	final int getPrevious()
	{
		if(changed) return previousCount; else return next - 1;
	}
	
	final void reset(int nextIndex)
	{
		current = nextIndex;
		next = nextIndex;
		previous = -999;
		previousCount = -999;
	}

}
