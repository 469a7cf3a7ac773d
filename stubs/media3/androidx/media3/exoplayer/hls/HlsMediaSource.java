/*
 * Stand-in for media3-exoplayer-hls, which no registry here serves: DefaultMediaSourceFactory loads
 * HlsMediaSource.Factory by name for ".m3u8" addresses. This one reads a media playlist and plays
 * its MPEG-TS segments one after another as one progressive stream. Master playlists, encryption
 * and live playlists are not handled.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource {
    private HlsMediaSource() {}

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory upstream;

        public Factory(DataSource.Factory upstream) {
            this.upstream = upstream;
        }

        /**
         * The provider is ignored in this stub and nothing is stored, unlike media3's HLS factory,
         * which keeps it and hands it to the sources it builds.
         */
        @Override public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            return this;
        }

        /**
         * The policy is dropped here, so the progressive source below uses its own default,
         * whereas media3 applies the given policy to playlist and segment loads.
         */
        @Override public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        @Override public int[] getSupportedTypes() {
            return new int[]{C.CONTENT_TYPE_HLS};
        }

        @Override public MediaSource createMediaSource(MediaItem item) {
            // Builds a ProgressiveMediaSource over the segments read back to back, not an
            // HlsMediaSource as media3 does, so there is no playlist refresh or variant switching.
            return new ProgressiveMediaSource.Factory(() -> new Segments(upstream)).createMediaSource(item);
        }
    }

    /** The playlist's segments read as one stream, their lengths summed so that seeking works. */
    private static final class Segments implements DataSource {
        private final DataSource.Factory upstream;
        private final List<Uri> uris = new ArrayList<>();
        private final List<Long> lengths = new ArrayList<>();
        private Uri playlist;
        private long total;
        private DataSource current;
        private int index;

        Segments(DataSource.Factory upstream) {
            this.upstream = upstream;
        }

        @Override public void addTransferListener(TransferListener listener) {}

        @Override public long open(DataSpec spec) throws IOException {
            // A seek or a retry opens the same playlist again: its segments are known by then.
            if (!spec.uri.equals(playlist) || uris.isEmpty()) list(spec.uri);
            // Starts at the segment holding the asked position.
            long skip = spec.position;
            for (index = 0; index < uris.size() && skip >= lengths.get(index); index++) skip -= lengths.get(index);
            if (index < uris.size()) {
                current = upstream.createDataSource();
                current.open(new DataSpec.Builder().setUri(uris.get(index)).setPosition(skip).build());
            }
            return total - spec.position;
        }

        /** Reads the playlist and the length of each of its segments. */
        private void list(Uri address) throws IOException {
            playlist = null;
            uris.clear();
            lengths.clear();
            DataSource source = upstream.createDataSource();
            String text;
            try {
                source.open(new DataSpec(address));
                text = new String(DataSourceUtil.readToEnd(source), StandardCharsets.UTF_8);
            } finally {
                source.close();
            }
            total = 0;
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                Uri segment = Uri.parse(java.net.URI.create(address.toString()).resolve(line).toString());
                DataSource probe = upstream.createDataSource();
                long length;
                try {
                    length = probe.open(new DataSpec(segment));
                } finally {
                    probe.close();
                }
                if (length == C.LENGTH_UNSET) throw new IOException("Segment length unknown: " + segment);
                uris.add(segment);
                lengths.add(length);
                total += length;
            }
            playlist = address;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            while (current != null) {
                int read = current.read(buffer, offset, length);
                if (read != C.RESULT_END_OF_INPUT) return read;
                current.close();
                current = null;
                if (++index < uris.size()) {
                    current = upstream.createDataSource();
                    current.open(new DataSpec(uris.get(index)));
                }
            }
            return C.RESULT_END_OF_INPUT;
        }

        @Override public Uri getUri() {
            return playlist;
        }

        @Override public void close() throws IOException {
            if (current != null) current.close();
            current = null;
        }
    }
}
