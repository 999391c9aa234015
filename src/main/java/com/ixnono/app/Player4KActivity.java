/*
 * Runs a full-screen TV player over a list of stream URIs received through a one-shot request
 * slot, and returns a channel index and an action string to the caller when it finishes.
 * initPlayer builds the primary ExoPlayer and the whole view tree in code. Remote keys, the side
 * panels and the overlay change channels through selectChannel, which seeks the playlist by index.
 * A second, video-disabled player may be held in syncPlayer; startSync, scheduleSyncCheck and
 * adjustDelay measure and shift the offset between the two players. Delayed work is posted on
 * mainHandler under per-purpose tokens, and generation counters let stale callbacks drop
 * themselves.
 */
package com.ixnono.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import unnamed.Action;
import unnamed.ActivityAction;
import unnamed.ActivityCallback;
import unnamed.ActivityConsumer;
import unnamed.ActivityRunnable;
import unnamed.ActivityTask;
import unnamed.AudioCapture;
import unnamed.AudioShifter;
import unnamed.CapturingRenderersFactory;
import unnamed.ChannelEntry;
import unnamed.ChannelOverlay;
import unnamed.ChannelSelection;
import unnamed.ClickAdapter;
import unnamed.ClockTicker;
import unnamed.DelayStepAction;
import unnamed.DubTypeAction;
import unnamed.EmptyCallback;
import unnamed.Errors;
import unnamed.HttpClient;
import unnamed.IndexAction;
import unnamed.IndexedTask;
import unnamed.LazyValue;
import unnamed.MathHelpers;
import unnamed.MonitorConfig;
import unnamed.NameFilter;
import unnamed.OverlayCallback;
import unnamed.OverlayTask;
import unnamed.PlayerAnalyticsListener;
import unnamed.PlayerEventListener;
import unnamed.PlayerRequest;
import unnamed.PlayerRequests;
import unnamed.PlayerSetup;
import unnamed.SharedListener;
import unnamed.StateStore;
import unnamed.StreamMonitor;
import unnamed.SyncMeasureTask;
import unnamed.SyncResources;
import unnamed.ValuePair;

public final class Player4KActivity extends Activity {

    /**
     * Handler tokens: each kind of delayed work is posted under its own object, so
     * removeCallbacksAndMessages(token) cancels only that kind. For example, a new negative delay
     * step drops only the pending resume posted under pauseToken.
     */
    public static final Object titleToken = new Object();
    public static final Object pauseToken = new Object();
    public static final Object seekToken = new Object();
    public static final Object switchToken = new Object();
    public static final Object syncToken = new Object();

    /**
     * Parallel lists indexed by channel position, all filled from the same request in initPlayer.
     * Lookups into the lists that may be shorter go through bounds checks.
     */
    public ArrayList mediaUris = new ArrayList();
    public ArrayList channelNames = new ArrayList();
    public boolean[] channelPlayable = new boolean[0];
    /**
     * dubChannels, dubUris and dubTypes share one index; showDubPanel filters dubChannels by the
     * dubTypes entry at the same position.
     */
    public ArrayList dubChannels = new ArrayList();
    public ArrayList dubUris = new ArrayList();
    public ArrayList dubTypes = new ArrayList();
    public ArrayList channelDescriptions = new ArrayList();
    /**
     * Built in initPlayer by zipping the request's group keys and labels; empty until then.
     */
    public List groupPairs = Collections.emptyList();
    /**
     * An empty string means no type filter: showDubPanel then lists every dub channel and draws no
     * tabs.
     */
    public String selectedDubType = "";
    public String channelTitle = "";
    public String channelSubtitle = "";
    public int startIndex;
    /**
     * Holds the current channel index and a version counter that selectChannel bumps. It is
     * created in initPlayer with the playlist size, so it stays null when no request was found.
     */
    public ChannelSelection selection;
    /**
     * Copied from the request. When true, the player pauses at the end of each item, the built-in
     * controller is disabled, and the channel overlay and stream monitoring are used.
     */
    public boolean pauseAtEnd;
    public ExoPlayer player;
    /**
     * The primary player's extractor factory, kept so that selectChannel can change the TS flags
     * before each seek. The media source factory builds extractors from this same instance.
     */
    public DefaultExtractorsFactory extractorsFactory;
    public PlayerView playerView;
    public TextView titleView;
    public LinearLayout topBar;
    public LinearLayout listBox;
    public LinearLayout listPanel;
    public LinearLayout dubPanel;
    public LinearLayout dubList;
    public LinearLayout dubTabs;

    public TextView delayValue;
    public TextView statusView;
    public ChannelOverlay channelOverlay;
    /**
     * Built with buildPlayer(true). When it is non-null, selectChannel restarts sync and
     * adjustDelay applies steps.
     */
    public ExoPlayer syncPlayer;

    /**
     * Sent back only with the "error" action; onCreate fills it from the exception's class name.
     */
    public String errorCode;

    /**
     * Created on first get(); onDestroy releases it only when the primary player exists.
     */
    public final LazyValue syncResources = new LazyValue(new ActivityAction(0, this));
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public List mediaItems = Collections.emptyList();

    public final int[] trackTypes = new int[]{0, 4, 3};
    public final ActivityRunnable retryRunnable = new ActivityRunnable(1, this);
    public final ActivityRunnable resumeRunnable = new ActivityRunnable(0, this);
    /**
     * Forward delay steps go through shift(); onDestroy bumps its generation and clears pendingMs
     * to void queued work.
     */
    public final AudioShifter audioShifter = new AudioShifter(new ActivityConsumer(1, this), new ActivityAction(7, this), new ActivityAction(9, this));
    public StreamMonitor streamMonitor;
    /**
     * onDestroy invalidates this monitor the same way as streamMonitor.
     */
    public StreamMonitor oldStreamMonitor;

