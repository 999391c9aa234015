/*
 * Wraps the default audio sink so every rendered buffer is first recorded in an AudioCapture and
 * then passed on unchanged.
 */
package unnamed;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;

/** A renderers factory whose audio sink hands all played audio to an AudioCapture. */
public final class CapturingRenderersFactory extends DefaultRenderersFactory {

    private final AudioCapture capture;

    public CapturingRenderersFactory(Context context, AudioCapture capture) {
        super(context);
        this.capture = capture;
    }

    @Override
    public AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        AudioSink sink = super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
        return (buffer, presentationTimeUs, count) -> {
            // write reads a duplicate and returns at once while capture is off, so the sink still
            // gets the buffer at its original position.
            capture.write(buffer);
            return sink == null || sink.handleBuffer(buffer, presentationTimeUs, count);
        };
    }
}
