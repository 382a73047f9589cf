// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = Collections.unmodifiableList(groups); }

    public List<Group> getGroups() { return groups; }

    /** A track group as played: every track the stand-in reports is supported. */
    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] selected;

        /**
         * Takes no support arrays; Media3's Group also takes adaptive and per-track support.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup; this.selected = selected; this.length = mediaTrackGroup.length;
        }

        public int getType() { return mediaTrackGroup.type; }
        /**
         * Always true here; Media3 reports support from the renderers' capabilities.
         */
        public boolean isSupported() { return true; }
        public boolean isTrackSupported(int index) { return true; }
        public boolean isTrackSelected(int index) { return selected[index]; }
        public Format getTrackFormat(int index) { return mediaTrackGroup.getFormat(index); }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
    }
}
