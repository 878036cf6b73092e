package com.levelupstudio.logutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the third-party debug file logger com.levelupstudio.logutils.FileLogger, which is
 * on no registry reachable here. It has only the members the SDK calls
 * (BaseApplication, LogsSender) and really writes: each i/e/w call appends one line
 * "date level/tag: message" (plus the throwable's stack trace) to dma_log.txt in the given
 * directory. When the file would grow past the maximum size it is rotated to dma_log.1.txt (the
 * older backup is dropped), so at most about twice the maximum is kept. LogCollectorFile reads
 * the files back through getFiles().
 */
public class FileLogger {

    static final String FILE_NAME = "dma_log.txt";
    static final String BACKUP_FILE_NAME = "dma_log.1.txt";

    // Several loggers over the same directory (BaseApplication's and LogsSender's) share one file.
    private static final Object LOCK = new Object();

    private final File file;
    private final File backup;
    private long maxFileSize = 1000000;

    public FileLogger(File directory) throws IOException {
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
            throw new IOException("cannot use log directory " + directory);
        file = new File(directory, FILE_NAME);
        backup = new File(directory, BACKUP_FILE_NAME);
        synchronized (LOCK) {
            if (!file.exists() && !file.createNewFile())
                throw new IOException("cannot create log file " + file);
        }
        if (!file.canWrite())
            throw new IOException("log file is not writable: " + file);
    }

    public void setMaxFileSize(long bytes) {
        maxFileSize = bytes;
    }

    /** Empties the log: the current file is truncated and the rotated backup deleted. */
    public void clear() {
        synchronized (LOCK) {
            backup.delete();
            try {
                new FileOutputStream(file, false).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void i(String msg, String tag) {
        write('I', msg, tag, null);
    }

    public void i(String msg, String tag, Throwable t) {
        write('I', msg, tag, t);
    }

    public void e(String msg, String tag) {
        write('E', msg, tag, null);
    }

    public void e(String msg, String tag, Throwable t) {
        write('E', msg, tag, t);
    }

    public void w(String msg, String tag) {
        write('W', msg, tag, null);
    }

    public void w(String msg, String tag, Throwable t) {
        write('W', msg, tag, t);
    }

    /** The log files, oldest first (the backup only if present). */
    List<File> getFiles() {
        List<File> files = new ArrayList<>();
        synchronized (LOCK) {
            if (backup.exists())
                files.add(backup);
            if (file.exists())
                files.add(file);
        }
        return files;
    }

    private void write(char level, String msg, String tag, Throwable t) {
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        byte[] bytes = line.toString().getBytes(StandardCharsets.UTF_8);

        synchronized (LOCK) {
            try {
                if (file.length() > 0 && file.length() + bytes.length > maxFileSize) {
                    backup.delete();
                    if (!file.renameTo(backup))
                        file.delete();
                }
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
