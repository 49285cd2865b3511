/*
 * Robolectric tests that drive the connectivity, installed-package, cookie, preference and
 * favourite-app helpers against Android services that Robolectric shadows, and check only what
 * those helpers return. Before each test the class waits on TestSupport.awaitStartScan, and after
 * each test it calls TestSupport.resetSingletons. Every test sets up its own shadow state or test
 * data before it makes its assertions.
 */
package cn.zalvebex.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.zalvebex.quickstart.db.DBManager;
import cn.zalvebex.quickstart.util.ConnectivityManagerUtils;
import cn.zalvebex.quickstart.util.CookiesManager;
import cn.zalvebex.quickstart.util.PackageUtils;
import cn.zalvebex.quickstart.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The helpers in util/ and db/ that the screens don't reach.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * This is the Application that Robolectric builds for each test. The system services and the
     * PackageManager shadowed below are all looked up from it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartScan();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void wifiAndNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow makes getActiveNetworkInfo return this NetworkInfo. The arguments are the
        // detailed state, the type TYPE_WIFI, subtype 0, isAvailable true and the state CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ConnectivityManagerUtils.isOnWifi(mApp));
        assertTrue(ConnectivityManagerUtils.isNetworkAvailable(mApp));
        // With no active network, both helpers must report false. This shows that they accept a
        // null NetworkInfo rather than throwing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ConnectivityManagerUtils.isOnWifi(mApp));
        assertFalse(ConnectivityManagerUtils.isNetworkAvailable(mApp));
    }

    @Test
    public void userInstalledAppsLeaveOutSystemApps() throws Exception {
        // The test expects the helper-installed package to appear in the result, so it is listed
        // as a user app.
        TestSupport.installApp("计算器", "com.example.calculator", "1.0");
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        // FLAG_SYSTEM is the bit that getUsrInstalledApps is expected to use to leave this package
        // out.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(mApp.getPackageManager()).installPackage(system);

        List<String> names = new ArrayList<String>();
        // Only package names are compared, so the order of the returned list does not matter to
        // this test.
        for (PackageInfo info : PackageUtils.getUsrInstalledApps(mApp)) {
            names.add(info.packageName);
        }
        assertTrue(names.contains("com.example.calculator"));
        assertFalse(names.contains("com.example.system"));
    }

    @Test
    public void cookiesAreKeptPerHostUntilRemoved() {
        CookiesManager cookies = new CookiesManager(mApp);
        // Both saves and loads use this one URL, so every cookie below belongs to the same host.
        HttpUrl url = HttpUrl.get("http://user-server.example/onethink/index.php");
        List<Cookie> received = new ArrayList<Cookie>();
        received.add(Cookie.parse(url, "PHPSESSID=abc; path=/"));
        received.add(Cookie.parse(url, "lang=zh; path=/"));
        cookies.saveFromResponse(url, received);
        // The second response carries only PHPSESSID. The expected result is two cookies, with def
        // at index 0 and zh at index 1. So a cookie with the same name replaces the old one in its
        // place, and lang stays.
        cookies.saveFromResponse(url, List.of(Cookie.parse(url, "PHPSESSID=def; path=/")));
        // The cookies are read through a new CookiesManager, so they must be reachable from an
        // instance other than the one that saved them.
        List<Cookie> kept = new CookiesManager(mApp).loadForRequest(url);
        assertEquals(2, kept.size());
        assertEquals("def", kept.get(0).value());
        assertEquals("zh", kept.get(1).value());
        // After removeCookie for the URL, loading for that URL must give an empty list, not null.
        cookies.removeCookie(url);
        assertTrue(cookies.loadForRequest(url).isEmpty());
    }

    @Test
    public void moviePrefsAndFavoriteApps() throws Exception {
        SharedPreferencesUtils.putMoviePrefStringKey(mApp, "key", "value");
        assertEquals("value", SharedPreferencesUtils.getMoviePrefStringValue(mApp, "key", "none"));
        // A null Context must give back the default value instead of throwing.
        assertEquals("none", SharedPreferencesUtils.getMoviePrefStringValue(null, "key", "none"));

        TestSupport.startMainScreen("计算器", "com.example.calculator");
        // The test expects startMainScreen to leave an entry for the calculator in the AllAppsInfo
        // map. Setting USED_FREQUENT_TYPE on that entry is what isFavoriteApp must then report as
        // a favourite.
        AllAppsInfo.getInstance(mApp).getAllAppsInfoMap().get("com.example.calculator")
                .setUsedType(AppInfo.USED_FREQUENT_TYPE);
        assertTrue(DBManager.getInstance(mApp).isFavoriteApp(mApp, "com.example.calculator"));
        // A package with no entry in AllAppsInfo must not count as a favourite.
        assertFalse(DBManager.getInstance(mApp).isFavoriteApp(mApp, "com.example.other"));
    }
}
