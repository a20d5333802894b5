package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;

//------------------------------------------------------------------------------------------------------------
// WebSocketWriter

/**
 * WebSocketWriter.
**/

final class WebSocketWriter implements RpcTask
{
    private static final int TIMEOUT = 10 * 9000;

    /**
     * Shared by all writers for thread names. Character 3 of a name is the first random character,
     * and it becomes the reader's id.
     */
    private static StringBuilder alphabet = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    
    /**
     * All active writers.
     */
    private static LinkedList writers = new LinkedList();
    
    private String              threadName;
    private Thread              thread;
    private long                timestamp;
    private boolean             running;

    private Socket              socket;
    private OutputStream        output;
    
    /**
     * Pending Messages to send.
     */
    private LinkedList queue;
    
    private WebSocketReader reader;

    /**
     * threadName and queue must be set before startThread starts the thread, because run reads both.
     */
    WebSocketWriter(Socket socket)
    {
        threadName      = "WSW"+ StringUtil.randomString(alphabet);
        this.socket     = socket;
        queue           = new LinkedList();
        startThread(); // Startup Thread!
    }

    @Override
    public final long getId()
    {
        return 0L;
    }

    @Override
    public final boolean isRunning()
    {
        return false;
    }

    /**
     * Done but NOT Dead...
     */
    @Override
    public final boolean isReady()
    {
        // run clears running on a send failure, so this returns true only if the thread died with
        // running still set.
        if (!running)
        {
            return false; // Not running.
        }
        if (!thread.isAlive())
        {
            return true;  // Dead or about to die !
        }
        return false;     // Thread must be running.
    }

    @Override
    public final void run()
    {
        HitDFmon.instance.registerThread(this);
        Logger.log(90106, "WebSocket Writer Thread Starting");

        String message;

        // Add Self To Writers List....
        synchronized (writers)
        {
            // Keeps at most one entry per writer in the broadcast list.
            if (writers.contains(this) == false)
            {
                writers.add(this);
            }
        }
        
        // Create a Reader Task to listen for messages from Client...
        reader = new WebSocketReader(socket, this, threadName.charAt(3));

        // If this fails, output stays null. The first write then throws, which ends the loop and
        // closes the socket.
        try
        {
            output = socket.getOutputStream();
        }
        catch (IOException ex)
        {
            Logger.log(90604, "FAILED TO GET OUTPUT STREAM: "+ ex);
        }
        
        // Send queued messages...
        while (running)
        {
            message = null; // Always clear it when taking from Queue!

            try
            {
                // Wait Until we get a Message, or the reader ends...
                while (message == null && running)
                {
                    // GET NEXT MESSAGE
                    synchronized (queue)
                    {
                        if (queue.isEmpty() && running)
                        {
                            // Waits up to 60 s. The second isEmpty check covers a timeout or
                            // spurious wake-up, after which the inner loop waits again. The inner
                            // loop exits with a message, an exception, or once close clears
                            // running.
                            queue.wait(60000L);
                        }
                        if (!queue.isEmpty())
                        {
                            message = (String) queue.removeFirst();
                        }
                    }
                    // Sleeps outside the queue lock, so send is not held up.
                    StringUtil.sleep(0);
                    
                }
                if (message == null)
                {
                    break; // Client gone.
                }

                // DEBUG MESSAGES SENT!!
                Logger.log(90400, "WebSocket Send: "+ message);
                // getBytes uses the platform default charset.
                output.write(message.getBytes());
                output.flush();
            }
            catch (Exception ex)
            {
                Logger.log(90605, "WEBSOCKET WRITER FAILED! - "+ ex);
                // Any send failure ends the loop. The socket is then closed and the writer leaves
                // the broadcast list.
                running = false;
            }
        }

        // Close Socket!
        try
        {
            // Closing the socket also ends the paired reader's blocking read on the same socket.
            socket.close();
        }
        catch(Exception ex)
        {
            Logger.log(90507, "Socket Close Error: "+ ex);
        }
        
        // Remove Self from Writers List....
        synchronized (writers)
        {
            writers.remove(this);
        }
        
        HitDFmon.instance.removeThread();
        Logger.log(90103, "WebSocket Writer Thread Ending");
        StringUtil.clear(alphabet);
    }

    /**
     * Callable from any thread. notify is enough because only this writer's thread waits on queue.
     * The queue has no size limit.
     */
    final void send(String message)
    {
        synchronized (queue)
        {
            queue.add(message);
            queue.notify();
        }
    }
    
    /**
     * Called by the reader when the client has gone: the send loop ends and the socket is closed.
     */
    final void close()
    {
        synchronized (queue)
        {
            running = false;
            queue.notify();
        }
    }

    /**
     * Holds the writers lock while enqueuing. send takes only the queue lock, so the lock order is
     * always writers, then queue.
     */
    private static void broadcast(String message)
    {
        synchronized (writers)
        {
            for (Iterator i=writers.iterator(); i.hasNext();)
            {
                WebSocketWriter writer = (WebSocketWriter) i.next();
                writer.send(message);
            }
        }
    }

    /**
     * running is set before start so the send loop runs. Each call starts another thread.
     */
    @Override
    public final boolean startThread()
    {
        running = true;
        try
        {
            thread = new Thread(this, threadName);
            thread.setDaemon(true);
            thread.start();
            Logger.log(90101, "Created WebSocket Writer Thread ["+ threadName +"]");
            return true;
        }
        catch (IllegalThreadStateException ex)
        {
            Logger.log(90602, "FAILED TO START WebSocket Writer THREAD "+ ex);
        }
        return false;
    }
}
