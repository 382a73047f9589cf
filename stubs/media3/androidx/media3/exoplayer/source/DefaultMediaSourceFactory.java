// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;

/** Hands the data source factory that every URL is opened through to the player. */
public final class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory dataSourceFactory;

    /**
     * Keeps the factory only; Media3's also creates media sources.
     */
    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
