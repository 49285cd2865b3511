/*
 * Shares one Gson instance and a JSON media type with UTF-8 charset for building OkHttp bodies.
 */
package cn.zalvebex.quickstart.util;

import com.google.gson.Gson;

import okhttp3.MediaType;

public class JsonUtils {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static Gson sGson = new Gson();
    public static Gson getGson() {
        return sGson;
    }
}
