/*
 * Copies bytes between streams in fixed-size chunks and can drain a stream into a byte array. Both
 * the byte-array helper and the default 1024-byte overload go through the four-argument copy. When
 * asked, that copy closes both streams afterwards.
 */
package com.google.android.gms.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class zzn {
    public static long a(InputStream inputStream, OutputStream outputStream, boolean closeStreams) throws IOException {
        return a(inputStream, outputStream, closeStreams, 1024);
    }

    /**
     * Returns the total number of bytes written. For example, 2500 input bytes copied with a
     * 1024-byte buffer need at least three reads. The finally block closes both streams when
     * closeStreams is true, even if a read or write throws.
     */
    public static long a(InputStream inputStream, OutputStream outputStream, boolean closeStreams, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long totalBytesCopied = 0;
        try {
            int bytesRead;
            while (true) {
                bytesRead = inputStream.read(buffer, 0, buffer.length);
                if (bytesRead == -1) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
                totalBytesCopied = ((long) bytesRead) + totalBytesCopied;
            }
            return totalBytesCopied;
        } finally {
            if (closeStreams) {
                a(inputStream);
                a(outputStream);
            }
        }
    }

    /**
     * Closes quietly: null is ignored, and an IOException thrown by close is dropped.
     */
    public static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException closeException) {
            }
        }
    }

    /**
     * Reads until end of stream and returns everything as one array, so the whole input is held in
     * memory.
     */
    public static byte[] a(InputStream inputStream, boolean closeStreams) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        a(inputStream, output, closeStreams);
        return output.toByteArray();
    }
}
