package cn.zalvebex.quickstart;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/**
 * Shared by the tests and the start class: installs sample apps in Robolectric's package manager,
 * waits for the app's own start-up scan, and drops the process-wide singletons, which outlive one
 * Robolectric test in the same JVM.
 */
public class TestSupport {

    /**
     * Registers the package with a launcher activity named packageName + ".MainActivity" under
     * MAIN and LAUNCHER. versionName may be null.
     */
    public static void installApp(String label, String packageName, String versionName) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ShadowPackageManager shadowPm = shadowOf(pm);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowPm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowPm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowPm.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Installs the apps, marks the preset frequent packages as the first launch does, and starts
     * the main screen as a new process would: singletons dropped, then the start-up scan that
     * MainApplication runs, done here on this thread.
     */
    public static MainEntryActivity startMainScreen(String... labelsAndPackages) throws Exception {
        // Arguments come in label and package pairs. An odd count makes labelsAndPackages[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < labelsAndPackages.length; i += 2) {
            installApp(labelsAndPackages[i], labelsAndPackages[i + 1], "1.0");
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The preset frequent packages are marked before the singletons are dropped, so the scan
        // below reads the marks.
        FrequentApps.initFrequentPref(app);
        resetSingletons();
        cn.zalvebex.quickstart.db.DBManager.initWhenProcessStart(app);
        return org.robolectric.Robolectric.buildActivity(MainEntryActivity.class).setup().get();
    }

    /**
     * Delivers a package broadcast to the receivers that the manifest declares for it. Robolectric's
     * own sendBroadcast drops the manifest's data scheme and so would match no receiver.
     */
    public static void sendPackageBroadcast(String action, String packageName, boolean replacing)
            throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Package broadcasts carry a package: URI, which the manifest filters match on.
        Intent intent = new Intent(action, android.net.Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        // Each matching receiver is a new instance made by its no-argument constructor and called
        // on this thread, so the broadcast has been handled on return.
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    public static void removeApp(String packageName) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(packageName);
    }

    /**
     * MainApplication starts its scan on a thread of its own; waits until it has made AllAppsInfo.
     */
    public static void awaitStartScan() throws InterruptedException {
        // Up to 200 waits of 25 ms, about five seconds. It returns without error when the scan
        // never finishes.
        for (int i = 0; i < 200 && !AllAppsInfo.isInstanceExist(); i++) {
            Thread.sleep(25);
        }
    }

    /**
     * Idles the main looper until the condition holds, for at most about ten seconds.
     */
    public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 25 ms plus idling. It returns false on timeout, so callers assert
        // the result.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Starts the stand-in server once for a test class, inside the sandbox so that its TLS comes
     * from the same provider as the app's, and points the JVM's proxy settings at it.
     */
    public static stubs.server.StandInServer startServer(stubs.server.StandInServer running) throws Exception {
        // A running server is handed back unchanged, so only one is started per class.
        if (running != null) {
            return running;
        }
        stubs.server.StandInServer server = stubs.server.StandInServer.start();
        server.useAsProxy();
        return server;
    }

    /**
     * After this, the next getInstance builds anew. The field names must match those classes,
     * otherwise getDeclaredField throws NoSuchFieldException.
     */
    public static void resetSingletons() throws Exception {
        clear(AllAppsInfo.class, "sInstance");
        clear(FrequentApps.class, "sInstance");
        clear(cn.zalvebex.quickstart.db.DBManager.class, "sInstance");
        clear(MoviesInfoManager.class, "ourInstance");
        clear(cn.zalvebex.quickstart.login.UserInfo.class, "sInstance");
        clear(cn.zalvebex.quickstart.util.HttpUtils.class, "sOkHttpClient");
        clear(cn.zalvebex.quickstart.util.HttpUtils.class, "sOkHttpClientWithCookie");
    }

    public static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        // The null receiver works only for static fields.
        f.set(null, null);
    }
}
