/*
 * Wraps an input stream and counts the bytes that pass through both read methods, handing
 * (bytesRead, total) to the callback. Reports are throttled by uptime, except the initial report
 * from the constructor and the one at end of stream, which are always delivered.
 */
package ru.melredor.shadowlantern;

import android.os.SystemClock;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiConsumer;

/** Reports bytes read while preserving the original stream. */
final class ProgressInput extends FilterInputStream {
    private final long total;
    private final BiConsumer<Long, Long> progress;
    private long read;
    private long last;

    ProgressInput(InputStream input, long total, BiConsumer<Long, Long> progress) {
        super(input);
        this.total = total;
        this.progress = progress;
        report(true);
    }

    /**
     * With a null callback nothing happens. Otherwise calls closer than 120 ms to the previous
     * report are dropped unless forced, so a tight read loop yields roughly eight updates per
     * second.
     */
    private void report(boolean force) {
        if (progress == null) return;
        long now = SystemClock.uptimeMillis();
        if (!force && now - last < 120) return;
        last = now;
        progress.accept(read, total);
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        if (value >= 0) read++;
        // Reaching end of stream forces a report, so the final count is delivered even if it falls
        // inside the throttle window.
        report(value < 0);
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        // A zero or negative count adds nothing; only -1 at end of stream triggers the forced
        // report below.
        if (count > 0) read += count;
        report(count < 0);
        return count;
    }
}
