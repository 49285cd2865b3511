/*
 * Keeps OkHttp cookies across app restarts by storing them in a private SharedPreferences file,
 * keyed by the request host, with each cookie's text form on its own line. OkHttp calls
 * saveFromResponse after a response and loadForRequest before a request, and saving first reads
 * back the host's stored cookies so new ones merge with them. removeCookie drops everything stored
 * for a host.
 */
package cn.zalvebex.quickstart.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 用于持久化 cookie
 */
public class CookiesManager implements CookieJar {
    private static final String COOKIE_SP_NAE = "cookie_sp";

    private static Object mLock = new Object();
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public CookiesManager(Context context) {
        // Only the application context is held, whatever context is passed in.
        mContext = context.getApplicationContext();
        mSharedPreferences = mContext.getSharedPreferences(COOKIE_SP_NAE, Context.MODE_PRIVATE);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // The response's cookies join those kept for the host, one per line; a cookie replaces the
        // kept one of the same name.
        Map<String, Cookie> kept = new LinkedHashMap<>();
        for (Cookie cookie : loadForRequest(url)) {
            kept.put(cookie.name(), cookie);
        }
        for (Cookie cookie : cookies) {
            kept.put(cookie.name(), cookie);
        }
        mSharedPreferences.edit().putString(url.host(), TextUtils.join("\n", kept.values())).commit();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        // Cookies are keyed by host alone, so any URL with the same host reads the same set; a
        // missing key gives an empty string and an empty list.
        String cookieStr = mSharedPreferences.getString(url.host(), "");
        if (!TextUtils.isEmpty(cookieStr)) {
            for (String cookie : cookieStr.split("\n")) {
                cookies.add(Cookie.parse(url, cookie));
            }
        }
        return cookies;
    }

    public boolean removeCookie(HttpUrl url) {
        if (null != url) {
            mSharedPreferences.edit().remove(url.host()).commit();
        }
        return false;
    }


}
