/*
 * Checks the data rules under the launcher screens, with one calculator app installed and scanned
 * before each test. setUp builds the main screen through TestSupport.startMainScreen, which drops
 * the singletons and runs the start-up scan again on this thread. tearDown drops them again, so
 * each test rebuilds AllAppsInfo, DBManager and the rest from scratch. The tests compare three
 * sources against each other: the in-memory AllAppsInfo map, the apps_used_type preferences and
 * the rows that DBManager returns.
 */
package cn.zalvebex.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.zalvebex.quickstart.db.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the launcher jobs: package broadcasts, the used type's sources, apps_info rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsDataRulesTest {
    /**
     * The one package that setUp installs and scans; every test reads its cache entry or its row.
     */
    private static final String PKG = "com.example.calculator";
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Polls, at most 200 times with 25 ms sleeps, until MainApplication's own scan thread has
        // created AllAppsInfo, before startMainScreen drops and rebuilds it.
        TestSupport.awaitStartScan();
        mApp = RuntimeEnvironment.getApplication();
        TestSupport.startMainScreen("计算器", PKG);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Reads only the in-memory AllAppsInfo map, not the database, so it shows what a broadcast did
     * to the cache.
     */
    private boolean cached(String packageName) {
        return AllAppsInfo.getInstance(mApp).getAllAppsInfoMap().containsKey(packageName);
    }

    @Test
    public void replacingBroadcastsAreIgnored() throws Exception {
        // With EXTRA_REPLACING true, an added package stays out of the cache. A removed package
        // stays in the cache even though the package manager no longer has it.
        TestSupport.installApp("地图", "com.example.map", "1.0");
        TestSupport.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.map", true);
        assertFalse(cached("com.example.map"));

        TestSupport.removeApp(PKG);
        TestSupport.sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, PKG, true);
        assertTrue(cached(PKG));
    }

    @Test
    public void stillInstalledPackageIsNotRemoved() throws Exception {
        // A REMOVED broadcast for a package that is still installed leaves its entry in place, and
        // removeAppInfo called directly refuses it by returning false.
        TestSupport.sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, PKG, false);
        assertTrue(cached(PKG));
        assertFalse(AllAppsInfo.getInstance(mApp).removeAppInfo(mApp, PKG));
    }

    /**
     * setUsedType writes the row, while the preference is written around it. A row of NORMAL with
     * a preference of FREQUENT reads as FREQUENT, and a row of FREQUENT with a preference of
     * NORMAL also reads as FREQUENT, so a frequent mark from either source wins.
     */
    @Test
    public void frequentMarkInPrefsWinsOverDatabaseTypeButNotTheReverse() {
        DBManager db = DBManager.getInstance(mApp);
        AppInfo info = new AppInfo(mApp, PKG);
        info.setUsedType(AppInfo.USED_NORMAL_TYPE);
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the AppInfo built next
        // already sees the value.
        mApp.getSharedPreferences("apps_used_type", 0).edit().putInt(PKG, AppInfo.USED_FREQUENT_TYPE).commit();
        assertEquals(AppInfo.USED_NORMAL_TYPE, db.getAppInfoFromDB(PKG).getUsedType());
        assertEquals(AppInfo.USED_FREQUENT_TYPE, new AppInfo(mApp, PKG).getUsedType());

        info.setUsedType(AppInfo.USED_FREQUENT_TYPE);
        mApp.getSharedPreferences("apps_used_type", 0).edit().putInt(PKG, AppInfo.USED_NORMAL_TYPE).commit();
        assertEquals(AppInfo.USED_FREQUENT_TYPE, new AppInfo(mApp, PKG).getUsedType());
    }

    @Test
    public void savingAUsedTypeByPackageWritesTheNewTypeToTheDatabase() {
        DBManager db = DBManager.getInstance(mApp);
        // The static form by package name rewrites the stored type in both directions, frequent
        // and back to normal.
        AppInfo.saveUsedType(mApp, PKG, AppInfo.USED_FREQUENT_TYPE);
        assertEquals(AppInfo.USED_FREQUENT_TYPE, db.getAppInfoFromDB(PKG).getUsedType());
        AppInfo.saveUsedType(mApp, PKG, AppInfo.USED_NORMAL_TYPE);
        assertEquals(AppInfo.USED_NORMAL_TYPE, db.getAppInfoFromDB(PKG).getUsedType());
    }

    @Test
    public void appWithoutVersionNameSurvivesTheNextStartUpScan() throws Exception {
        // A null versionName. startMainScreen with no apps and then initWhenProcessStart run the
        // scan twice, and both rows, the calculator and this one, must remain.
        TestSupport.installApp("无版本", "com.example.noversion", null);
        TestSupport.startMainScreen();
        DBManager.initWhenProcessStart(mApp);
        assertEquals(2, DBManager.getInstance(mApp).getAllAppsInfoFromDB(mApp).size());
    }

    @Test
    public void appsInfoRowsInsertUpdateAndSyncFlag() {
        DBManager db = DBManager.getInstance(mApp);
        // the start-up scan inserted the row, flagged for sync
        assertEquals(PKG, db.getNeedSyncAppsInfoFromDB(mApp).get(0).getPackageName());
        // Once the flags are cleared, the query returns null rather than an empty list.
        db.clearAppsInfoSyncFlag();
        assertNull(db.getNeedSyncAppsInfoFromDB(mApp));

        AppInfo info = new AppInfo(mApp, PKG);
        info.setUsedCount(3);
        // An update re-flags the row, so exactly one row needs sync again.
        db.updateAppInfo(info);
        assertEquals(3, db.getAppInfoFromDB(PKG).getUsedCount());
        assertEquals(1, db.getNeedSyncAppsInfoFromDB(mApp).size());

        // a use count of 0 keeps the stored count; a used-type-only update keeps the name
        info.setUsedCount(0);
        info.mAppName = "新名字";
        // With true, only the used type is written: the stored name stays 计算器 despite mAppName.
        db.updateAppInfo(info, true);
        assertEquals("计算器", db.getAppInfoFromDB(PKG).getAppName());
        // The full update takes the new name but keeps the stored count of 3, because the count
        // now set is 0.
        db.updateAppInfo(info);
        assertEquals(3, db.getAppInfoFromDB(PKG).getUsedCount());
        assertEquals("新名字", db.getAppInfoFromDB(PKG).getAppName());
    }
}
