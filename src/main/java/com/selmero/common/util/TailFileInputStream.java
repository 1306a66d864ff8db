/*
 * Follows a growing file and exposes its bytes as a piped input stream. One shared scheduler
 * thread polls every instance, copying from the last file offset into the pipe; offset zero comes
 * first, so existing content is streamed first. stop runs one final uncapped poll, close ends the
 * stream for the reader, and a read failure cancels polling and closes the writing side.
 */
package com.selmero.common.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class TailFileInputStream extends PipedInputStream {
    private final static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("tailFileInputStream-%d").build());

    PipedOutputStream out;
    File file;
    private long updateInterval = 1000;
    private long filePointer;
    private final ScheduledFuture<?> task;


    public TailFileInputStream(File f) {
        file = f;
        try {
            out = new PipedOutputStream(this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Initial delay is zero, so the first poll can run before task is assigned; room allows
        // for this by checking task for null.
        this.task = executor.scheduleWithFixedDelay(
                this::pollNewData, 0, updateInterval, TimeUnit.MILLISECONDS);
    }

    private void fileReadException(Exception e) {
        task.cancel(true);
        IOUtils.closeQuietly(out); // the reader gets the end of the stream instead of waiting for data forever
    }

    public void stop() {
        task.cancel(false);
        // The task is cancelled first, so room no longer caps reads; the writes then wait until
        // the reader drains the pipe.
        pollNewData();
    }

    @Override
    public void close() throws IOException {
        task.cancel(false);
        // Only the writing side is closed, so bytes already in the pipe stay readable before the
        // reader gets end of stream.
        out.flush();
        out.close();
    }

    // what the pipe takes now: a write to a full pipe would hold the thread that polls every stream; stop's last poll takes all
    private int room(int max) throws IOException {
        return task != null && task.isCancelled() ? max : Math.min(max, buffer.length - available());
    }

    synchronized void pollNewData() {
        try {
            // A missing or unreadable file is skipped without moving the offset and is retried on
            // the next poll.
            if (!file.canRead()) return;
            long len = file.length();
            if (len < filePointer) {
                // A shorter file is treated as truncated: the offset drops to the new length, so
                // only data written after that point is read.
                filePointer = len;
            } else if (len > filePointer) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(filePointer);
                    byte[] buf = new byte[8192];
                    int readLen;
                    // With the default 1024-byte pipe holding 1000 unread bytes, room gives 24.
                    // The next call gives 0, read returns 0 and the loop ends, leaving the rest
                    // for a later poll.
                    while ((readLen = raf.read(buf, 0, room(buf.length))) > 0) {
                        out.write(buf, 0, readLen);
                    }
                    filePointer = raf.getFilePointer();
                }
            }
        } catch (Exception e) {
            fileReadException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        TailFileInputStream stream = new TailFileInputStream(new File("settings.gradle"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        System.out.println(reader.readLine());
        stream.close();
        String s;
        while ((s = reader.readLine()) != null) {
            System.out.println(s);
        }
        System.out.println("Finished");
    }
}
