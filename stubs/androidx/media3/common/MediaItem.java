// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.common;

/** One playlist entry: the stream's URI and its metadata. */
public final class MediaItem {

    /**
     * media3's MediaItem has no such field; there the URI is in localConfiguration.uri, an
     * android.net.Uri.
     */
    public final String uri;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String uri, MediaMetadata mediaMetadata) {
        this.uri = uri;
        this.mediaMetadata = mediaMetadata;
    }

    public static final class Builder {
        private String uri;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, mediaMetadata);
        }
    }
}
