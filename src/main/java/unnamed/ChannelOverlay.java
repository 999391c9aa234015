/*
 * Builds the pause-at-end channel overlay in code and holds its browsing state. The constructor
 * wires the group list, the channel list and the dub button to the caller's callbacks. openPanel
 * and closePanel toggle the panel, and the info bar's hide waits on handler under HIDE_TOKEN, so a
 * reopen cancels it. Both lists use one adapter class that reads its rows on every call, so
 * reassigning visibleChannels and notifying the adapter refreshes them.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnono.app.Player4KActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * The pauseAtEnd overlay: an info bar at the bottom and a panel with the groups (key, label pairs)
 * beside the channels of the browsed group. Only the playing group's channels are known here: a
 * channel of it goes to onChannel with its position, another group goes to onGroup as (key, label).
 */
public final class ChannelOverlay {

    /**
     * Token of the delayed info-bar hide; one removeCallbacksAndMessages with it drops every
     * pending hide at once.
     */
    public static final Object HIDE_TOKEN = new Object();

    /**
     * Bound to the main looper, so queued hides and clock ticks run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final FrameLayout root;
    public final LinearLayout infoBar;
    public final TextView channelLabel;
    public final TextView groupLabel;
    public final TextView clockLabel;
    public final TextView descriptionView;
    public final ListView channelList;
    public final ListView groupList;
    private final LinearLayout panel;
    private final List groups;
    private final BiFunction<Object, Object, Object> channelRowLabel;
    private final BiFunction<Object, Object, Object> groupRowLabel;
    private final Action onClose;
    /**
     * Rows of the channel list; set to playingChannels when the playing group is picked.
     */
    public List visibleChannels = new ArrayList();
    public List playingChannels = new ArrayList();
    public Object currentGroup;
    public Object browsedGroup;
    public Object playingGroup;
    public int playingIndex;
    public ClockTicker clock;

    public ChannelOverlay(final Player4KActivity activity, List groups, String group,
                          BiFunction<Object, Object, Object> channelRowLabel, final Consumer<Object> onChannel,
                          final BiConsumer<Object, Object> onGroup, BiFunction<Object, Object, Object> groupRowLabel,
                          Action onClose) {
        this.groups = groups;
        this.channelRowLabel = channelRowLabel;
        this.groupRowLabel = groupRowLabel;
        this.onClose = onClose;
        currentGroup = group;
        browsedGroup = group;
        playingGroup = group;

        channelLabel = label(activity, 20.0f);
        groupLabel = label(activity, 15.0f);
        clockLabel = label(activity, 15.0f);
        descriptionView = label(activity, 13.0f);
        LinearLayout line = new LinearLayout(activity);
        // Zero width with weight 1 lets the channel name take whatever space the group and clock
        // labels leave.
        line.addView(channelLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));
        line.addView(groupLabel);
        line.addView(clockLabel);
        infoBar = new LinearLayout(activity);
        infoBar.setOrientation(LinearLayout.VERTICAL);
        infoBar.setBackgroundColor(-1442840576);
        infoBar.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        infoBar.addView(line);
        infoBar.addView(descriptionView);

        channelList = new ListView(activity);
        channelList.setAdapter(new Rows(false));
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            if (!Objects.equals(browsedGroup, playingGroup)) return;
            // The panel closes before onChannel runs, so the hide timer and onClose go first;
            // position reaches the consumer boxed as an Integer.
            closePanel();
            onChannel.accept(position);
        });

        groupList = new ListView(activity);
        groupList.setAdapter(new Rows(true));
        groupList.setOnItemClickListener((parent, view, position, id) -> {
            ValuePair picked = (ValuePair) groups.get(position);
            // A group other than the playing one goes to onGroup as (key, label) and leaves the
            // overlay's own state untouched.
            if (!Objects.equals(picked.first, playingGroup)) {
                onGroup.accept(picked.first, picked.second);
                return;
            }
            browsedGroup = picked.first;
            visibleChannels = playingChannels;
            ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
            channelList.requestFocus();
        });
        LinearLayout side = new LinearLayout(activity);
        side.setOrientation(LinearLayout.VERTICAL);
        side.addView(groupList, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // The dub button closes the panel first, which queues the info-bar hide and calls onClose,
        // then shows the dub panel; it returns null as an Action.
        side.addView(activity.createButton("الصوتيات", () -> {
            closePanel();
            activity.showDubPanel();
            return null;
        }));
        panel = new LinearLayout(activity);
        panel.setBackgroundColor(-435154928);
        panel.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        panel.addView(side, new LinearLayout.LayoutParams(activity.dp(220), -1));
        panel.addView(channelList, new LinearLayout.LayoutParams(activity.dp(330), -1));
        // The panel starts hidden; within this class only openPanel shows it.
        panel.setVisibility(View.GONE);

        root = new FrameLayout(activity);
        // The panel sits at the start edge at full height and the info bar spans the width at the
        // bottom; the info bar is added last, so it draws over the panel.
        root.addView(panel, new FrameLayout.LayoutParams(-2, -1, 8388611));
        root.addView(infoBar, new FrameLayout.LayoutParams(-1, -2, 80));
    }

    /**
     * Makes the text views used for the info bar and for every list row; size is in sp, padding in
     * raw pixels.
     */
    private static TextView label(Context context, float size) {
        TextView tv = new TextView(context);
        tv.setTextColor(-1);
        tv.setTextSize(2, size);
        tv.setPadding(12, 6, 12, 6);
        return tv;
    }

    public boolean isPanelOpen() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /** Opens the panel, keeping the info bar, with focus on the groups or on the playing channel. */
    public void openPanel(boolean onGroups) {
        // Dropping the queued hide keeps the info bar up for as long as the panel stays open.
        handler.removeCallbacksAndMessages(HIDE_TOKEN);
        infoBar.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        if (onGroups) {
            groupList.requestFocus();
        } else {
            channelList.setSelection(playingIndex);
            channelList.requestFocus();
        }
    }

    /** Closes the panel; the info bar hides 4 s later. */
    public void closePanel() {
        panel.setVisibility(View.GONE);
        // Each close queues another hide, and one removal of HIDE_TOKEN cancels them all; e.g.
        // reopening 2 s after a close cancels the hide due at 4 s.
        handler.postAtTime(new OverlayTask(this, 1), HIDE_TOKEN, SystemClock.uptimeMillis() + 4000L);
        onClose.invoke();
    }

    /**
     * text must not be null; an empty string hides the view so it takes no space.
     */
    public void showDescription(String text, TextView view) {
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private final class Rows extends BaseAdapter {
        private final boolean groupRows;

        Rows(boolean groupRows) {
            this.groupRows = groupRows;
        }

        /**
         * Read on every call, so a reassigned visibleChannels shows up after notifyDataSetChanged.
         */
        private List items() {
            return groupRows ? groups : visibleChannels;
        }

        @Override
        public int getCount() {
            return items().size();
        }

        @Override
        public Object getItem(int position) {
            return items().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row can be cast to TextView because getView only ever returns labels.
            TextView row = convertView != null ? (TextView) convertView : label(parent.getContext(), 15.0f);
            Object item = getItem(position);
            // The caller's BiFunction gets (position, item) and must return a String.
            row.setText((String) (groupRows ? groupRowLabel : channelRowLabel).apply(position, item));
            // The playing group and the playing channel stand out.
            boolean playing = groupRows ? Objects.equals(((ValuePair) item).first, playingGroup)
                : Objects.equals(browsedGroup, playingGroup) && position == playingIndex;
            row.setTextColor(playing ? -16121 : -1);
            return row;
        }
    }
}
