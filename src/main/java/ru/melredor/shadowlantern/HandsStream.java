/*
 * Serves media stored inside a HandsPackage to Media3 as a DataSource. open takes the URI path
 * without its leading slash as a member name and clamps the requested range to that member's size;
 * read then pulls bytes through RandomAccess, which keeps one forward-only stream over the member,
 * skips ahead for forward seeks and reopens for backward ones. The factory makes a fresh instance
 * per use, and transfer callbacks run in the order initializing, started, transferred, ended.
 */
package ru.melredor.shadowlantern;

import android.media.MediaDataSource;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class HandsStream extends BaseDataSource {

  private final HandsPackage content;
  private RandomAccess input;
  private Uri uri;
  private long position;
  private long remaining;
  private boolean started;

  private HandsStream(HandsPackage content) {
    // false marks the source as not network-based.
    super(false);
    this.content = content;
  }

  static DataSource.Factory factory(HandsPackage content) {
    return () -> new HandsStream(content);
  }

  @Override public Uri getUri() { return uri; }

  @Override public long open(DataSpec spec) throws IOException {
    transferInitializing(spec);
    uri = spec.uri;
    String path = uri.getPath();
    // An empty path or "/" alone is rejected; e.g. "/audio/a.ogg" names member "audio/a.ogg".
    if (path == null || path.length() < 2) {
      throw new IOException("Missing package media path");
    }
    input = new RandomAccess(content, path.substring(1));
    position = spec.position;
    // A position equal to the size is allowed and leaves nothing remaining, so read reports end of
    // input.
    if (position > input.getSize()) throw new EOFException();
    // e.g. size 1000, position 400 and requested length 1000 leave 600 bytes remaining.
    remaining = spec.length == C.LENGTH_UNSET
      ? input.getSize() - position
      : Math.min(spec.length, input.getSize() - position);
    started = true;
    transferStarted(spec);
    return spec.length == C.LENGTH_UNSET ? remaining : spec.length;
  }

  @Override public int read(byte[] buffer, int offset, int requestedLength) throws IOException {
    if (requestedLength == 0) return 0;
    if (remaining == 0L) return C.RESULT_END_OF_INPUT;
    // The cast is safe because the value never exceeds requestedLength.
    int read = input.readAt(position, buffer, offset,
      (int) Math.min(remaining, requestedLength));
    if (read < 0) return C.RESULT_END_OF_INPUT;
    position += read;
    remaining -= read;
    bytesTransferred(read);
    return read;
  }

  @Override public void close() throws IOException {
    try {
      if (input != null) input.close();
    } finally {
      input = null;
      uri = null;
      // started makes transferEnded run once, and only after a successful open.
      if (started) {
        started = false;
        transferEnded();
      }
    }
  }

  /** Random access over a forward-only member stream; seeking backwards reopens the member. */
  static final class RandomAccess extends MediaDataSource {
    private final HandsPackage content;
    private final String path;
    private final long size;
    private InputStream stream;
    private long offset;

    RandomAccess(HandsPackage content, String path) throws IOException {
      this.content = content;
      this.path = path;
      // The size is fixed from the member's entry at construction.
      this.size = content.member(path).getSize();
    }

    @Override public synchronized int readAt(long requestedOffset, byte[] buffer,
                                              int bufferOffset, int requestedLength)
        throws IOException {
      if (requestedLength == 0) return 0;
      if (requestedOffset >= size) return -1;
      // The stream only moves forward, so the first read or any backward seek reopens the member
      // from its start.
      if (stream == null || requestedOffset < offset) {
        close();
        stream = content.input(path);
        offset = 0L;
      }
      while (offset < requestedOffset) {
        long skipped = stream.skip(requestedOffset - offset);
        // skip may return 0 before the end; reading a single byte forces progress or detects end
        // of stream.
        if (skipped == 0L) {
          if (stream.read() < 0) return -1;
          skipped = 1L;
        }
        offset += skipped;
      }
      // Reads never go past the member's end.
      int read = stream.read(buffer, bufferOffset,
        (int) Math.min(requestedLength, size - requestedOffset));
      if (read > 0) offset += read;
      return read;
    }

    @Override public long getSize() { return size; }

    @Override public synchronized void close() throws IOException {
      if (stream != null) {
        try {
          stream.close();
        } finally {
          stream = null;
        }
      }
    }
  }
}
