/*
 * Checks SplashActivity's two start paths. Without a cached scan, it shows its layout, scans,
 * finishes and starts MainEntryActivity with the scanned apps. With AllAppsInfo already present,
 * it forwards at once. setUp waits for MainApplication's own scan, and tearDown drops the
 * singletons.
 */
package cn.zalvebex.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartScan();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Reads names from the adapter's items, without idling, as the grid is read right after setup.
     */
    private static List<String> labels(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((AppInfo) grid.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    @Test
    public void firstLaunchShowsSplashThenMainScreenWithScannedApps() throws Exception {
        TestSupport.installApp("微信", "com.tencent.mm", "6.5");
        TestSupport.installApp("计算器", "com.example.calculator", "1.0");
        // The apps were installed after MainApplication's scan. Dropping the cached instance makes
        // the splash scan them as on a first launch.
        TestSupport.clear(AllAppsInfo.class, "sInstance");

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup splashLayout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // The splash layout's second child shows app_name.
        assertEquals(splash.getString(R.string.app_name), ((TextView) splashLayout.getChildAt(1)).getText().toString());
        // Polls until the splash has finished itself after its scan.
        assertTrue(TestSupport.idleUntil(() -> splash.isFinishing()));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainEntryActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the intent the splash sent.
        MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class, next).setup().get();
        List<String> all = labels((GridView) main.findViewById(R.id.all_apps_grid));
        assertTrue(all.contains("微信") && all.contains("计算器"));
        // Exactly the two installed apps, no more.
        assertEquals(2, all.size());
        // 微信 is a preset frequent package, marked on the first launch
        assertEquals(List.of("微信"), labels((GridView) main.findViewById(R.id.frequent_apps_grid)));
    }

    @Test
    public void launchWithCachedScanOpensMainScreenAtOnce() {
        // setUp's scan left AllAppsInfo in place, so the splash finishes during setup with no
        // idling.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(MainEntryActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
