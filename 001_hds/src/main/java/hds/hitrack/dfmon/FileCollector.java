package hds.hitrack.dfmon;

import melbevan.DirEntry;
import melbevan.DirEntryList;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A FileCollector is used to maintain a collection of file information.
 * It is generally created for a given directory and a set of filename regular expressions.
 * An internal list is maintained of the files that match the filename regex expressions.
 * When the newest-only flag is set, entries that are not newer than a newly found file are dropped.
 */
final class FileCollector {
    // Flag: keep only the newest matching files
    private static int FLAG_NEWEST_ONLY = 1;
    private String directory;
    private String name;
    private String[] patterns;
    private List files;
    private int flags;

    /**
     * flags starts at 0, so newest-only filtering is off until setFlags sets it.
     */
    private FileCollector(String directory, String name, String[] patterns) {
        this.directory = directory;
        this.name = name;
        this.patterns = patterns;
        files = new LinkedList<>();
        flags = 0;
    } // end of FileCollector

    private static void initialize() {}

    /**
     * Clear the flags in clearMask, then set the flags in setMask.
     */
    private void setFlags(int clearMask, int setMask) {
        // Clearing happens first, so a bit in both masks ends up set; for flags 1, clear 1 and set
        // 1 the result is still 1.
        flags &= ~clearMask;
        flags |= setMask;
    }//setFlags

    /**
     * Return the entry with the given file name, or null if none.
     */
    private FileData findFile(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Names are compared exactly, case included.
        for (FileData file : (List<FileData>) files) {
            if (fileName.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }//findFile

    /**
     * Scan the directory and record or update every file matching one of the patterns.
     */
    private void scan(SftpClient connection) {
        DirEntryList list = connection.listDirectory(directory);
        for (DirEntry entry : list) {
            // A file matching several patterns is added once, tagged with the index of the first
            // pattern it matches; later matches only update it.
            for (int index = 0; index < patterns.length; index++) {
                String pattern = patterns[index];
                if (entry.getFileName().matches(pattern)) {
                    FileData existing = findFile(entry.getFileName());
                    if (existing == null) {
                        FileData added = new FileData(entry.getFileName(), index);
                        // Existing entries whose timestamp is not after the new file's are
                        // dropped, equal ones included; the new file is added even when a newer
                        // entry is kept.
                        if ((flags & FLAG_NEWEST_ONLY) != 0) {
                            Date date = added.parseTimestamp();
                            Iterator iterator = files.iterator();
                            while (iterator.hasNext()) {
                                FileData older = (FileData) iterator.next();
                                if (!older.parseTimestamp().after(date)) {
                                    iterator.remove();
                                }
                            }
                        }
                        files.add(added);
                    } else {
                        existing.updateFromEntry(entry);
                    }
                }
            }
        }
    }//scan

} // end of class FileCollector
