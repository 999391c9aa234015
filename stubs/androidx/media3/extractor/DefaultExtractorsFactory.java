// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.extractor;

/** Nothing is parsed by the stand-in, so the flags are taken and not used. */
public final class DefaultExtractorsFactory {

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        return this;
    }
}
