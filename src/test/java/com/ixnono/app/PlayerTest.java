/*
 * Each test opens Player4KActivity through PlayerHarness and checks it by its views and by the
 * result intent, read as action, index, error and catId. openThree builds three channels starting
 * at index 1, using two files the server holds, with the playable list supplied by the caller.
 */
package com.ixnono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.PlayerRequests;

/** The plain mode: opening, refusing, zapping, the channel list, hand-back, the top bar, back, failure and timeout. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends PlayerHarness {

    private Player4KActivity openThree(String playable) throws Exception {
        return open(request("uris=/streams/sports.ts,/streams/news.ts,/streams/sports.ts",
            "names=Sports 4K,News,Movies", "playable=" + playable, "index=1"));
    }

    @Test
    public void opensPlaysAndShowsTheStartChannel() throws Exception {
        Player4KActivity a = openThree("");
        // Opening claims the request, leaving PlayerRequests.pending empty.
        assertNull(PlayerRequests.pending);
        until(a.player::isPlaying);
        assertTrue(a.player.isPlaying());
        assertEquals("News", text(a.titleView));
        // The title hides by itself within about 3.6 s.
        pump(3600);
        assertEquals(View.GONE, a.titleView.getVisibility());
        assertNull(result(a));
    }

    @Test
    public void refusesARequestAlreadyClaimed() throws Exception {
        Player4KActivity a = openThree("");
        // A second activity built from the same intent finds the request already claimed and
        // refuses it with an init error at index 1.
        Player4KActivity again = Robolectric.buildActivity(Player4KActivity.class, a.getIntent()).setup().get();
        assertEquals("error 1 PLAYER_INIT_IllegalStateException null", result(again));
    }

    @Test
    public void zapsBothWaysAndWraps() throws Exception {
        Player4KActivity a = open(request("uris=/streams/sports.ts,/streams/news.ts", "names=Sports 4K,News", "index=1"));
        // UP moves to the next channel, so from index 1 of two it wraps to 0; CHANNEL_DOWN then
        // steps back from 0 and wraps to 1.
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Sports 4K", text(a.titleView));
        press(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("News", text(a.titleView));
        assertEquals(1, a.selection.current);
    }

    @Test
    public void listsChannelsAndPlaysThePickedOne() throws Exception {
        Player4KActivity a = openThree("");
        // LEFT opens the list with the playing channel's button focused, labelled with a
        // three-digit 1-based number.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        Button playing = (Button) a.listBox.getChildAt(1);
        assertEquals("002  News", playing.getText().toString());
        assertTrue(playing.isFocused());
        a.listBox.getChildAt(2).performClick();
        assertEquals(View.GONE, a.listPanel.getVisibility());
        assertEquals("Movies", text(a.titleView));
    }

    @Test
    public void handsBackAChannelThatItMustNotPlay() throws Exception {
        // playable covers only two of the three channels; channel 2 lies past its end and
        // therefore plays here.
        Player4KActivity a = openThree("true,true");
        a.selectChannel(2);
        assertNull("past the end of playable it plays here", result(a));
        Player4KActivity b = openThree("true,true,false");
        // With false at index 2, moving UP from 1 hands channel 2 back as a play result instead of
        // playing it.
        press(b, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("play 2 null null", result(b));
    }

    @Test
    public void topBarFollowsTheControllerAndItsButtonsWork() throws Exception {
        Player4KActivity a = openThree("");
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, a.topBar.getVisibility());
        click(a.topBar, "القنوات");
        assertEquals(View.VISIBLE, a.listPanel.getVisibility());
        // Opening a panel from the top bar hides the bar, so the controller is shown again before
        // each click.
        assertEquals(View.GONE, a.topBar.getVisibility());
        a.playerView.showController();
        click(a.topBar, "المشغل");
        assertEquals(View.VISIBLE, a.dubPanel.getVisibility());
        a.playerView.showController();
        click(a.topBar, "الأقسام");
        assertEquals("categories 1 null null", result(a));
    }

    @Test
    public void backClosesPanelsThenLeaves() throws Exception {
        Player4KActivity a = openThree("");
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // BACK first closes whatever is open, in turn the list, the dub panel and the top bar, and
        // only then finishes with a back result for the current index.
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a.listPanel.getVisibility());
        a.showDubPanel();
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a.dubPanel.getVisibility());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a.topBar.getVisibility());
        assertNull(result(a));
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals("back 1 null null", result(a));

        Player4KActivity b = openThree("");
        // Stopping the activity also hands back a back result.
        controller.pause().stop();
        assertEquals("back 1 null null", result(b));
    }

    @Test
    public void aFailingStreamIsRetriedThenEndsWithItsError() throws Exception {
        Player4KActivity a = open(request("uris=/streams/missing.ts", "names=Broken"));
        until(a::isFinishing);
        assertEquals("error 0 PLAYER_2004 null", result(a));
        // hits counts server requests, so each retry shows up as one more 404.
        assertEquals("the first try and two retries", 3, hits.get());
    }

    @Test
    public void aStreamThatDoesNotStartWithin12sEndsWithTimeout() throws Exception {
        // The second URI goes to the silent socket, so that channel never starts.
        Player4KActivity a = open(request("uris=/streams/sports.ts,/silent/late.ts", "names=Sports 4K,Silent"));
        until(a.player::isPlaying);
        pump(11000);
        assertNull("the start channel plays", result(a));
        a.selectChannel(1);
        // 11.9 s after switching there is still no result, and 12.1 s ends the activity with
        // PLAYER_TIMEOUT.
        pump(11900);
        assertNull(result(a));
        pump(200);
        assertEquals("error 1 PLAYER_TIMEOUT null", result(a));
    }

    @Test
    public void extractorFlagsDetectAccessUnitsUnless4KAndNotBlocked() throws Exception {
        Player4KActivity a = openThree("");
        // Index 0 (Sports 4K) gets 1 and index 1 gets 9, that is 8 more; listing 0 in
        // blockedIndices makes index 0 get 9 too.
        assertEquals(1, a.computeExtractorFlags(0));
        assertEquals(9, a.computeExtractorFlags(1));
        a.blockedIndices.add(0);
        assertEquals(9, a.computeExtractorFlags(0));
    }

    @Test
    public void formatsDelays() {
        // Zero has no sign, positive values get +, negative values get −, and whole numbers drop
        // their fraction.
        assertEquals("0 ث", Player4KActivity.formatDelay(0.0));
        assertEquals("+5 ث", Player4KActivity.formatDelay(5.0));
        assertEquals("−0.5 ث", Player4KActivity.formatDelay(-0.5));
    }
}
