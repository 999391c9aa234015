// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;

/** The stand-in renders nothing; subclasses choose the sink that played audio would go to. */
public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        return this;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        return this;
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        // Gives null here, where media3 builds a DefaultAudioSink.
        return null;
    }
}
