// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.exoplayer.audio;

import java.nio.ByteBuffer;

/** Where played audio goes: 16-bit little-endian PCM, read from the buffer's position to its limit. */
public interface AudioSink {
    /**
     * Declares no exceptions, unlike media3's.
     */
    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount);
}