    /**
     * -1 means no dub channel is chosen. The value is used both to highlight the list row and to
     * pick the starting tab.
     */
    public int selectedDubIndex = -1;
    public int pendingIndex;
    /**
     * Running sum of delay steps in seconds, kept rounded to tenths and within ±180 by
     * adjustDelay; delaySeconds mirrors it for the label.
     */
    public double pendingDelay;
    /**
     * seekRetries and lastSeekTime are reset to zero on every channel switch.
     */
    public int seekCount;
    public long lastSeekTime;
    public final StateStore stateHolder = new StateStore();

    public boolean syncIsRunning;

    /**
     * Bumped by startSync and stopSync. Queued sync checks carry the value they were started with,
     * and scheduleSyncCheck drops any check whose value no longer matches.
     */
    public int syncGeneration;

    /**
     * Indices in this set get TS flag 8 in computeExtractorFlags, whatever the channel name.
     */
    public final LinkedHashSet blockedIndices = new LinkedHashSet();
    public boolean pendingFlag;
    /**
     * The delay shown in delayValue, rendered by formatDelay.
     */
    public double delaySeconds;
    /**
     * Token for the 12-second task armed on each channel start; it is removed and re-posted on
     * every switch.
     */
    public final Object timeoutToken = new Object();

    public final NameFilter textFilter = new NameFilter(0);

    /**
     * One capture per player: buildPlayer passes primaryTracker to the main player's renderers and
     * secondaryTracker to the sync player's. scheduleSyncCheck compares their buffered seconds.
     */
    public final AudioCapture primaryTracker = new AudioCapture();
    public final AudioCapture secondaryTracker = new AudioCapture();

    /**
     * A single thread, so sync measurements run one at a time off the main thread; it is shut down
     * in onDestroy.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public long lastTime;
    public int seekRetries;

    public String catId;

    /**
     * startSync resets this to NaN at the start of each round.
     */
    public double lastMeasuredDelay = Double.NaN;
    public int syncAttempts;
    /**
     * When set, scheduleSyncCheck uses a fixed backoff of 250 instead of one derived from buffer
     * length; startSync clears it.
     */
    public boolean fastSync;

    /**
     * Bounds-checked get that returns null instead of throwing for negative or too-large indices;
     * for example, index 3 of a 3-element list gives null.
     */
    private static Object itemOrNull(int index, List list) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /**
     * Switches playback to the playlist entry at index. The TS extractor flags for the new channel
     * are set before seekTo, so the extractor built for the new item sees them. A 12-second
     * timeout task is then re-armed for this index and, if a sync player exists, sync restarts
     * under a new generation.
     */
    public final void selectChannel(int index) {
        // Out-of-range indices are ignored. An index past the end of channelPlayable is never
        // handed back and plays here.
        if (index < 0 || index >= mediaUris.size()) return;
        // Channels this player can't handle are handed back to the caller.
        if (index < channelPlayable.length && !channelPlayable[index]) {
            finishWithResult(index, "play");
            return;
        }

        // selection.count was set from mediaUris.size() in initPlayer; only in-range indices
        // update current and bump version.
        if (index >= 0 && index < selection.count) {
            selection.current = index;
            selection.version++;
        }

        // Drops work queued for the previous switch and resets seek-retry bookkeeping, so the new
        // channel starts fresh.
        mainHandler.removeCallbacksAndMessages(switchToken);
        seekRetries = 0;
        lastSeekTime = 0L;

        // In overlay mode, pendingFlag is cleared and the stream monitor is restarted on the new
        // URI.
        if (pauseAtEnd) {
            pendingFlag = false;
            getStreamMonitor().start((String) mediaUris.get(index));
        }

        extractorsFactory.setTsExtractorFlags(computeExtractorFlags(index));
        // -9223372036854775807 is Media3's unset-time value, so the item starts from its default
        // position.
        player.seekTo(index, -9223372036854775807L);
        player.play();

        // Any earlier timeout is removed before IndexedTask(index, 4) is posted 12 seconds out, so
        // a fast run of switches leaves only the timer for the last channel.
        mainHandler.removeCallbacksAndMessages(timeoutToken);
        mainHandler.postAtTime(new IndexedTask(this, index, 4), timeoutToken, SystemClock.uptimeMillis() + 12000L);

        if (syncPlayer != null) {
            startSync(false);
        }
    }

    /**
     * Sends the result to the caller and closes. The isFinishing guard keeps the first result when
     * several paths race to finish: back, stop, init errors and unplayable channels. The error
     * extra carries errorCode only for the "error" action and is null otherwise.
     */
    public final void finishWithResult(int index, String action) {
        if (isFinishing()) return;
        setResult(RESULT_OK,
            new Intent()
                .putExtra("index", index)
                .putExtra("action", action)
                .putExtra("error", "error".equals(action) ? errorCode : null)
                .putExtra("catId", catId)
        );
        finish();
    }

    /**
     * Picks TS extractor flags for a channel. Bit 1 is set in every case, and bit 8 is added when
     * the index is in blockedIndices or the name fails textFilter's pattern. Examples: a blocked
     * index gives 9; an unblocked index whose name matches gives 1; an unblocked index whose name
     * doesn't match gives 9. A null name is matched as an empty string.
     */
    public final int computeExtractorFlags(int index) {
        int flags = 0;
        if (!blockedIndices.contains(index)) {
            String channelName = (String) itemOrNull(index, channelNames);
            channelName = (channelName != null) ? channelName : "";
            Matcher m = textFilter.pattern.matcher(channelName);
            flags = m.find() ? 0 : 8;
        } else {
            flags = 8;
        }
        return flags | 1;
    }

