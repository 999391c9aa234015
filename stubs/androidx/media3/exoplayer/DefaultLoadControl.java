// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.exoplayer;

/** Nothing is buffered by the stand-in, so the durations are taken and not used. */
public final class DefaultLoadControl {

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            // Unchecked here; media3 rejects inconsistent values, such as min above max.
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
