// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.extractor;

/** Nothing is parsed by the stand-in; the flags are only kept. */
public final class DefaultExtractorsFactory {

    public int tsExtractorFlags;

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        tsExtractorFlags = flags;
        return this;
    }
}
