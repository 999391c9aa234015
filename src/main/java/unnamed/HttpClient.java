package unnamed;

import okhttp3.OkHttpClient;

/** The one OkHttp client that the players' data sources and the stream monitor share. */
public final class HttpClient extends OkHttpClient {
}
