package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The agent's numbered log. Each line carries the time, the thread name and the message number;
 * the hundreds digit of the number gives the level (5 warning, 6 and above error). Lines are
 * buffered and appended by flush() to the day's file, named LogNameTemplate (default "HiTrack")
 * + yyyyMMdd + ".log"; rotate() starts the new day's file and deletes those older than
 * KeepLogFiles days.
 */
class Logger {
    static int errorLogCount;
    static int warnLogCount;

    private static final StringBuilder pending = new StringBuilder();
    private static final Set<String> threadNames = new HashSet<>();
    private static volatile boolean closed;

    Logger() {
    }

    static void log(int code, Object text) {
        String thread = Thread.currentThread().getName();
        int level = code / 100 % 10;
        synchronized (pending) {
            if (level >= 6) errorLogCount++;
            else if (level == 5) warnLogCount++;
            threadNames.add(thread);
            pending.append(StringUtil.formatDate(new Date(), StringUtil.DATE_FORMAT)).append(' ')
                    .append(thread).append(' ').append(code).append(' ').append(text).append("\r\n");
        }
        if (closed) flush();
    }

    /** Logs the message, then the exception's stack trace under the same number. */
    static void log(int code, Throwable ex, String text) {
        log(code, text);
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        log(code, trace.toString().trim());
    }

    static void logException(int code, Throwable ex, String text) {
        log(code, ex, text);
    }

    /** Distinct thread names that have written to the log. */
    static int getNameCount() {
        synchronized (pending) {
            return threadNames.size();
        }
    }

    static String currentFileName() {
        return ConfigManager.getStringOrDefault("LogNameTemplate", "HiTrack")
                + StringUtil.formatDate(new Date(), StringUtil.FILE_DATE_FORMAT) + ".log";
    }

    static void flush() {
        String name = currentFileName(); // read before the lock: the configuration logs under its own
        synchronized (pending) {
            if (pending.length() == 0) return;
            new File(name).getAbsoluteFile().getParentFile().mkdirs();
            try (FileWriter out = new FileWriter(name, true)) {
                out.write(pending.toString());
                pending.setLength(0);
            } catch (IOException e) {
                System.err.println("Unable to write log " + name + " - " + e);
                System.err.print(pending);
                pending.setLength(0);
            }
        }
    }

    /** Writes what is pending to the current day's file and deletes logs older than KeepLogFiles days. */
    static void rotate() {
        flush();
        int keep = ConfigManager.getIntOrDefault("KeepLogFiles", 14);
        File current = new File(currentFileName()).getAbsoluteFile();
        String prefix = current.getName().substring(0, current.getName().length() - 12);
        long cutoff = System.currentTimeMillis() - (keep + 1L) * 86400000L;
        File[] files = current.getParentFile().listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            if (n.startsWith(prefix) && n.endsWith(".log") && n.length() == prefix.length() + 12
                    && f.lastModified() < cutoff) {
                log(12126, "Delete Log File " + n + " ? " + f.delete());
            }
        }
        flush();
    }

    /** Final flush at shutdown; later lines are written at once. */
    static void close() {
        flush();
        closed = true;
    }
}
