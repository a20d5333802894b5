/*
 * Runs a daemon thread that reads text lines from a WebSocket client socket and only logs them, so
 * its effect is to notice when the client goes away. When the stream ends or reading fails, it
 * calls close on the paired WebSocketWriter, which wakes that writer's send loop so that it ends
 * and closes the socket. The constructor starts the thread itself, and the thread registers with
 * HitDFmon when it starts and removes itself when it exits.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

//------------------------------------------------------------------------------------------------------------
// WebSocketReader

/**
 * WebSocketReader.
**/

final class WebSocketReader implements RpcTask
{
    private static final int TIMEOUT = 10 * 9000;

    private String              threadName;
    private Thread              thread;
    private long                timestamp;
    private boolean             running;

    private BufferedReader reader;
    private Socket              socket;
    private WebSocketWriter     writer;

    /**
     * The constructor starts the thread through startThread, named "WSR" plus id.
     */
    WebSocketReader(Socket socket, WebSocketWriter writer, char id)
    {
        // The writer passes the fourth character of its own name, which is the first random
        // letter, so paired threads are named WSW plus a letter and WSR plus the same letter.
        threadName      = "WSR"+ id;
        this.socket     = socket;
        this.writer     = writer;
        // The fields are assigned first because the new thread may call run before the constructor
        // returns.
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

    @Override
    public final boolean isReady()
    {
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
        Logger.log(90106, "WebSocket Reader Thread Starting");
        String line;
        try
        {
            // If the stream cannot be obtained, reader stays null, the first readLine throws, and
            // the catch below still leads to writer.close.
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }
        catch (IOException ex)
        {
            Logger.log(90604, "FAILED TO GET INPUT STREAM: "+ ex);
        }
        try
        {
            // running is cleared only on end of stream; nothing else in this class stops the loop.
            while (running)
            {
                if ((line = reader.readLine()) == null)
                {
                    Logger.log(90100, "WebSocket Reader Closed");
                    running = false;
                    break;   // Stream closed.
                }
                Logger.log(90100, "WebSocket Read: "+ line);
            }
        }
        catch (Exception ex)
        {
            Logger.log(90605, "WEBSOCKET READER FAILED! - "+ ex);
        }
        // Runs after both a normal end of stream and a caught failure, so the writer stops
        // whenever reading stops this way.
        writer.close();
        HitDFmon.instance.removeThread();
        Logger.log(90103, "WebSocket Reader Thread Ending");
    }

    @Override
    public final boolean startThread()
    {
        running = true;
        try
        {
            thread = new Thread(this, threadName);
            thread.setDaemon(true);
            thread.start();
            Logger.log(90101, "Created WebSocket Reader Thread ["+ threadName +"]");
            return true;
        }
        catch (IllegalThreadStateException ex)
        {
            Logger.log(90602, "FAILED TO START WebSocket Reader THREAD "+ ex);
        }
        return false;
    }
}
