/*
 * Serves two roles: an error entry for a field, which format renders as an escaped XML Error
 * element ending in CRLF, and a logger of a RuntimeException's stack trace. For the trace, the
 * constructor starts this object as a daemon thread that reads a pipe line by line into Logger. It
 * then prints the trace into the pipe's writer, closes it, and waits up to 60 seconds for run to
 * notify it.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;

final class ErrorReport extends Thread
{
	private static final int BUFFER_TIMEOUT = 7000;
	private PipedWriter pipeWriter;
	private PipedReader pipeReader;
	private PrintWriter pipePrinter;
	private BufferedReader pipeLines;
	private String currentLine;
	private String header;

	/**
	 * The other use: a field's error for a device's error list. present is false only for EMPTY;
	 * text may be prefixed by the caller before format().
	 */
	static final ErrorReport EMPTY = new ErrorReport(null, null);
	boolean present;
	String text;

	ErrorReport(String fieldName, String text)
	{
		this.header = fieldName;
		this.text = text;
		present = text != null;
	}

	final String getText()
	{
		return text;
	}

	final String format()
	{
		return "<Error field=\"" + FieldSet.escape(header) + "\">" + FieldSet.escape(text) + "</Error>\r\n";
	}

	final String build()
	{
		return format();
	}

	ErrorReport(RuntimeException exception)
	{
		try
		{
			currentLine = null;
			pipeWriter = new PipedWriter();
			pipeReader = new PipedReader(pipeWriter);
			pipePrinter = new PrintWriter(pipeWriter);
			pipeLines = new BufferedReader(pipeReader);
			header = exception.toString();
			setDaemon(true);
			// Started before the trace is printed, because a pipe writer blocks once its buffer is
			// full until the reader drains it.
			start();
			exception.printStackTrace(pipePrinter);
			// Closing ends the stream, so readLine in run returns null and the loop stops.
			pipePrinter.close();
			synchronized(this)
			{
				wait(60000L);
			}
		}
		catch(Exception e)
		{
			HitDFmon.fatalError(7902, "FAILED TO RECORD STACK! " + e);
		}
	}
	
	@Override
	public final void run()
	{
		try
		{
			Logger.log(7303, " *** STACK TRACE *** ");
			while((currentLine = pipeLines.readLine()) != null)
			{
				Logger.log(7304, currentLine);
			}
			Logger.log(7605, header);
			synchronized(this)
			{
				notify();
			}
		}
		catch(IOException e)
		{
			HitDFmon.fatalError(7906, "FAILED TO RECORD STACK! " + e);
		}
		
	}
	
	public static void throwAndRecord()
	{
		try
		{
			final String x = null;
			// Dereferences null on purpose, raising a NullPointerException whose stack trace the
			// constructor then logs.
			x.compareTo("NULL!");
		}
		catch(RuntimeException e)
		{
			new ErrorReport(e);
		}
	}

}
