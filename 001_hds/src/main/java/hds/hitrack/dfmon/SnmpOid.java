/*
 * Static helpers convert SNMP oid indexes between dotted text and integer arrays, and test whether
 * a received index begins with a configured short path. parseOid and formatOid reverse each other
 * for well-formed input. Both match helpers log mismatches only when configuration flag 64 is set.
 */
package hds.hitrack.dfmon;

import java.util.StringTokenizer;

/** Static helpers for handling SNMP oid indexes in SnmpMon */
final class SnmpOid 
{
  private static final int SNMP_CODE_BASE = 90000;
  
  /** Keep static utility class from being instantiated. */ 
  private SnmpOid() { }

  /** Parse a dotted oid index string into its numeric parts */
  static final int[] parseOid(final String oidText)
  {
    int index = 0;
    boolean failed = false;
    String failure = "";

    StringTokenizer t;
    // The array is sized to the number of dot-separated tokens, so empty segments between dots are
    // not counted and empty text yields a zero-length array.
    final int[] oid = new int[(t=new StringTokenizer(oidText,".")).countTokens()];

    while (t.hasMoreTokens() && !failed)
    {
      try
      {
        oid[index] = Integer.parseInt(t.nextToken());
        index++;
      }

      catch (NumberFormatException nfE)
      {
        failure = nfE.toString();
        // Parsing stops at the first bad token, so that slot and any after it stay 0: '1.3.x.5'
        // returns [1, 3, 0, 0] and logs once.
        oid[index] = 0;
        failed = true;
      }

      catch(ArrayIndexOutOfBoundsException aioobE)
      {
        failure = aioobE.toString();
        failed = true;
      }
    }

    if (failed)
      Logger.log(SNMP_CODE_BASE + 603,"SNMP Index Format Failure: " + oidText + "  (" + failure + ")");

    return (oid);
  }

  /** convert an oid into a string */
  static final String formatOid(final int [] oid)
  {
    final StringBuffer t = new StringBuffer();

    // Dots go only between elements, so [1, 3, 6] becomes '1.3.6' and an empty array gives no
    // text.
    for (int i=0;i<oid.length;i++)
    {
      if (i > 0)
        t.append('.');
      t.append(oid[i]);
    }

    return (t.toString());
  }

  /** convert a short oid into a string */
  private static final String formatShortOid(final short [] oid)
  {
    final StringBuffer t = new StringBuffer();

    for (int i=0;i<oid.length;i++)
    {
      if (i > 0)
        t.append('.');
      t.append(oid[i]);
    }

    return (t.toString());
  }

  private static short[] shortBuffer;

  /** Determine if a received index matches the provided oid path */
  private static boolean matchesPath(final short [] oidPath, final int [] index)
  {
    if (index.length < oidPath.length)
    {
      if (ConfigManager.hasFlags(64))
        Logger.log(SNMP_CODE_BASE + 601,"(SnmpMon) INVALID PATH LENGTH: check: " + formatShortOid(oidPath) + " <-- " + formatOid(index));

      return (false);
    }

    for (int i=0;i<oidPath.length;i++)
    {
      if (oidPath[i] != index[i])
      {
        if (ConfigManager.hasFlags(64))
          Logger.log(SNMP_CODE_BASE + 602,"(SnmpMon) INVALID PATH ENTRY [" + i + "]: check: " + formatShortOid(oidPath) + " <-- " + formatOid(index));
         
        return (false);
      }
    }

    return (true);
  }

  /** Determine if a received index matches the provided oid path */
  private static boolean matchesPathStrict(final short [] oidPath, final int [] index, final boolean error)
  {
    // Applies the same prefix test as matchesPath and logs under the same codes.
    if (index.length < oidPath.length)
    {
      if (ConfigManager.hasFlags(64))
        Logger.log(SNMP_CODE_BASE + 601,"(SnmpMon) INVALID PATH LENGTH: check: " + formatShortOid(oidPath) + " <-- " + formatOid(index));

      return (false);
    }

    for (int i=0;i<oidPath.length;i++)
    {
      if (oidPath[i] != index[i])
      {
        if (ConfigManager.hasFlags(64))
          Logger.log(SNMP_CODE_BASE + 602,"(SnmpMon) INVALID PATH ENTRY [" + i + "]: check: " + formatShortOid(oidPath) + " <-- " + formatOid(index));

        return (false);
      }
    }

    return (true);
  }

  /**
   * Indexed by a numeric truth value: 1 maps to True, 2 to False, and 0 to null.
   */
  static final String[] BOOL_STRINGS = {null,"True","False"};

  private static int stepOne = 1, stepTwo = 1;

  private static int stepThree = 3, stepFour = 2, stepFive = 6, stepSix = 3, stepSeven = 1;

  private static int stepEight = 4,  stepNine = 1, stepTen = 2, stepEleven = 3, stepTwelve = 4;

  private static int stepThirteen = 6, stepFourteen = 5, stepFifteen = 5, stepSixteen = 1;

  private static int stepSeventeen = 5, stepEighteen = 42, stepNineteen = 94, stepTwenty = 5;

  private static int stepTwentyOne = 1, stepTwentyTwo = 6, stepTwentyThree = 9;

  private static int largePrime = 9937, mediumPrime = 289, smallPrime = 789, rootIndex = 0;

  /**
   * Shared zero-length array for callers that need an empty Integer array.
   */
  static final Integer[] EMPTY_INTEGERS = new Integer[0];
}
