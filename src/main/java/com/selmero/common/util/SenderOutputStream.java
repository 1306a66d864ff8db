/*
 * Buffers written bytes and, on each flush, decodes them as UTF-8 and hands the text to the
 * sender. The buffer is cleared before sending, so every flush carries only what was written since
 * the previous one, or an empty string.
 */
package com.selmero.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class SenderOutputStream extends ByteArrayOutputStream {
    Consumer<String> sender;

    public SenderOutputStream(Consumer<String> sender) {
        this.sender = sender;
    }

    @Override
    public void flush() throws IOException {
        super.flush();
        String s = new String(toByteArray(), StandardCharsets.UTF_8);
        reset();
        sender.accept(s);
    }
}