    /**
     * Builds either the primary player or the sync player. Both use PlayerSetup.sharedClient for
     * HTTP with a fixed user agent, and each gets its own capture tracker and extractor factory.
     * Only the primary factory is stored in this.extractorsFactory, so flag changes from
     * selectChannel never reach the sync player, whose flags stay at 9.
     */
    public final ExoPlayer buildPlayer(boolean isSecondary) {
        HttpClient httpClient = (HttpClient) PlayerSetup.sharedClient.get();
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(httpClient)
            .setUserAgent("MVSTORE/1.0");

        AudioCapture tracker = isSecondary ? secondaryTracker : primaryTracker;
        DefaultRenderersFactory renderersFactory = new CapturingRenderersFactory(this, tracker)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(1);

        int flags = isSecondary ? 8 : 0;
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
            .setTsExtractorFlags(flags | 1);

        if (!isSecondary) {
            this.extractorsFactory = extractorsFactory;
        }

        // The sync player gets its own buffer sizes: 15 s minimum, 200 s maximum, 2.5 s before
        // playback starts and 5 s after a rebuffer. The primary player uses
        // PlayerSetup.createLoadControl.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory)
            .setLoadControl(isSecondary ? new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 200000, 2500, 5000).build() : PlayerSetup.createLoadControl(this))
            .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory));

        ExoPlayer result = builder.build();

        if (isSecondary) {
            // The sync player only listens; video rendering is disabled.
            TrackSelectionParameters params = result.getTrackSelectionParameters();
            result.setTrackSelectionParameters(params.buildUpon().setTrackTypeDisabled(2, true).build());
            return result;
        }

        // Primary player only: sets the frame-rate change strategy and applies PlayerSetup's track
        // preferences.
        result.setVideoChangeFrameRateStrategy(0);

        TrackSelectionParameters params = result.getTrackSelectionParameters();
        result.setTrackSelectionParameters(PlayerSetup.applyTrackPreferences(this, params));

        return result;
    }

    /**
     * Rebuilds the dub panel from scratch on each call and shows it, hiding the channel list so
     * that only one side panel is visible. Tabs appear only when more than one known type is
     * present, and the list then shows only channels of selectedDubType.
     */
    public final void showDubPanel() {
        listPanel.setVisibility(View.GONE);
        dubList.removeAllViews();

        // With no dub channels a notice row is added, but the method still runs to the end, so the
        // delay controls and the panel still appear.
        if (dubChannels.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("لا توجد قنوات صوتيات");
            tv.setTextColor(-3355444);
            dubList.addView(tv);
        }

        // Known types in fixed tab order. A type in dubTypes outside these three never gets a tab.
        List types = Arrays.asList("bein", "alwan", "m3u");
        ArrayList available = new ArrayList();
        for (Object t : types) {
            if (dubTypes.contains(t)) available.add(t);
        }

        dubTabs.removeAllViews();
        if (available.size() > 1) {
            // Keeps the user's current tab while it is still present. Otherwise it takes the type
            // of the selected dub channel if that type has a tab, else the first available type.
            // Example: dubTypes [m3u, bein], selectedDubIndex 0 and selectedDubType "" give
            // available [bein, m3u], and m3u is selected.
            if (!available.contains(selectedDubType)) {
                String current = (String) itemOrNull(selectedDubIndex, dubTypes);
                selectedDubType = (current != null && available.contains(current)) ? current : (String) available.get(0);
            }

            for (Object t : available) {
                String label;
                if ("bein".equals(t)) label = "beIN SPORTS";
                else if ("alwan".equals(t)) label = "ALWAN";
                else label = "صوتيات M3U";

                ViewGroup tabs = dubTabs;
                boolean active = Objects.equals(t, selectedDubType);
                // The active tab gets a dot prefix and a distinct text colour.
                if (active) label = "● " + label;
                Button tab = createButton(label, new DubTypeAction(this, (String) t));
                {
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, dp(40), 1.0f);
                    lp1.setMargins(dp(2), 0, dp(2), 0);
                    tab.setLayoutParams(lp1);
                    tab.setPadding(0, 0, 0, 0);
                    tab.setTextSize(2, 13.0f);
                    if (active) tab.setTextColor(-16121);
                    tabs.addView(tab);
                }
            }
        } else {
            // With one type or none, the filter is cleared so every dub channel is listed.
            selectedDubType = "";
        }

        Button firstBtn = null;
        Iterator it = dubChannels.iterator();
        // i counts every entry, including skipped ones, so idx stays the true index into
        // dubChannels and dubTypes and is what IndexAction receives.
        int i = 0;
        while (it.hasNext()) {
            it.next();
            int idx = i++;
            if (selectedDubType.length() > 0) {
                Object type = itemOrNull(idx, dubTypes);
                if (!Objects.equals(type, selectedDubType)) continue;
            }

            String label = (String) (idx >= 0 && idx < dubChannels.size() ? dubChannels.get(idx) : "");
            Button item = createListItem(label, idx == selectedDubIndex, new IndexAction(this, idx, 0));
            dubList.addView(item);
            // Focus target: the first listed row, replaced by the selected row when that row is
            // shown. Rows after the selected one don't replace it.
            if (idx == selectedDubIndex || firstBtn == null) firstBtn = item;
        }

        updateDelayLabel();
        playerView.hideController();
        dubPanel.setVisibility(View.VISIBLE);
        if (firstBtn != null) firstBtn.requestFocus();
    }

    /**
     * Has two display paths. With the channel overlay, it refreshes the info bar for the current
     * channel, numbered from 1 and padded to three digits (index 4 gives "005 | name"), and
     * schedules it to hide after 4 s unless the overlay panel is open. Without the overlay, it
     * shows the current media item's title in titleView for 3.5 s.
     */
    public final void showChannelInfo() {
        if (channelOverlay != null) {
            int idx = selection.current;
            String name = (String) (idx >= 0 && idx < channelNames.size() ? channelNames.get(idx) : "");
            String desc = (String) (idx >= 0 && idx < channelDescriptions.size() ? channelDescriptions.get(idx) : "");
            String subtitle = channelSubtitle;

            channelOverlay.playingIndex = idx;
            channelOverlay.playingGroup = channelOverlay.currentGroup;
            channelOverlay.channelLabel.setText(String.format("%03d | %s", idx + 1, name));
            channelOverlay.groupLabel.setText(subtitle);
            // The clock text uses an Arabic locale with hour, minutes and an AM/PM marker.
            channelOverlay.clockLabel.setText(new SimpleDateFormat("h:mm a", new Locale("ar")).format(new Date()));

            channelOverlay.showDescription(desc, channelOverlay.descriptionView);
            channelOverlay.infoBar.setVisibility(View.VISIBLE);
            ((BaseAdapter) channelOverlay.channelList.getAdapter()).notifyDataSetChanged();

            Handler overlayHandler = channelOverlay.handler;
            // Earlier hide tasks are cleared first, so each call restarts the 4-second timer.
            overlayHandler.removeCallbacksAndMessages(ChannelOverlay.HIDE_TOKEN);
            if (!channelOverlay.isPanelOpen()) {
                overlayHandler.postAtTime(new OverlayTask(channelOverlay, 1), ChannelOverlay.HIDE_TOKEN, SystemClock.uptimeMillis() + 4000L);
            }
            return;
        }

        // Titles come from the metadata that initPlayer built from channelNames. With no current
        // item or no title, nothing is shown and no timer is posted.
        MediaItem curr = player.getCurrentMediaItem();
        MediaMetadata meta = (curr != null) ? curr.mediaMetadata : null;
        CharSequence title = (meta != null) ? meta.title : null;
        String titleStr = (title != null) ? title.toString() : null;
        if (titleStr == null) return;

        titleView.setText(titleStr);
        titleView.setVisibility(View.VISIBLE);
        // Clearing titleToken first makes repeated calls restart the 3.5-second hide timer.
        mainHandler.removeCallbacksAndMessages(titleToken);
        mainHandler.postAtTime(new ActivityTask(0, this), titleToken, SystemClock.uptimeMillis() + 3500L);
    }

    /**
     * Rebuilds the channel list panel while hiding the dub panel. Each row is labelled with a
     * three-digit number and the channel name, and the current channel is highlighted. Focus goes
     * to the current row, or to the first row when none matches; with no channels, nothing
     * receives focus.
     */
    public final void showListPanel() {
        dubPanel.setVisibility(View.GONE);
        listBox.removeAllViews();

        int curr = selection.current;
        View firstBtn = null;
        Iterator it = channelNames.iterator();
        int i = 0;
        while (it.hasNext()) {
            String name = (String) it.next();
            int idx = i++;
            String label = String.format("%03d  %s", idx + 1, name);
            Button btn = createListItem(label, idx == curr, new IndexAction(this, idx, 1));
            listBox.addView(btn);
            if (idx == curr) firstBtn = btn;
        }

        playerView.hideController();
        listPanel.setVisibility(View.VISIBLE);
        if (firstBtn == null) firstBtn = listBox.getChildAt(0);
        if (firstBtn != null) firstBtn.requestFocus();
    }

    /**
     * Creates the monitor on first use and then reuses it; selectChannel and initPlayer call
     * start() on it with a channel URI.
     */
    public final StreamMonitor getStreamMonitor() {
        if (streamMonitor == null) {
            streamMonitor = new StreamMonitor(MonitorConfig.DEFAULT, new ActivityConsumer(3, this), new ActivityCallback(2, this),
                new ActivityAction(11, this), false);
        }
        return streamMonitor;
    }

    /**
     * "checked" only picks the highlighted unfocused background. Real focus always uses the
     * focused look.
     */
    public final Button createListItem(String label, boolean checked, final Action callback) {
        // StateListDrawable matches states in insertion order, and the empty state set matches any
        // state, so the focused drawable must be added first. setMinHeight and setMinimumHeight
        // are separate minimums; clearing both lets the 40 dp height apply.
        Button btn = new Button(this);
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setTextColor(-1);
        btn.setTextSize(2, 14.0f);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused}, createBackground(true, false));
        sel.addState(new int[0], createBackground(false, checked));
        btn.setBackground(sel);

        btn.setPadding(dp(14), 0, dp(14), 0);
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setOnClickListener(new ClickAdapter(0, callback));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40));
        lp.setMargins(0, dp(3), 0, dp(3));
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * Same pattern as createListItem, but bold, wrap-content wide and without a checked look.
     * Callers such as the dub tabs and delay step buttons replace its layout params and padding
     * afterwards.
     */
    public final Button createButton(String label, final Action callback) {
        Button btn = new Button(this);
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setTextColor(-1);
        btn.setTextSize(2, 15.0f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);

        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused}, createBackground(true, false));
        sel.addState(new int[0], createBackground(false, false));
        btn.setBackground(sel);

        btn.setPadding(dp(16), dp(6), dp(16), dp(6));
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setFocusable(true);
        btn.setOnClickListener(new ClickAdapter(1, callback));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(42));
        lp.setMargins(dp(5), 0, dp(5), 0);
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * Background used by both button builders: focused gets its own fill plus a 2 dp white stroke,
     * and checked only matters when focused is false.
     */
    public final GradientDrawable createBackground(boolean focused, boolean checked) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        int color = focused ? -1767148 : checked ? 1726286100 : 872415231;
        bg.setColor(color);
        if (focused) bg.setStroke(dp(2), -1);
        return bg;
    }

    /**
     * Formats a delay in seconds. Zero becomes "0 ث"; any other value becomes a sign (plus, or a
     * minus-sign character rather than a hyphen) followed by the absolute value, with no decimals
     * when the value is whole. Examples: 5.0 gives "+5 ث", -0.5 gives "−0.5 ث" and -1.5 gives
     * "−1.5 ث".
     */
    public static String formatDelay(double seconds) {
        if (seconds == 0.0) return "0 ث";
        String sign = seconds > 0.0 ? "+" : "−";
        double fraction = Math.abs(seconds) % 1.0;
        double abs = Math.abs(seconds);
        String numStr;
        // The int cast is reached only for whole values, and adjustDelay keeps the total within
        // 180.
        if (fraction == 0.0) numStr = String.valueOf((int) abs);
        else numStr = String.valueOf(abs);
        return sign + numStr + " ث";
    }

    public final void updateDelayLabel() {
        String formatted = formatDelay(delaySeconds);
        delayValue.setText("التأخير: " + formatted);
        delayValue.setTextColor(-1);
    }

    /**
     * Converts density-independent pixels to pixels for this screen and rounds the result to an
     * int.
     */
    public final int dp(int value) {
        return MathHelpers.roundToInt(TypedValue.applyDimension(1, value,
            getResources().getDisplayMetrics()));
    }

    /**
     * One polling step of automatic sync for generation gen. A stale generation, a finishing or
     * destroyed activity, or a missing sync player ends the loop. While either player is paused,
     * or the shorter of the two captured buffers is under 23 s, it checks again in 3 s; otherwise
     * it queues a SyncMeasureTask on the background executor.
     */
    public final void scheduleSyncCheck(final int gen) {
        if (gen != syncGeneration || isFinishing() || isDestroyed() || syncPlayer == null) return;

        if (!player.isPlaying() || !syncPlayer.isPlaying()) {
            mainHandler.postAtTime(new IndexedTask(this, gen, 0), syncToken, SystemClock.uptimeMillis() + 3000L);
            return;
        }

        // The backoff grows with spare buffer as (minTp − 21) × 50, capped at 3000. For example,
        // minTp 23 gives 100, 25 gives 200 and 81 gives 3000; fastSync fixes it at 250.
        double minTp = Math.min(primaryTracker.bufferedSeconds(), secondaryTracker.bufferedSeconds());
        final int backoff;
        if (fastSync) backoff = 250;
        else backoff = Math.min(3000, (int) ((minTp - 21.0) * 50.0));

        if (minTp < 23.0 || backoff < 100) {
            mainHandler.postAtTime(new IndexedTask(this, gen, 0), syncToken, SystemClock.uptimeMillis() + 3000L);
            return;
        }

        // Positions are in 20 ms steps.
        long posMs = SystemClock.uptimeMillis() / 20L;
        // The window ends 25 steps before now and spans 1000 + backoff steps. For example, with a
        // backoff of 200 it runs from posMs − 1225 to posMs − 25.
        SyncMeasureTask task = new SyncMeasureTask(this, posMs - 1025L - backoff, posMs - 25L, backoff, gen);
        backgroundExecutor.execute(task);
    }

    /**
     * Starts a fresh sync round. A new generation invalidates queued checks from earlier rounds,
     * and both trackers are cleared and enabled. The first step, IndexedTask(gen, 5), is posted 24
     * s later under syncToken; userInitiated only adds a toast.
     */
    public final void startSync(boolean userInitiated) {
        int gen = ++syncGeneration;
        syncAttempts = 0;
        fastSync = false;
        lastMeasuredDelay = Double.NaN;
        primaryTracker.reset();
        secondaryTracker.reset();
        primaryTracker.enabled = true;
        secondaryTracker.enabled = true;

        mainHandler.removeCallbacksAndMessages(syncToken);
        setStatus("المزامنة التلقائية: نسمع صوت الملعب…");
        if (userInitiated) {
            Toast.makeText(this, "مزامنة تلقائية… (حوالي 30 ثانية)", Toast.LENGTH_SHORT).show();
        }
        mainHandler.postAtTime(new IndexedTask(this, gen, 5), syncToken, SystemClock.uptimeMillis() + 24000L);
    }

    /**
     * Disables both trackers and bumps the generation, so scheduleSyncCheck ignores any task still
     * carrying the old value. It then clears queued sync work.
     */
    public final void stopSync() {
        primaryTracker.enabled = false;
        secondaryTracker.enabled = false;
        syncGeneration++;
        mainHandler.removeCallbacksAndMessages(syncToken);
    }

    /**
     * Applies one delay step of sec seconds and returns its length in ms, or 0 when there is no
     * sync player or the step is zero. Positive steps go to audioShifter. Negative steps pause the
     * main player and resume it after |sec| ms; for example, -1.5 pauses for 1500 ms.
     */
    public final long adjustDelay(double sec) {
        if (syncPlayer == null || sec == 0.0) return 0L;

        long ms = (long) (Math.abs(sec) * 1000);
        if (sec > 0.0) {
            // Only the latest seek-token work survives. The forward shift itself goes to
            // audioShifter.
            mainHandler.removeCallbacksAndMessages(seekToken);
            audioShifter.shift(sec);
        } else {
            // A newer negative step replaces any pending resume, so the pause ends |sec| ms after
            // the latest step rather than after the sum of all steps.
            mainHandler.removeCallbacksAndMessages(pauseToken);
            player.pause();
            mainHandler.postAtTime(new ActivityTask(2, this), pauseToken, SystemClock.uptimeMillis() + ms);
        }

        // The running total is rounded to tenths and clamped to [-180, 180]; for example, 179.5 +
        // 1.0 gives 180.5, which is clamped to 180.
        pendingDelay += sec;
        pendingDelay = Math.max(-180.0, Math.min(180.0, MathHelpers.round(pendingDelay * 10.0) / 10.0));
        delaySeconds = pendingDelay;
        if (delayValue != null) updateDelayLabel();
        return ms;
    }

    public final void setStatus(String text) {
        if (statusView != null) statusView.setText(text);
    }

    /**
     * Falls back to startIndex when selection is null, which is the case when initPlayer found no
     * request.
     */
    public static void finishWithAction(Player4KActivity activity, String action) {
        ChannelSelection sel = activity.selection;
        activity.finishWithResult(sel != null ? sel.current : activity.startIndex, action);
    }

    /**
     * Sets up the activity from the pending request. It claims the request, copies its lists,
     * builds the primary player and the view tree, and adds the overlay in pauseAtEnd mode. It
     * then loads the playlist and starts playback at startIndex.
     */
    public final void initPlayer() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The request is handed over through one shared slot. Under the lock, the slot is taken
        // only if its id matches this intent's id, and it is cleared so it cannot be claimed
        // twice.
        String reqId = getIntent().getStringExtra("mvstore.player.request");
        PlayerRequest data = null;
        synchronized (PlayerRequests.INSTANCE) {
            ValuePair slot = PlayerRequests.pending;
            if (slot != null && Objects.equals(slot.first, reqId)) {
                PlayerRequests.pending = null;
                data = (PlayerRequest) slot.second;
            }
        }

        if (data == null) {
            // With no matching request, nothing below runs, so player, selection and the views
            // stay null.
            Errors.fail("PLAYER_REQUEST_EXPIRED");
        } else {
            mediaUris = data.uris;
            channelNames = data.names;
            startIndex = data.index;
            channelPlayable = data.playable;
            dubChannels = data.dubChannels;
            dubUris = data.dubUris;
            pauseAtEnd = data.pauseAtEnd;
            dubTypes = data.dubTypes;
            channelDescriptions = data.descriptions;

            // Keys and labels are zipped pairwise, and extra entries in the longer list are
            // dropped; for example, 3 keys and 2 labels give 2 pairs.
            Iterator ai = data.groupKeys.iterator();
            Iterator bi = data.groupLabels.iterator();
            List pairs = new ArrayList<>(Math.min(data.groupKeys.size(), data.groupLabels.size()));
            while (ai.hasNext() && bi.hasNext()) {
                pairs.add(new ValuePair(ai.next(), bi.next()));
            }
            groupPairs = pairs;

            channelTitle = data.title;
            channelSubtitle = data.subtitle;

            // buildPlayer(false) also sets this.extractorsFactory, which the flag call right after
            // it needs.
            selection = new ChannelSelection(mediaUris.size(), startIndex, pauseAtEnd);
            player = buildPlayer(false);

            // Flags for the first channel are applied before any media item is set, the same order
            // that selectChannel keeps.
            extractorsFactory.setTsExtractorFlags(computeExtractorFlags(startIndex));
            player.setPauseAtEndOfMediaItems(pauseAtEnd);

            PlayerView pv = new PlayerView(this);
            pv.setPlayer(player);
            // In overlay mode the built-in controller is off, so channel changes go through the
            // overlay and remote keys.
            pv.setUseController(!pauseAtEnd);
            pv.setKeepContentOnPlayerReset(true);
            pv.setShutterBackgroundColor(0);
            pv.setControllerShowTimeoutMs(4000);
            pv.setControllerAutoShow(false);
            pv.setKeepScreenOn(true);
            pv.setResizeMode(0);
            // Next and previous buttons are shown only when the playlist has more than one entry.
            pv.setShowNextButton(mediaUris.size() > 1);
            pv.setShowPreviousButton(mediaUris.size() > 1);
            pv.setShowFastForwardButton(false);
            pv.setShowRewindButton(false);
            pv.setShutterBackgroundColor(-16777216);
            pv.setBackgroundColor(-16777216);
            PlayerView.ControllerVisibilityListener cvl = new SharedListener(19, this);
            pv.setControllerVisibilityListener(cvl);
            playerView = pv;

            TextView tv = new TextView(this);
            tv.setTextColor(-1);
            tv.setTextSize(2, 18.0f);
            tv.setBackgroundColor(-1442840576);
            tv.setPadding(dp(14), dp(7), dp(14), dp(7));
            tv.setVisibility(View.GONE);
            titleView = tv;

            // Top bar with four buttons, hidden at start; overlay mode hides it again below.
            LinearLayout tb = new LinearLayout(this);
            tb.setOrientation(LinearLayout.HORIZONTAL);
            tb.setGravity(16);
            tb.setPadding(dp(16), dp(10), dp(16), dp(10));
            tb.setBackgroundColor(-1728053248);
            tb.setVisibility(View.GONE);
            tb.addView(createButton("القنوات", new ActivityAction(1, this)));
            tb.addView(createButton("الأقسام", new ActivityAction(2, this)));
            tb.addView(createButton("المشغل", new ActivityAction(3, this)));
            tb.addView(createButton("رجوع", new ActivityAction(4, this)));
            topBar = tb;

            LinearLayout lb = new LinearLayout(this);
            lb.setOrientation(LinearLayout.VERTICAL);
            listBox = lb;

            // Channel list panel: a title above a scroll view that takes the remaining height
            // (height 0, weight 1). showListPanel refills listBox.
            LinearLayout lp = new LinearLayout(this);
            lp.setOrientation(LinearLayout.VERTICAL);
            lp.setBackgroundColor(-435154928);
            lp.setPadding(dp(12), dp(12), dp(12), dp(12));

            TextView lpTitle = new TextView(this);
            lpTitle.setText("القنوات");
            lpTitle.setTextColor(-1);
            lpTitle.setTextSize(2, 18.0f);
            lpTitle.setTypeface(Typeface.DEFAULT_BOLD);
            lpTitle.setPadding(dp(4), 0, dp(4), dp(8));
            lp.addView(lpTitle);

            ScrollView lpScroll = new ScrollView(this);
            lpScroll.addView(lb);
            lp.addView(lpScroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            lp.setVisibility(View.GONE);
            listPanel = lp;

            LinearLayout dl = new LinearLayout(this);
            dl.setOrientation(LinearLayout.VERTICAL);
            dubList = dl;

            TextView dv = new TextView(this);
            dv.setTextColor(-1);
            dv.setTextSize(2, 20.0f);
            dv.setTypeface(Typeface.DEFAULT_BOLD);
            dv.setGravity(17);
            delayValue = dv;

            LinearLayout de = new LinearLayout(this);
            de.setOrientation(LinearLayout.HORIZONTAL);
            de.setGravity(17);

            // Delay step buttons, each passing its value in seconds to DelayStepAction. The labels
            // use the same minus-sign character as formatDelay.
            ValuePair[] entries = {
                new ValuePair("−5", -5.0),
                new ValuePair("−1", -1.0),
                new ValuePair("−½", -0.5),
                new ValuePair("+½", 0.5),
                new ValuePair("+1", 1.0),
                new ValuePair("+5", 5.0)
            };
            for (ValuePair entry : entries) {
                String lbl = (String) entry.first;
                double val = ((Number) entry.second).doubleValue();
                Button b = createButton(lbl, new DelayStepAction(this, val));
                // Width 0 with weight 1 spreads the six buttons evenly across the row.
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(44), 1.0f);
                bp.setMargins(dp(2), 0, dp(2), 0);
                b.setLayoutParams(bp);
                b.setPadding(0, 0, 0, 0);
                b.setTextSize(2, 15.0f);
                de.addView(b);
            }

            LinearLayout dc = new LinearLayout(this);
            dc.setOrientation(LinearLayout.HORIZONTAL);
            dc.setGravity(17);
            dc.addView(createButton("مزامنة تلقائية", new ActivityAction(5, this)));
            dc.addView(createButton("الصوت الأصلي", new ActivityAction(6, this)));
            dc.addView(createButton("إغلاق", new ActivityAction(8, this)));

            // Tab row, filled by showDubPanel.
            LinearLayout dt = new LinearLayout(this);
            dt.setOrientation(LinearLayout.HORIZONTAL);
            dt.setGravity(17);
            dubTabs = dt;

            LinearLayout ld = new LinearLayout(this);
            ld.setOrientation(LinearLayout.VERTICAL);
            ld.addView(dubList);

            LinearLayout dl2 = new LinearLayout(this);
            dl2.setOrientation(LinearLayout.VERTICAL);
            dl2.setBackgroundColor(-435154928);
            dl2.setPadding(dp(12), dp(12), dp(12), dp(12));

            TextView dlTitle = new TextView(this);
            dlTitle.setText("الصوتيات — + تأخير التعليق   − تأخير الصورة");
            dlTitle.setTextColor(-1);
            dlTitle.setTextSize(2, 15.0f);
            dlTitle.setTypeface(Typeface.DEFAULT_BOLD);
            dlTitle.setPadding(dp(4), 0, dp(4), dp(8));
            dl2.addView(dlTitle);
            dl2.addView(delayValue, new LinearLayout.LayoutParams(-1, dp(40)));

            TextView sv = new TextView(this);
            statusView = sv;
            sv.setTextColor(-16121);
            sv.setTextSize(2, 13.0f);
            sv.setGravity(17);
            sv.setPadding(0, 0, 0, dp(6));
            dl2.addView(sv);
            dl2.addView(de);

            LinearLayout.LayoutParams lpDc = new LinearLayout.LayoutParams(-1, -2);
            lpDc.setMargins(0, dp(6), 0, dp(8));
            dl2.addView(dc, lpDc);

            LinearLayout.LayoutParams lpDt = new LinearLayout.LayoutParams(-1, -2);
            lpDt.setMargins(0, 0, 0, dp(6));
            dl2.addView(dt, lpDt);

            ScrollView ds = new ScrollView(this);
            ds.addView(ld);
            dl2.addView(ds, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            dl2.setVisibility(View.GONE);
            dubPanel = dl2;

            // Children stack in the order they are added: the player at the bottom, then the top
            // bar, the title, the channel list on the end side and the dub panel on the start
            // side. The overlay, when present, goes on top.
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(-16777216);
            root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
            root.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

            FrameLayout.LayoutParams lpTitleView = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
            lpTitleView.setMargins(dp(24), 0, dp(24), dp(24));
            root.addView(titleView, lpTitleView);
            root.addView(listPanel, new FrameLayout.LayoutParams(dp(330), -1, Gravity.END));
            root.addView(dubPanel, new FrameLayout.LayoutParams(dp(360), -1, Gravity.START));

            // Overlay mode: when the request had no groups, the groups fall back to a single pair
            // made of the channel title and subtitle.
            if (pauseAtEnd) {
                topBar.setVisibility(View.GONE);
                List groups = groupPairs;
                if (groups.isEmpty()) {
                    String ch = channelTitle;
                    String sub = channelSubtitle;
                    groups = Collections.singletonList(new ValuePair(ch, sub));
                }

                String chName = channelTitle;
                ChannelOverlay ctrl = new ChannelOverlay(this, groups, chName,
                    new OverlayCallback(5),
                    new ActivityConsumer(0, this),
                    new ActivityCallback(0, this),
                    new OverlayCallback(6),
                    new EmptyCallback());

                // One entry per channel name with its description, or an empty description when
                // the descriptions run short.
                ArrayList channelEntries = new ArrayList(channelNames.size());
                Iterator caIter = channelNames.iterator();
                int j = 0;
                while (caIter.hasNext()) {
                    String channelName = (String) caIter.next();
                    int idx = j++;
                    String desc = (String) (idx >= 0 && idx < channelDescriptions.size() ? channelDescriptions.get(idx) : "");
                    channelEntries.add(new ChannelEntry(channelName, desc, false));
                }

                // The visible list is replaced only when the browsed group is the playing group;
                // playingChannels is set either way.
                if (Objects.equals(ctrl.browsedGroup, ctrl.playingGroup)) {
                    ctrl.visibleChannels = channelEntries;
                    ((BaseAdapter) ctrl.channelList.getAdapter()).notifyDataSetChanged();
                }
                ctrl.playingChannels = channelEntries;

                ClockTicker ticker = new ClockTicker(0, ctrl);
                ctrl.clock = ticker;
                ticker.start();

                channelOverlay = ctrl;
                root.addView(ctrl.root, new FrameLayout.LayoutParams(-1, -1));
                // The post runs once root is attached, which happens after setContentView below.
                if (data.openMenu) {
                    root.post(new OverlayTask(ctrl, 0));
                }
            }

            setContentView(root);

            PlayerEventListener errListener = new PlayerEventListener(this);
            player.addListener(errListener);

            PlayerAnalyticsListener analyticsListener = new PlayerAnalyticsListener(this);
            player.addAnalyticsListener(analyticsListener);

            // Each URI becomes a MediaItem titled with the channel name at the same index, or an
            // empty title when the names run short. showChannelInfo reads these titles back.
            List mediaItemsList = new ArrayList<>(mediaUris.size());
            Iterator muIter = mediaUris.iterator();
            int k = 0;
            while (muIter.hasNext()) {
                String uri = (String) muIter.next();
                int idx = k++;

                MediaItem.Builder mb = new MediaItem.Builder().setUri(uri);
                MediaMetadata.Builder mmb = new MediaMetadata.Builder();
                String mName = (String) itemOrNull(idx, channelNames);
                if (mName == null) mName = "";
                CharSequence tTitle = mName;
                mb.setMediaMetadata(mmb.setTitle(tTitle).build());
                mediaItemsList.add(mb.build());
            }
            mediaItems = mediaItemsList;

            // Overlay mode monitors the starting stream and posts retryRunnable 2 s later.
            if (pauseAtEnd) {
                StreamMonitor task = getStreamMonitor();
                task.start((String) mediaUris.get(startIndex));
                mainHandler.postDelayed(retryRunnable, 2000L);
            }

            // With startIndex and the unset time, playback starts at that item's default position,
            // and playWhenReady starts it once the player is prepared.
            player.setMediaItems(mediaItems, startIndex, -9223372036854775807L);
            player.prepare();
            player.setPlayWhenReady(true);

            // The same 12-second timeout as a channel switch, armed here for the first channel.
            mainHandler.removeCallbacksAndMessages(timeoutToken);
            mainHandler.postAtTime(new IndexedTask(this, startIndex, 4), timeoutToken, SystemClock.uptimeMillis() + 12000L);

            showChannelInfo();
        }
    }

    /**
     * Reads startIndex from the intent before initPlayer, so an error result still reports an
     * index. Any Exception or LinkageError during setup finishes with the action "error" and a
     * code built from the error's class name, such as "PLAYER_INIT_IllegalStateException".
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startIndex = getIntent().getIntExtra("index", 0);

        try {
            initPlayer();
        } catch (Exception e) {
            errorCode = "PLAYER_INIT_" + e.getClass().getSimpleName();
            finishWithResult(startIndex, "error");
        } catch (LinkageError le) {
            errorCode = "PLAYER_LINKAGE_" + le.getClass().getSimpleName();
            finishWithResult(startIndex, "error");
        }
    }

    /** Remote keys: with the overlay they open its panel or zap; otherwise they zap, show the controller or open the channel list. */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        int action = event.getAction();
        // Overlay mode applies unless the dub panel is showing. Only key-down events are handled,
        // and every key passes through while the overlay panel is open.
        if (channelOverlay != null && dubPanel.getVisibility() != View.VISIBLE) {
            if (action != KeyEvent.ACTION_DOWN || channelOverlay.isPanelOpen()) return super.dispatchKeyEvent(event);
            int count = mediaUris.size();
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                channelOverlay.openPanel(false);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO) {
                channelOverlay.openPanel(true);
                return true;
            }
            // Up moves to the next index and down to the previous one, wrapping around. With 10
            // channels, up from 9 gives 0 and down from 0 gives (0 − 1 + 10) % 10 = 9. With a
            // single channel these keys do nothing.
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
                if (count > 1) selectChannel((selection.current + 1) % count);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (count > 1) selectChannel((selection.current - 1 + count) % count);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Without the overlay, keys pass through while a side panel or the controller is visible,
        // so that view handles its own navigation.
        boolean panelsShown = (listPanel.getVisibility() == View.VISIBLE) || (dubPanel.getVisibility() == View.VISIBLE);
        if (action != KeyEvent.ACTION_DOWN || panelsShown) return super.dispatchKeyEvent(event);
        if (playerView.isControllerFullyVisible()) return super.dispatchKeyEvent(event);
        int count = mediaUris.size();
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            playerView.showController();
            return true;
        }
        // Same wrapping as above but without the count check; with one channel, this reselects
        // index 0.
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
            selectChannel((selection.current + 1) % count);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            selectChannel((selection.current - 1 + count) % count);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            showListPanel();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes the topmost layer first: the overlay panel, then the channel list, the dub panel
     * and the controller. Only when none of these is open does it finish with "back".
     */
    @Override
    public final void onBackPressed() {
        if (channelOverlay != null && channelOverlay.isPanelOpen()) {
            channelOverlay.closePanel();
            return;
        }
        if (listPanel.getVisibility() == View.VISIBLE) {
            listPanel.setVisibility(View.GONE);
            return;
        }
        if (dubPanel.getVisibility() == View.VISIBLE) {
            dubPanel.setVisibility(View.GONE);
            return;
        }
        if (playerView.isControllerFullyVisible()) {
            playerView.hideController();
            return;
        }
        finishWithAction(this, "back");
    }

    /**
     * Leaving the activity without finishing ends it with a "back" result, so onDestroy then runs
     * and releases the players.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (!isFinishing()) finishWithAction(this, "back");
    }

    /**
     * Tears down in order: the sync resources, both stream monitors and audioShifter's queued work
     * (each voided by bumping its generation), and all handler callbacks. It then stops sync,
     * interrupts the executor, releases the request id and finally releases both players.
     */
    @Override
    public final void onDestroy() {
        if (player != null) {
            ((SyncResources) syncResources.get()).release();
        }
        StreamMonitor oldMonitor = oldStreamMonitor;
        if (oldMonitor != null) {
            oldMonitor.generation++;
            oldMonitor.listener = null;
            oldMonitor.running = false;
        }
        StreamMonitor monitor = this.streamMonitor;
        if (monitor != null) {
            monitor.generation++;
            monitor.listener = null;
            monitor.running = false;
        }
        audioShifter.generation++;
        audioShifter.pendingMs = 0L;

        // A null token removes every callback and message, including the timeout, retry and hide
        // tasks.
        mainHandler.removeCallbacksAndMessages(null);
        if (channelOverlay != null) {
            channelOverlay.handler.removeCallbacksAndMessages(null);
        }

        stopSync();
        backgroundExecutor.shutdownNow();
        if (syncPlayer != null) {
            syncPlayer.release();
        }
        PlayerRequests.INSTANCE.release(getIntent().getStringExtra("mvstore.player.request"));

        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

}
