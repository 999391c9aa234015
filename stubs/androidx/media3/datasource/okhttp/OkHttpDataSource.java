// Stand-in for androidx.media3, not served here: only what this project calls.
package androidx.media3.datasource.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource {

    public static final class Factory {
        private final Call.Factory callFactory;
        private String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /** Opens the URI with the given client and user agent and answers the HTTP status; the body is left unread. */
        public int open(String uri) throws IOException {
            Request.Builder request = new Request.Builder().url(uri);
            if (userAgent != null) request.header("User-Agent", userAgent);
            // A status outside 2xx returns normally here, while media3's data source throws
            // InvalidResponseCodeException on open.
            try (Response response = callFactory.newCall(request.build()).execute()) {
                return response.code();
            }
        }
    }
}
