/*
 * Passes a PlayerRequest to the player activity through a static slot; only its id and starting
 * index travel as Intent extras.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.ixnono.app.Player4KActivity;

import java.util.Objects;
import java.util.UUID;

/** The hand-over slot between a caller and the player. Locking is on INSTANCE. */
public final class PlayerRequests {

    public static final PlayerRequests INSTANCE = new PlayerRequests();

    /** The waiting request as (id, PlayerRequest), or null. */
    public static ValuePair pending;

    /** The caller's side: stores the request under a fresh id and starts the player for a result. */
    public static String open(Activity caller, PlayerRequest request, int requestCode) {
        String id = UUID.randomUUID().toString();
        synchronized (INSTANCE) {
            // A new request replaces any earlier one still waiting.
            pending = new ValuePair(id, request);
        }
        caller.startActivityForResult(new Intent(caller, Player4KActivity.class)
            .putExtra("mvstore.player.request", id)
            .putExtra("index", request.index), requestCode);
        return id;
    }

    /** Empties the slot while it still holds this id. */
    public synchronized void release(String id) {
        // Matching the id keeps an older player from clearing a newer caller's request; called on
        // INSTANCE, this takes the same lock as open.
        if (pending != null && Objects.equals(pending.first, id)) pending = null;
    }
}
