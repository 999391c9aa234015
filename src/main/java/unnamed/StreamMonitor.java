/*
 * Runs a repeating health check on the main looper. start schedules poll after config.intervalMs.
 * poll sends an HTTP request and posts the answer back to report, which feeds listener, counts
 * stalls and schedules the next poll. All fields are read and written on the main thread, because
 * the network callbacks only post to handler. A poll chain ends for good once running is false,
 * generation has moved on, or listener is null when a report arrives.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Polls the playing channel's stream through the shared HttpClient. Each answer (true) or failure
 * (false) goes to listener; a stream that answers while isPlaying says no for config.stallPolls
 * polls goes to onStall as (uri, generation). start raises the generation, so only the latest
 * stream is watched.
 */
public final class StreamMonitor {

    private final MonitorConfig config;
    private final BiConsumer<Object, Object> onStall;
    private final Action isPlaying;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String uri;
    private int stalls;
    public Consumer<Object> listener;
    public int generation;
    public boolean running;

    public StreamMonitor(MonitorConfig config, Consumer<Object> listener, BiConsumer<Object, Object> onStall,
                         Action isPlaying, boolean running) {
        this.config = config;
        this.listener = listener;
        this.onStall = onStall;
        this.isPlaying = isPlaying;
        this.running = running;
    }

    public void start(String uri) {
        this.uri = uri;
        stalls = 0;
        running = true;
        // Each start begins a new chain. Older chains find a stale gen in poll or report and stop
        // without scheduling again.
        final int gen = ++generation;
        handler.postDelayed(() -> poll(gen), config.intervalMs);
    }

    private void poll(final int gen) {
        if (gen != generation || !running) return;
        Call call = ((HttpClient) PlayerSetup.sharedClient.get()).newCall(new Request.Builder().url(uri).build());
        // This bounds the whole call, from connecting through the body, by timeoutMs. A timeout
        // arrives as onFailure and counts as false.
        call.timeout().timeout(config.timeoutMs, TimeUnit.MILLISECONDS);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> report(gen, false));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is closed before posting, since only isSuccessful is read afterwards.
                // So a 503 or 404 reports false, just like a network failure.
                response.close();
                handler.post(() -> report(gen, response.isSuccessful()));
            }
        });
    }

    private void report(int gen, boolean answers) {
        if (gen != generation || !running || listener == null) return;
        listener.accept(answers);
        // Counts consecutive polls in which the stream answers but the player is not playing. A
        // failed poll or a playing one resets the count to 0. For example, with stallPolls 3,
        // three such polls in a row fire onStall once and start the count over.
        stalls = answers && !(Boolean) isPlaying.invoke() ? stalls + 1 : 0;
        if (stalls >= config.stallPolls) {
            stalls = 0;
            onStall.accept(uri, gen);
        }
        // The next poll is queued only after a report, so at most one request per generation is in
        // flight.
        handler.postDelayed(() -> poll(gen), config.intervalMs);
    }
}
