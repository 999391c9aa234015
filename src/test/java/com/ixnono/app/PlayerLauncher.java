/*
 * Runs as a JUnit test but asserts nothing and only prints. The request file defaults to
 * stubs/sample-request.properties. Keys are split on spaces or commas, and after each key the
 * looper runs for 1 s before the shown texts are printed, with the focused one marked |>.
 */
package com.ixnono.app;

import android.view.KeyEvent;
import android.widget.TextView;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: opens the player on -Drequest (a properties file), presses the remote keys in
 * -Dkeys (DPAD_UP, BACK, ...; WAIT lets 13 s pass), printing the screen's texts after each, and
 * prints the result once the player finishes. Run with -Dtest=PlayerLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher extends PlayerHarness {

    @Test
    public void launch() throws IOException {
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(System.getProperty("request", "stubs/sample-request.properties")))) {
            p.load(reader);
        }
        Player4KActivity activity = open(parse(p));
        pump(1000);
        show("open", activity);
        for (String key : System.getProperty("keys", "").split("[ ,]+")) {
            // Once the activity is finishing, the remaining keys are skipped without printing.
            if (key.isEmpty() || activity.isFinishing()) continue;
            if (key.equals("WAIT")) {
                pump(13000);
            } else {
                // keyCodeFromString maps a name such as DPAD_UP to its code; an unknown name
                // yields KEYCODE_UNKNOWN, which is still pressed.
                press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + key));
                pump(1000);
            }
            show(key, activity);
        }
        String result = result(activity);
        System.out.println(result == null ? "result: none, the player is still open"
            : "result: action index error catId = " + result);
    }

    private static void show(String step, Player4KActivity activity) {
        StringBuilder out = new StringBuilder(step + ":");
        // A finishing activity prints only the step name.
        if (!activity.isFinishing()) {
            for (TextView view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
                out.append(view.isFocused() ? " |>" : " | ").append(view.getText());
            }
        }
        System.out.println(out);
    }
}
