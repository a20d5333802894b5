package CyraNor;

// The thread a component call runs on; events raised on another thread are queued for it.
final class ThreadContext {
   private ThreadContext() {
   }

   static Thread current() {
      return Thread.currentThread();
   }
}
