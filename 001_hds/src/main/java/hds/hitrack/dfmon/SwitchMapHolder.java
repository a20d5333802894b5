/*
 * Maps each PollResult constant's ordinal to a case number from 1 to 4, and leaves 0 for any
 * constant that is not listed or is missing at run time.
 */
package hds.hitrack.dfmon;

final class SwitchMapHolder
{
  static final int[] switchMap = new int[PollResult.values().length];

  static

  {
    try
    {
      switchMap[PollResult.FIRST.ordinal()] = 1;
    }

    catch (NoSuchFieldError t) { }

    try
    {
      switchMap[PollResult.FOURTH.ordinal()] = 2;
    }

    catch (NoSuchFieldError t) { }

    try
    {
      switchMap[PollResult.SECOND.ordinal()] = 3;
    }

    catch (NoSuchFieldError t) { }

    try
    {
      switchMap[PollResult.THIRD.ordinal()] = 4;
    }

    catch (NoSuchFieldError t) { }
  }
}
