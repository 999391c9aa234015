// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

/** Keeps which track types are switched off; nothing is decoded, so nothing else reads it. */
public final class TrackSelectionParameters {

    public final Set<Integer> disabledTrackTypes;

    public TrackSelectionParameters(Set<Integer> disabledTrackTypes) {
        this.disabledTrackTypes = disabledTrackTypes;
    }

    public Builder buildUpon() {
        return new Builder(new HashSet<>(disabledTrackTypes));
    }

    public static final class Builder {
        private final Set<Integer> types;

        private Builder(Set<Integer> types) {
            this.types = types;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) types.add(trackType);
            else types.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            // The built parameters share this builder's set, so later builder calls change them;
            // media3 copies it into an immutable set.
            return new TrackSelectionParameters(types);
        }
    }
}
