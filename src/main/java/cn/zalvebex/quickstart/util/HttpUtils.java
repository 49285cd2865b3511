/*
 * Hands out two lazily built, process-wide OkHttp clients, a plain one and one whose cookies
 * persist through CookiesManager, and builds request URLs by joining a fixed API base address with
 * endpoint paths. Both getters create their client under the same lock, so concurrent first calls
 * get one shared instance.
 */
package cn.zalvebex.quickstart.util;

import android.content.Context;

import okhttp3.OkHttpClient;

public class HttpUtils {
    private static OkHttpClient sOkHttpClient;
    private static OkHttpClient sOkHttpClientWithCookie;
    private static Object sHttpClientLock = new Object();

    public static final String DOUBAN_URL_BASE = "https://api.douban.com/";

    public static final String MOVIE_IN_THEATERS_URI = "v2/movie/in_theaters";
    public static final String MOVIE_SEARCH_URI = "v2/movie/search?q=";
    public static final String MOVIE_SUBJECT_URI = "v2/movie/subject/";

    public static OkHttpClient getOkHttpClient() {
        synchronized (sHttpClientLock) {
            if (sOkHttpClient == null) {
                sOkHttpClient = new OkHttpClient();
            }
        }

        return sOkHttpClient;
    }

    /**
     * The context is used only on the first call; later calls return the existing client whatever
     * context they pass.
     */
    public static OkHttpClient getOkHttpClient(Context context) {
        synchronized (sHttpClientLock) {
            if (sOkHttpClientWithCookie == null) {
                sOkHttpClientWithCookie = new OkHttpClient.Builder()
                        .cookieJar(new CookiesManager(context))
                        .build();
            }
        }

        return sOkHttpClientWithCookie;
    }

    public static String getMoviesInTheatersUri() {
        return DOUBAN_URL_BASE + MOVIE_IN_THEATERS_URI;
    }

    /**
     * For example, id 12345 gives the base address followed by v2/movie/subject/12345.
     */
    public static String getMovieSubjectUri(String id) {
        return  DOUBAN_URL_BASE + MOVIE_SUBJECT_URI + id;
    }

    public static String getSearchMoviesUri(String movieName) {
        return DOUBAN_URL_BASE + MOVIE_SEARCH_URI + movieName;
    }
}
