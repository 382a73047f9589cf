// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();
    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;
    /**
     * One language each, kept as given; Media3 keeps lists of normalized language codes.
     */
    public final String preferredAudioLanguage, preferredTextLanguage;

    private TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        overrides = Collections.unmodifiableMap(new LinkedHashMap<>(builder.overrides));
        preferredAudioLanguage = builder.preferredAudioLanguage;
        preferredTextLanguage = builder.preferredTextLanguage;
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.disabledTrackTypes.addAll(disabledTrackTypes); builder.overrides.putAll(overrides);
        builder.preferredAudioLanguage = preferredAudioLanguage; builder.preferredTextLanguage = preferredTextLanguage;
        return builder;
    }

    public static final class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
        private String preferredAudioLanguage, preferredTextLanguage;

        public Builder setTrackTypeDisabled(int type, boolean disabled) {
            if (disabled) disabledTrackTypes.add(type); else disabledTrackTypes.remove(type);
            return this;
        }
        public Builder setPreferredAudioLanguage(String language) { preferredAudioLanguage = language; return this; }
        public Builder setPreferredTextLanguage(String language) { preferredTextLanguage = language; return this; }
        public Builder addOverride(TrackSelectionOverride override) {
            // The map is keyed by TrackGroup identity, so an override applies only to that same
            // instance; Media3 matches equal groups.
            overrides.put(override.mediaTrackGroup, override); return this;
        }
        public Builder clearOverridesOfType(int type) {
            overrides.keySet().removeIf(group -> group.type == type); return this;
        }
        public Builder clearOverrides() { overrides.clear(); return this; }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
