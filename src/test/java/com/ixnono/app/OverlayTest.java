/*
 * Robolectric tests of the overlay mode that pauseAtEnd turns on. They cover the channel info bar,
 * its channel and group panel, remote keys, the categories hand-back, and how StreamMonitor reacts
 * when the harness's server goes down and comes back.
 */
package com.ixnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChannelOverlay;

/** The overlay mode (pauseAtEnd) and its stream watch. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest extends PlayerHarness {

    /**
     * Two channels in two groups, with only the first having a description, which is why the
     * second hides descriptionView.
     */
    private static final String[] TWO_GROUPS = {"pauseAtEnd=true", "uris=/streams/sports.ts,/streams/news.ts",
        "names=Sports 4K,News", "descriptions=Live football", "groupKeys=sport,cinema", "groupLabels=Sport,Cinema",
        "title=sport", "subtitle=Sport"};

    @Test
    public void overlayShowsTheChannelAndItsPanelPlaysOrHandsBack() throws Exception {
        Player4KActivity a = open(request(TWO_GROUPS));
        ChannelOverlay o = a.channelOverlay;
        assertEquals("001 | Sports 4K", text(o.channelLabel));
        assertEquals("Sport", text(o.groupLabel));
        assertFalse(text(o.clockLabel).isEmpty());
        assertEquals("Live football", text(o.descriptionView));
        // The info bar hides by itself within about 4 s.
        pump(4100);
        assertEquals(View.GONE, o.infoBar.getVisibility());

        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(o.isPanelOpen());
        // Picking the second channel closes the panel and shows the info bar again for the new
        // channel.
        o.channelList.performItemClick(null, 1, 1);
        assertFalse(o.isPanelOpen());
        assertEquals("002 | News", text(o.channelLabel));
        assertEquals(View.VISIBLE, o.infoBar.getVisibility());
        assertEquals(View.GONE, o.descriptionView.getVisibility());

        // UP moves on to the next channel, which from the last one wraps to the first.
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("001 | Sports 4K", text(o.channelLabel));
        // MENU opens the panel and BACK only closes it, leaving no result yet.
        press(a, KeyEvent.KEYCODE_MENU);
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(o.isPanelOpen());
        assertNull(result(a));
        press(a, KeyEvent.KEYCODE_MENU);
        // Choosing the second group hands back a categories result carrying that group's key,
        // cinema.
        o.groupList.performItemClick(null, 1, 1);
        assertEquals("categories 0 null cinema", result(a));
    }

    @Test
    public void openMenuOpensThePanelAndOneChannelDoesNotZap() throws Exception {
        Player4KActivity a = open(request("pauseAtEnd=true", "openMenu=true", "uris=/streams/sports.ts", "names=Sports 4K"));
        pump(100);
        assertTrue(a.channelOverlay.isPanelOpen());
        press(a, KeyEvent.KEYCODE_BACK);
        // With a single channel there is nothing to zap to, so selection.version stays 0.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, a.selection.version);
    }

    @Test
    public void aStreamThatStopsAnsweringIsRetriedWhenItAnswersAgain() throws Exception {
        Player4KActivity a = open(request(TWO_GROUPS));
        until(a.player::isPlaying);
        // While down is set the server answers 503, so every poll reports false and the activity
        // is expected to raise pendingFlag.
        down = true;
        pump(5000);
        until(() -> a.pendingFlag);
        assertTrue(a.pendingFlag);
        // Once the server answers again, the activity is expected to clear pendingFlag and play
        // again.
        down = false;
        pump(5000);
        until(() -> !a.pendingFlag && a.player.isPlaying());
        assertFalse("the player retried", a.pendingFlag);
        assertTrue(a.player.isPlaying());

        // After destroy the monitor must stop, so no further request reaches the server in 10 s of
        // clock.
        controller.destroy();
        assertFalse(a.streamMonitor.running);
        int polls = hits.get();
        pump(10000);
        assertEquals(polls, hits.get());
    }
}
