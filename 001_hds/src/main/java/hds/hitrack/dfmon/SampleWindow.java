package hds.hitrack.dfmon;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Keeps recent samples with codes strictly decreasing from first to last, so the first is the
 * largest one not yet expired.
 */
final class SampleWindow {
  private LinkedList samples = new LinkedList();
  /**
   * 86,400,000 ms, which still fits in an int.
   */
  private static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;


  /**
   * Returns the new sample when the window is empty or the sample exceeds the first code.
   * Otherwise it returns the first code read before pruning. Example: [9,5,2] with 4 becomes
   * [9,5,4] and returns 9; then 12 gives [12] and returns 12.
   */
  final int record(int sample) {
    if (samples.isEmpty()) {
      samples.add(new Stamp(sample));
      return sample;
    }
    else {
      Stamp stamp;
      // we just check the first item.
      // if it's not the max, we don't know what the max is for sure - re scan it
      int max = ((Stamp)samples.getFirst()).getCode();
      if (sample > max) {
        // we know this must be the highest
        samples.clear();
        samples.add(new Stamp(sample));
        return sample;
      }
      else {
        int lower_bound = max;
        // update the samples - removing any that have expired,
        // then drop any that are not higher than the new sample
        prune();
        ListIterator iter = samples.listIterator(samples.size());
        while (iter.hasPrevious()) {
          stamp = (Stamp)iter.previous();
          // Removes every code not above the new sample, which keeps the decreasing order.
          if (stamp.getCode() <= sample)
            iter.remove();  // this sample is not higher
        }
        samples.add(new Stamp(sample));
        return lower_bound;
      }
    }
  }

  /**
   * Returns the smallest and most recently added code, or 0 when empty.
   */
  final int latestValue() {
    if (samples.isEmpty())
      return 0;
    else {
      Stamp stamp = (Stamp)samples.getLast();
      return stamp.getCode();
    }
  }

  /**
   * Returns the largest code, or 0 when empty.
   */
  final int oldestValue() {
    if (samples.isEmpty())
      return 0;
    else {
      Stamp stamp = (Stamp)samples.getFirst();
      return stamp.getCode();
    }
  }

  final java.util.Date oldestTime() {
    if (samples.isEmpty())
      return new java.util.Date();
    else {
      Stamp stamp = (Stamp)samples.getFirst();
      return stamp.getDate();
    }
  }

  /**
   * Drops stamps older than one day. If that empties a non-empty window, the last expired code is
   * put back so the window stays non-empty.
   */
  final void prune() {
    if (samples.isEmpty())
      return;

    int min = 0;
    try {
      // weed out old samples
      long now = new java.util.Date().getTime();
      long purge = now - ONE_DAY_MS;
      ListIterator iter = samples.listIterator(0);
      Stamp stamp;
      while (iter.hasNext()) {
        stamp = (Stamp)iter.next();
        long stamptime = stamp.getTimeMillis();
        if (stamptime < purge) {
          min = stamp.getCode();
          iter.remove();
        }
      }
    }
    catch (NoSuchElementException e) {
      Logger.log(499, "No Such Element !  " + e);
    }
    if (samples.isEmpty())
      samples.add(new Stamp(min));
  }
}
