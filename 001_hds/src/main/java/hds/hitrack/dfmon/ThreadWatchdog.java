package hds.hitrack.dfmon;

import java.util.Date;

/**
 * Wrapper to detect when a locally defined polling thread has stopped running.
 * @see Thread
 */
final class ThreadWatchdog
{
   //---------------------------------------------------------
   // Private Fields
   //---------------------------------------------------------

   /**
    * Task to monitor.
    */
   private RpcTask monitored;

   /**
    * Thread implementing the local polling thread,
    */
   private Thread thread;

   /**
    * Count of restarts for this thread.
    */
   private int restartCount;

   /**
    * Has the thread been healthy on the last test.
    */
   private boolean healthy;

   /**
    * Last time the thread was restarted.
    */
   private Date lastRestart;

   /**
    * Name of the thread being monitored.
    */
   private String threadName;

   //---------------------------------------------------------
   // Constructors
   //---------------------------------------------------------

   /**
    * Create a wrapper for the calling thread
    * @param task Task to monitor
    */
   ThreadWatchdog(RpcTask task)
   {
      this.monitored = task;

      this.restartCount = 0;
      // Reports unhealthy until the first check runs.
      this.healthy = false;
      // Starting at the epoch means the first detected failure is restarted at once, with no
      // five-minute wait.
      this.lastRestart = new Date((long)0);
      // Captures the calling thread, so this must be built on the thread that interruptThread
      // should reach. The thread name is read once here.
      this.thread = Thread.currentThread();
      this.threadName = thread.getName();
   }

   //---------------------------------------------------------
   // Public Methods
   //---------------------------------------------------------

   /**
    * Check whether the thread is still running and restart it
    * at most once every five minutes when it has failed.
    */
   final void check()
   {
      // Check health of monitored thread.
      healthy = monitored.isRunning();

      if (healthy)
      {
         // Everything OK, so exit.
         return;
      }

      // A stopped task that is not ready is skipped without counting a restart or moving the
      // timer.
      if (!monitored.isReady())
      {
         // Not eligible for a restart, so stop here.
         return;
      }

      // If we got here, the thread has failed.
      Date now = new Date();
      // 5 * 60 * 1000 = 300000 ms since the last restart attempt.
      if ((now.getTime() - lastRestart.getTime()) > (long)(5 * 60 * 1000))
      {
         // Past time to restart, then restart it.
         lastRestart = now;
         // Counted and timed before the restart call, so an attempt that throws still counts and
         // still starts the wait.
         restartCount++;
         try
         {
            monitored.startThread();
            Logger.log(90101, "Restarting Failed Thread: " + threadName);
         }
         catch (IllegalThreadStateException itse)
         {
            Logger.log(90502, "Thread Already Started! " + threadName);
         }
      }
   }

   /**
    * Return the number of times this thread has been restarted.
    * @return restarts for this thread.
    */
   final int getRestartCount()
   {
      return(restartCount);
   }

   /**
    * Return the id reported by the task: its kind's base number plus its index, by which the
    * thread display orders the agents.
    * @return id of the task.
    */
   final long getIdleMillis()
   {
      return(monitored.getId());
   }

   /**
    * Indicates whether the local polling thread is running.
    * @return true if the monitored thread is running.
    */
   final boolean isHealthy()
   {
      return(healthy);
   }

   /**
    * Interrupts this thread.
    */
   final void interruptThread()
   {
      thread.interrupt();
   }
}
