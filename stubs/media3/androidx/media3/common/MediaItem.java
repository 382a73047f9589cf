// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class MediaItem {
    /**
     * These are flat public fields here; Media3 keeps uri and mimeType inside localConfiguration.
     */
    public final String uri, mediaId, mimeType;
    public final List<SubtitleConfiguration> subtitleConfigurations;

    private MediaItem(Builder builder) {
        uri = builder.uri; mediaId = builder.mediaId; mimeType = builder.mimeType;
        subtitleConfigurations = builder.subtitleConfigurations;
    }

    public static final class Builder {
        private String uri, mediaId, mimeType;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

        public Builder setUri(String uri) { this.uri = uri; return this; }
        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> configurations) {
            // The caller's list is kept as is; Media3 copies it into an immutable list.
            subtitleConfigurations = configurations; return this;
        }
        public MediaItem build() { return new MediaItem(this); }
    }

    /** A side-loaded subtitle file played beside the item. */
    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType, language;
        public final int selectionFlags;

        private SubtitleConfiguration(Builder builder) {
            uri = builder.uri; mimeType = builder.mimeType; language = builder.language; selectionFlags = builder.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType, language;
            private int selectionFlags;

            public Builder(Uri uri) { this.uri = uri; }
            public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
            public Builder setLanguage(String language) { this.language = language; return this; }
            public Builder setSelectionFlags(int flags) { selectionFlags = flags; return this; }
            public SubtitleConfiguration build() { return new SubtitleConfiguration(this); }
        }
    }
}
