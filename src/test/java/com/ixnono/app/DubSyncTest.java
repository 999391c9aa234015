/*
 * Robolectric tests of the dub panel, the manual delay steps and auto sync, run against
 * PlayerHarness's local server and hand-run looper. openWithDubs opens a request with two bein
 * dubs and one alwan dub, waits for playback and shows the panel. The auto-sync test drives both
 * captures directly through their sinks with one fixed random loudness track, offset by a chosen
 * number of 20 ms steps, so the expected delay is known in advance.
 */
package com.ixnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.media3.exoplayer.audio.AudioSink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CapturingRenderersFactory;

/** The dub panel, the delay steps and the auto sync. */
@RunWith(RobolectricTestRunner.class)
public class DubSyncTest extends PlayerHarness {

    private Player4KActivity openWithDubs() throws Exception {
        // The third dub names a file the server does not hold, yet it still appears in the bein
        // tab.
        Player4KActivity a = open(request("uris=/streams/sports.ts", "names=Sports 4K",
            "dubChannels=Commentary 1,Radio,Commentary 2", "dubTypes=bein,alwan,bein",
            "dubUris=/streams/dub.ts,/streams/dub.ts,/streams/missing.ts"));
        until(a.player::isPlaying);
        a.showDubPanel();
        return a;
    }

    @Test
    public void dubPanelListsDubsByTypeAndPlaysThePickedOne() throws Exception {
        Player4KActivity a = openWithDubs();
        // bein dubs form the first tab, so the list first shows its two entries, Commentary 1 and
        // Commentary 2.
        assertEquals("● beIN SPORTS", text((TextView) a.dubTabs.getChildAt(0)));
        assertEquals(2, a.dubList.getChildCount());
        click(a.dubTabs, "ALWAN");
        assertEquals(1, a.dubList.getChildCount());
        click(a.dubList, "Radio");
        assertEquals(1, a.selectedDubIndex);
        until(a.syncPlayer::isPlaying);
        // Track type 2 is Media3's video type: the dub player is meant to give sound only, while
        // the main player is muted.
        assertTrue(a.syncPlayer.getTrackSelectionParameters().disabledTrackTypes.contains(2));
        assertEquals(0f, a.player.getVolume(), 0f);
        click(a.dubPanel, "الصوت الأصلي");
        assertNull(a.syncPlayer);
        assertEquals(-1, a.selectedDubIndex);
        assertEquals(1f, a.player.getVolume(), 0f);
        click(a.dubPanel, "إغلاق");
        assertFalse(a.dubPanel.isShown());

        // A request without dubs shows one placeholder row and no tabs.
        Player4KActivity none = open(request("uris=/streams/sports.ts", "names=Sports 4K"));
        none.showDubPanel();
        assertEquals("لا توجد قنوات صوتيات", text((TextView) none.dubList.getChildAt(0)));
        assertEquals(0, none.dubTabs.getChildCount());
    }

    @Test
    public void delayStepsHoldBackTheCommentaryOrThePictureAndClamp() throws Exception {
        Player4KActivity a = openWithDubs();
        click(a.dubList, "Commentary 1");
        until(a.syncPlayer::isPlaying);
        // A positive delay holds the commentary back: syncPlayer pauses for about a second, so
        // 1050 ms of pumping resumes it.
        click(a.dubPanel, "+1");
        assertEquals("التأخير: +1 ث", text(a.delayValue));
        assertFalse(a.syncPlayer.isPlaying());
        pump(1050);
        assertTrue(a.syncPlayer.isPlaying());
        // 1 − 0.5 − 1 gives −0.5, and a negative delay pauses the picture instead.
        click(a.dubPanel, "−½");
        click(a.dubPanel, "−1");
        assertEquals("التأخير: −0.5 ث", text(a.delayValue));
        assertFalse(a.player.isPlaying());
        pump(1050);
        assertTrue(a.player.isPlaying());
        // Forty +5 steps from −0.5 would reach 199.5, but the delay stops at +180; eighty −5 steps
        // likewise stop at −180.
        for (int i = 0; i < 40; i++) click(a.dubPanel, "+5");
        assertEquals("التأخير: +180 ث", text(a.delayValue));
        for (int i = 0; i < 80; i++) click(a.dubPanel, "−5");
        assertEquals(-180.0, a.delaySeconds, 0.0);
    }

    @Test
    public void autoSyncFindsAndAppliesALeadAndATrail() throws Exception {
        Player4KActivity a = openWithDubs();
        click(a.dubList, "Commentary 1");
        until(a.syncPlayer::isPlaying);
        // Sinks built through CapturingRenderersFactory feed primaryTracker and secondaryTracker,
        // so feed can supply loudness without real streams.
        AudioSink picture = new CapturingRenderersFactory(a, a.primaryTracker).buildAudioSink(a, false, false);
        AudioSink dub = new CapturingRenderersFactory(a, a.secondaryTracker).buildAudioSink(a, false, false);
        float[] sound = new float[4000];
        Random random = new Random(7);
        // Seed 7 makes the track repeatable. Its levels of 200..5199 are never flat, so the
        // correlation always has variance to work with.
        for (int i = 0; i < sound.length; i++) sound[i] = 200 + random.nextInt(5000);

        // The dub plays the stadium's sound 3 s (150 steps) early.
        click(a.dubPanel, "مزامنة تلقائية");
        // A lead of 150 steps at 20 ms is 3 s, and since the delay starts at 0, the applied delay
        // becomes +3.
        feed(a, picture, dub, sound, 150);
        assertEquals("تمت المزامنة: +3 ث", text(a.statusView));
        assertEquals(3.0, a.delaySeconds, 0.0);

        // Then 2 s late: the picture waits.
        click(a.dubPanel, "مزامنة تلقائية");
        // A lead of −100 steps is −2 s, measured while +3 is already set; the expected +1 is 3
        // plus −2.
        feed(a, picture, dub, sound, -100);
        assertEquals("تمت المزامنة: +1 ث", text(a.statusView));
        assertEquals(1.0, a.delaySeconds, 0.0);
    }

    /** Plays sound through both sinks, step by step of the clock, the dub lead steps ahead, until synced. */
    private static void feed(Player4KActivity a, AudioSink picture, AudioSink dub, float[] sound, int lead) {
        // Steps are 20 ms of looper clock. The +200 offset keeps step + lead at 100 or more for a
        // lead of −100, and 3000 rounds keep step + 150 below 4000.
        long start = SystemClock.uptimeMillis() / 20;
        for (int i = 0; i < 3000 && !text(a.statusView).startsWith("تمت"); i++) {
            int step = (int) (SystemClock.uptimeMillis() / 20 - start) + 200;
            picture.handleBuffer(pcm(sound[step]), 0L, 1);
            dub.handleBuffer(pcm(sound[step + lead]), 0L, 1);
            // Advancing the looper by one step lets posted sync work run at its scheduled times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Every 50 steps the real thread sleeps, giving the off-main measurement time to
            // finish and post back.
            if (i % 50 == 0) sleep(20);
        }
    }

    private static ByteBuffer pcm(float level) {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        // One stereo frame of 16-bit little-endian samples, the left at level and the right at its
        // negation. The level of 5199 at most fits in a short, and flip makes the buffer ready to
        // be read.
        buffer.putShort((short) level).putShort((short) -level).flip();
        return buffer;
    }
}
