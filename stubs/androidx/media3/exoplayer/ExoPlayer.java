// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the playlist, the current index, play/pause, state and listeners, and decodes nothing. To
 * learn whether the current item plays it opens the item's URI off the main thread: a 2xx answer
 * makes it ready, a failure reaches the listeners' onPlayerError with an IO error code and leaves
 * the player idle until the next prepare.
 */
public final class ExoPlayer {

    /**
     * Callbacks always come on the main thread here; media3 uses the looper of the thread that
     * built the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpDataSource.Factory dataSourceFactory;
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new ArrayList<>();
    private TrackSelectionParameters trackSelectionParameters = new TrackSelectionParameters(new HashSet<>());
    private List<MediaItem> mediaItems = new ArrayList<>();
    private int index;
    private int loads;
    private boolean prepared;
    private boolean ready;
    private boolean playWhenReady;
    private boolean playing;
    private float volume = 1f;

    private ExoPlayer(DefaultMediaSourceFactory mediaSourceFactory) {
        dataSourceFactory = mediaSourceFactory.dataSourceFactory;
    }

    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            // Without setMediaSourceFactory this passes null and the constructor throws; media3
            // falls back to a default factory.
            return new ExoPlayer(mediaSourceFactory);
        }
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    /**
     * Ignored here, like the end-of-item pause below; media3 applies both.
     */
    public void setVideoChangeFrameRateStrategy(int videoChangeFrameRateStrategy) {
    }

    public void setPauseAtEndOfMediaItems(boolean pauseAtEndOfMediaItems) {
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) {
        mediaItems = new ArrayList<>(items);
        index = startIndex;
        // No onMediaItemTransition is sent for a playlist change here, though media3 reports one
        // when the current item changes.
        if (prepared) load();
    }

    public void setMediaItem(MediaItem item) {
        setMediaItems(Collections.singletonList(item), 0, 0L);
    }

    public MediaItem getCurrentMediaItem() {
        return index < mediaItems.size() ? mediaItems.get(index) : null;
    }

    public void prepare() {
        prepared = true;
        load();
    }

    public void seekTo(int mediaItemIndex, long positionMs) {
        boolean changed = mediaItemIndex != index;
        index = mediaItemIndex;
        if (changed) {
            // 2 is the seek reason.
            for (AnalyticsListener l : new ArrayList<>(analyticsListeners)) l.onMediaItemTransition(eventTime(), getCurrentMediaItem(), 2);
        }
        if (prepared) load();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        update();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setVolume(float volume) {
        // Kept as given here; media3 clamps the volume to between 0 and 1.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void stop() {
        prepared = false;
        loads++;
        ready = false;
        update();
    }

    public void release() {
        stop();
        listeners.clear();
        analyticsListeners.clear();
    }

    private void load() {
        final int load = ++loads;
        ready = false;
        update();
        MediaItem item = getCurrentMediaItem();
        if (item == null) return;
        new Thread(() -> {
            PlaybackException error = null;
            try {
                int code = dataSourceFactory.open(item.uri);
                if (code < 200 || code > 299) {
                    error = new PlaybackException("HTTP " + code, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                }
            } catch (IOException | IllegalArgumentException e) {
                error = new PlaybackException(e.toString(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
            PlaybackException result = error;
            handler.post(() -> {
                if (load != loads) return;
                if (result == null) {
                    ready = true;
                    update();
                    return;
                }
                prepared = false;
                for (Player.Listener l : new ArrayList<>(listeners)) l.onPlayerError(result);
            });
        }).start();
    }

    private void update() {
        boolean now = ready && playWhenReady;
        if (now == playing) return;
        playing = now;
        for (AnalyticsListener l : new ArrayList<>(analyticsListeners)) l.onIsPlayingChanged(eventTime(), now);
    }

    private static AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime();
    }
}
