/*
 * Declares a runnable task that callers can check for readiness and running state, identify by id,
 * and start.
 */
package hds.hitrack.dfmon;

interface RpcTask extends Runnable {

    public abstract boolean isReady();

    public abstract boolean isRunning();

    public abstract long getId();

    public abstract boolean startThread();
}
