package hds.hitrack.dfmon;

final class ShutdownHook extends Thread
{
  /**
   * Constructor that reports registration of hook to Monitor logger
   */
  ShutdownHook()
  {
    super();
    Logger.log(120, "Shutdown registered");
  }

  /**
   * Code that is run on shutdown. Shuts down the monitor, closes the
   * data store and then the logger.
   */
  @Override
  public final void run()
  {
    Logger.log(121, "Shutdown Starting");

    // The monitor stops first and the data store closes next. The logger closes last so the
    // earlier steps can still log.
    HitDFmon.instance.shutdown();
    DataStore.close();

    Logger.close();
  }
}
