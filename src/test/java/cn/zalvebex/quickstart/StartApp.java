package cn.zalvebex.quickstart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.StandInServer;

/**
 * The start, not a test (surefire's default name patterns skip it): run by the README's start
 * command. Installs a few sample apps in Robolectric's package manager, launches SplashActivity as
 * a first launch, follows it to MainEntryActivity, prints what the main screen shows and writes a
 * screenshot to target/quickstart-main.png; then opens the hot-showing movies, served by the
 * stand-in server, and writes target/quickstart-movies.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // MainApplication has already scanned the empty phone; the apps are installed after it,
        // and the cached scan is dropped as a new process would start without it.
        TestSupport.awaitStartScan();
        // Passing null always starts a new server. It is stopped at the end of start, since this
        // class has no @AfterClass.
        StandInServer server = TestSupport.startServer(null);
        TestSupport.installApp("微信", "com.tencent.mm", "6.5.8");
        TestSupport.installApp("支付宝", "com.eg.android.AlipayGphone", "10.0.2");
        TestSupport.installApp("百度地图", "com.baidu.BaiduMap", "9.7.0");
        TestSupport.installApp("Firefox", "org.mozilla.firefox", "52.0");
        TestSupport.clear(AllAppsInfo.class, "sInstance");

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("SplashActivity shows splash_layout; waiting for its scan");
        TestSupport.idleUntil(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity started " + next.getComponent().getShortClassName());

        MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class, next).setup().get();
        printGrid("frequent apps", (GridView) main.findViewById(R.id.frequent_apps_grid));
        printGrid("all apps", (GridView) main.findViewById(R.id.all_apps_grid));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        screenshot(main.getWindow().getDecorView(), new File("target/quickstart-main.png"));

        main.onOptionsItemSelected(new RoboMenuItem(MainEntryActivity.HOT_SHOWING_MOVIES_MENU));
        // Waits for the fragment's list, then its rows, then the last visible row's poster, so the
        // screenshot shows loaded posters.
        TestSupport.idleUntil(() -> main.findViewById(R.id.hot_showing_recyclerView) != null);
        final RecyclerView movies = (RecyclerView) main.findViewById(R.id.hot_showing_recyclerView);
        TestSupport.idleUntil(() -> movies.getAdapter().getItemCount() > 0);
        TestSupport.idleUntil(() -> ((ImageView) movies.getChildAt(movies.getChildCount() - 1)
                .findViewById(R.id.movie_item_image)).getDrawable() != null);
        // lets the posters' fade-in finish on Robolectric's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StringBuilder line = new StringBuilder("hot-showing movies:");
        for (int i = 0; i < movies.getChildCount(); i++) {
            line.append("  ").append(((TextView) movies.getChildAt(i).findViewById(R.id.movie_item_name)).getText())
                    .append(' ').append(((TextView) movies.getChildAt(i).findViewById(R.id.movie_item_score)).getText());
        }
        // Prints the visible rows, then the adapter's full count.
        System.out.println(line + "  ... " + movies.getAdapter().getItemCount() + " in all");
        screenshot(main.getWindow().getDecorView(), new File("target/quickstart-movies.png"));
        server.stop();
    }

    private static void printGrid(String title, GridView grid) {
        StringBuilder line = new StringBuilder(title + ":");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            AppInfo info = (AppInfo) grid.getAdapter().getItem(i);
            line.append("  ").append(info.getAppName()).append(" (").append(info.getPackageName()).append(')');
        }
        System.out.println(line);
    }

    static void screenshot(View root, File file) throws Exception {
        // The view must be laid out: a zero width or height makes createBitmap throw
        // IllegalArgumentException. Real pixels come from NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
