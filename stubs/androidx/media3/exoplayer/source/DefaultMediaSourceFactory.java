// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

/** Hands the player the data source that its items are opened through. */
public final class DefaultMediaSourceFactory {

    public final OkHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(OkHttpDataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
        // The extractors factory is dropped here; media3 keeps it for parsing.
        this.dataSourceFactory = dataSourceFactory;
    }
}
