package hds.hitrack.dfmon;

final class DisplayMode4
{
  /** default display mode */
  public static final int DEFAULT_MODE = 1;
  private static int rawDataMode = 2;
  private static int concise = 3;
  private static final int[] MODES = new int[]{ 1, 2, 3};

  /**
   * return list of display mode values
   * @return mode code values
   */
  public static int[] getModes()
  {
    // Returns a copy so that callers cannot change the shared MODES array.
    return MODES.clone();
  }/* end getModes() */
  /**
   * not instantiated
   */
  private DisplayMode4()
  {
  }/* end DisplayMode4 ctor */
}/* end DisplayMode4 */
