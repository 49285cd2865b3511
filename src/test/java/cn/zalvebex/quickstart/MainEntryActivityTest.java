/*
 * Drives MainEntryActivity under Robolectric and reads back what its frequent and all-apps grids
 * show after taps, long-press menu choices, letter search buttons and package broadcasts. Each
 * test builds the screen with TestSupport.startMainScreen from label and package pairs, so the
 * installed apps, the preset frequent marks and the scan are fresh each time. tearDown drops the
 * singletons. The grid helpers idle the main looper before reading, so adapter changes that have
 * been posted are applied before any assertion.
 */
package cn.zalvebex.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.zalvebex.quickstart.db.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainEntryActivityTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartScan();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Idles the main looper after finding the grid, so that posted adapter updates and layout have
     * run before the caller reads it.
     */
    static GridView grid(MainEntryActivity main, int id) {
        GridView grid = (GridView) main.findViewById(id);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return grid;
    }

    /**
     * Reads names from the adapter's items, so it sees every entry, including ones that are not
     * laid out as children.
     */
    static List<String> labels(MainEntryActivity main, int id) {
        GridView grid = grid(main, id);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((AppInfo) grid.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    /**
     * Searches only the laid-out children by their shown name, and throws AssertionError when none
     * matches, since a click needs a real view.
     */
    private static View itemView(MainEntryActivity main, int gridId, String label) {
        GridView grid = grid(main, gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (((TextView) child.findViewById(R.id.app_item_name)).getText().toString().equals(label)) {
                return child;
            }
        }
        throw new AssertionError(label + " not shown");
    }

    @Test
    public void tapStartsAppAndStoresItsUseCount() throws Exception {
        MainEntryActivity main = TestSupport.startMainScreen("计算器", "com.example.calculator");
        itemView(main, R.id.all_apps_grid, "计算器").performClick();

        // The launch goes through the application's shadow, whose next started activity carries
        // the app's package.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.example.calculator", started.getComponent().getPackageName());
        // The count is polled rather than read once. idleUntil idles the looper between checks, up
        // to 400 rounds of 25 ms.
        assertTrue(TestSupport.idleUntil(() ->
                DBManager.getInstance(mApp).getAppInfoFromDB("com.example.calculator").getUsedCount() == 1));
    }

    @Test
    public void tapOnAppThatCanNoLongerStartShowsToast() throws Exception {
        MainEntryActivity main = TestSupport.startMainScreen("计算器", "com.example.calculator");
        // The package is removed after the grid was built, so the item is still shown but can no
        // longer start, and the click ends in the app_cant_start toast.
        TestSupport.removeApp("com.example.calculator");
        itemView(main, R.id.all_apps_grid, "计算器").performClick();

        assertEquals(mApp.getString(R.string.app_cant_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemMenuAddsRemovesAndUninstalls() throws Exception {
        MainEntryActivity main = TestSupport.startMainScreen("计算器", "com.example.calculator");
        assertTrue(labels(main, R.id.frequent_apps_grid).isEmpty());

        itemView(main, R.id.all_apps_grid, "计算器").performLongClick();
        // The long press opens the item's context menu. The menu choice is then fed in directly as
        // a RoboMenuItem, and the frequent mark must land in both the database and apps_used_type.
        main.onContextItemSelected(new RoboMenuItem(AppsGridAdapter.ADD_FREQUENT_ITEM_MENU));
        assertEquals(List.of("计算器"), labels(main, R.id.frequent_apps_grid));
        assertEquals(AppInfo.USED_FREQUENT_TYPE,
                DBManager.getInstance(mApp).getAppInfoFromDB("com.example.calculator").getUsedType());
        assertEquals(AppInfo.USED_FREQUENT_TYPE, mApp.getSharedPreferences("apps_used_type", 0)
                .getInt("com.example.calculator", -1));

        // The long press is on the frequent grid, so the removal targets that grid's item. The
        // type goes back to normal in the row.
        itemView(main, R.id.frequent_apps_grid, "计算器").performLongClick();
        main.onContextItemSelected(new RoboMenuItem(AppsGridAdapter.REMOVE_FREQUENT_ITEM_MENU));
        assertTrue(labels(main, R.id.frequent_apps_grid).isEmpty());
        assertEquals(AppInfo.USED_NORMAL_TYPE,
                DBManager.getInstance(mApp).getAppInfoFromDB("com.example.calculator").getUsedType());

        itemView(main, R.id.all_apps_grid, "计算器").performLongClick();
        main.onContextItemSelected(new RoboMenuItem(AppsGridAdapter.UNINSTALL_ITEM_MENU));
        // Uninstall is started from the activity, so its shadow records an ACTION_DELETE with a
        // package: URI.
        Intent uninstall = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.calculator"), uninstall.getData());
    }

    /**
     * Finds a search button by its text, and throws AssertionError when search_buttons has none
     * with that letter.
     */
    private static Button searchButton(MainEntryActivity main, String letter) {
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.search_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(letter)) {
                return button;
            }
        }
        throw new AssertionError("no button " + letter);
    }

    @Test
    public void letterShowsMatchingAppsHighlightedUntilBackOrLaunch() throws Exception {
        MainEntryActivity main = TestSupport.startMainScreen("百度地图", "com.baidu.BaiduMap",
                "Firefox", "org.mozilla.firefox", "计算器", "com.example.calculator");
        // One button for each entry in NoPlaceInfo.SEARCH_BTN_TEXT.
        assertEquals(NoPlaceInfo.SEARCH_BTN_TEXT.size(),
                ((ViewGroup) main.findViewById(R.id.search_buttons)).getChildCount());

        // Pressing d keeps only 百度地图. Its name gets a ForegroundColorSpan of 0xff00cc00 that
        // covers exactly the character 度.
        searchButton(main, "d").performClick();
        assertEquals(List.of("百度地图"), labels(main, R.id.all_apps_grid));
        Spanned name = (Spanned) ((TextView) itemView(main, R.id.all_apps_grid, "百度地图")
                .findViewById(R.id.app_item_name)).getText();
        ForegroundColorSpan green = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xff00cc00, green.getForegroundColor());
        assertEquals("度", name.subSequence(name.getSpanStart(green), name.getSpanEnd(green)).toString());

        searchButton(main, "f").performClick();
        assertEquals(List.of("Firefox"), labels(main, R.id.all_apps_grid));
        // Back while a letter filter is on restores all three apps and does not finish the
        // activity.
        main.onBackPressed();
        assertEquals(3, labels(main, R.id.all_apps_grid).size());
        assertTrue(!main.isFinishing());

        searchButton(main, "s").performClick();
        assertEquals(List.of("计算器"), labels(main, R.id.all_apps_grid));
        // Launching an app from a filtered list also restores the full list of three.
        itemView(main, R.id.all_apps_grid, "计算器").performClick();
        assertEquals(3, labels(main, R.id.all_apps_grid).size());
    }

    @Test
    public void addedAndRemovedPackagesShowInBothGrids() throws Exception {
        MainEntryActivity main = TestSupport.startMainScreen("微信", "com.tencent.mm");
        // 微信 is already frequent, because startMainScreen runs FrequentApps.initFrequentPref
        // before the scan.
        assertEquals(List.of("微信"), labels(main, R.id.frequent_apps_grid));

        // QQ is a preset frequent package, marked when the app first started
        TestSupport.installApp("QQ", "com.tencent.mobileqq", "7.0");
        // With replacing false, the receivers treat this as a fresh install. QQ is appended after
        // 微信 in both grids.
        TestSupport.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.tencent.mobileqq", false);
        assertEquals(List.of("微信", "QQ"), labels(main, R.id.all_apps_grid));
        assertEquals(List.of("微信", "QQ"), labels(main, R.id.frequent_apps_grid));

        TestSupport.removeApp("com.tencent.mm");
        // A real removal drops the package from both grids at once.
        TestSupport.sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.tencent.mm", false);
        assertEquals(List.of("QQ"), labels(main, R.id.all_apps_grid));
        assertEquals(List.of("QQ"), labels(main, R.id.frequent_apps_grid));
    }
}
