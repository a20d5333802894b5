/*
 * Pairs a poll state code with an optional poll thread and device, and renders them as the quoted
 * state name followed by the thread index and the device when they are present.
 */
package hds.hitrack.dfmon;

final class PollStatus {
  private static int STATE_READY = 1;
  private static int STATE_IDLE = 2;
  private static int STATE_POLLING = 3;
  private static int STATE_DEAD = 4; // initial state
  private static int STATE_DIE = 5;
  /**
   * Indexed by state code, so entry 1 names STATE_READY and entry 0 covers code 0, which no
   * constant uses.
   */
  private static String[] STATE_NAMES = {
    "Not Defined", "Poll Thread Ready", "Poller Idle", "Poll", "Poller Dead", "Die"
  };

  DevicePoller pollThread;
  Device device;
  int state;


  PollStatus() {
    state = STATE_DEAD;
    pollThread = null;
    device = null;
  }

  private PollStatus(DevicePoller dp, int state) {
    pollThread = dp;
    device = null;
    this.state = state;
  }

  PollStatus(Device device, int state) {
    this.pollThread = null;
    this.device = device;
    this.state = state;
  }

  PollStatus(DevicePoller dp, Device device, int state) {
    pollThread = dp;
    this.device = device;
    this.state = state;
  }

  @Override
  public final String toString() {
    StringBuffer out = new StringBuffer();
    out.append('\'');
    // A state outside 0 to 5 throws ArrayIndexOutOfBoundsException here; for example, state 3
    // prints 'Poll'.
    out.append(STATE_NAMES[state]);
    out.append('\'');
    if (pollThread != null) {
      out.append(" PollThread #");
      out.append(pollThread.getIndex());
    }
    if (device != null) {
      out.append(" Device: ");
      out.append(device.toString());
    }
    return out.toString();
  }
}
