package hds.hitrack.dfmon;

/** Case numbers of HcpSystem's auto-dump switches, indexed by AutoDumpState value minus one. */
final class HcpSwitchMap
{
  static final int[] autoDumpCases = new int[4];

  static
  {
    autoDumpCases[AutoDumpState.IDLE - 1] = 1;
    autoDumpCases[AutoDumpState.PENDING - 1] = 2;
    autoDumpCases[AutoDumpState.FOLLOW_UP - 1] = 3;
    autoDumpCases[AutoDumpState.LOCKED - 1] = 4;
  }
}
