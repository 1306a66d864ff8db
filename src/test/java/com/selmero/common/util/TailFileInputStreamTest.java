package com.selmero.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TailFileInputStreamTest {

    @Test
    void aReaderThatStopsDoesNotHoldTheOthers() throws Exception {
        File big = File.createTempFile("tail-big", ".log");
        File small = File.createTempFile("tail-small", ".log");
        // 100,000 zero bytes that nothing ever reads.
        Files.write(big.toPath(), new byte[100_000]);
        Files.write(small.toPath(), "first line\n".getBytes(StandardCharsets.UTF_8));

        TailFileInputStream unread = new TailFileInputStream(big);
        TailFileInputStream read = new TailFileInputStream(small);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(read, StandardCharsets.UTF_8));
            // Read on another thread with a 10 s limit, so a blocked read fails as a timeout
            // instead of hanging the test.
            assertEquals("first line", CompletableFuture.supplyAsync(() -> {
                try {
                    return reader.readLine();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).get(10, TimeUnit.SECONDS));
        } finally {
            // Both streams and files go even if the read failed or timed out.
            unread.close();
            read.close();
            big.delete();
            small.delete();
        }
    }
}
