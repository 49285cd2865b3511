/*
 * Exercises the movie lists and details opened from MainEntryActivity's options menu against
 * StandInServer, and DBManager's movie tables directly. The first setUp starts the server and
 * later ones get the same instance back; it is stopped once after the class. Each test waits for
 * the start scan and opens a main screen with no apps. Lists live in ShowMoviesInfoFragment inside
 * movie_fragment_container. Helpers open a list, wait for exact row counts, and reproduce a drag
 * that ends at the bottom so the next page loads. The fixed screen qualifier keeps the layout size
 * the same in every run.
 */
package cn.zalvebex.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.zalvebex.quickstart.db.DBManager;
import cn.zalvebex.quickstart.movie.model.MovieSubjectBean;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

/**
 * The movie lists and details against the stand-in server, with their rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MoviesTest {
    /**
     * Static so that one server serves every test of the class; setUp passes it back to
     * startServer for reuse.
     */
    private static StandInServer sServer;
    private Application mApp;
    private MainEntryActivity mMain;

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Returns the running server unchanged once one exists, so only the first test starts it.
        sServer = TestSupport.startServer(sServer);
        TestSupport.awaitStartScan();
        mApp = RuntimeEnvironment.getApplication();
        mMain = TestSupport.startMainScreen();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * The always-true condition makes idleUntil idle the looper once and return. The fragment is
     * then looked up in its container.
     */
    private ShowMoviesInfoFragment openList(int menuId) throws Exception {
        mMain.onOptionsItemSelected(new RoboMenuItem(menuId));
        TestSupport.idleUntil(() -> true);
        return (ShowMoviesInfoFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.movie_fragment_container);
    }

    private RecyclerView list() {
        return (RecyclerView) mMain.findViewById(R.id.hot_showing_recyclerView);
    }

    /**
     * Asserts that the adapter reaches exactly this count within idleUntil's window of about ten
     * seconds.
     */
    private void awaitRows(int count) throws Exception {
        assertTrue(TestSupport.idleUntil(() -> list().getAdapter().getItemCount() == count));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A user's drag that comes to rest at the end of the list. */
    private void scrollToEnd() throws Exception {
        // the previous page's worker clears its flag just after it has sent its result
        java.lang.reflect.Field loading = ShowMoviesInfoFragment.class.getDeclaredField("mLoadingMoreData");
        // The private flag is read by reflection on the fragment that is currently in the
        // container, and the scroll begins only once it reads false.
        loading.setAccessible(true);
        Object fragment = mMain.getSupportFragmentManager().findFragmentById(R.id.movie_fragment_container);
        assertTrue(TestSupport.idleUntil(() -> !loading.getBoolean(fragment)));
        // Jumps to the last item, then scrolls 10000 pixels further to reach the very bottom. Each
        // step is followed by one idle so the layout settles.
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        TestSupport.idleUntil(() -> true);
        list().scrollBy(0, 10000);
        TestSupport.idleUntil(() -> true);
        // setScrollState is reached by reflection. Setting DRAGGING and then IDLE reproduces the
        // state changes of a drag coming to rest.
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(list(), RecyclerView.SCROLL_STATE_DRAGGING);
        state.invoke(list(), RecyclerView.SCROLL_STATE_IDLE);
    }

    @Test
    public void hotShowingLoadsFromServerAndTapShowsDetails() throws Exception {
        ShowMoviesInfoFragment fragment = openList(MainEntryActivity.HOT_SHOWING_MOVIES_MENU);
        // The server's first page gives 15 rows, and the same 15 are stored under the hot-showing
        // type.
        awaitRows(15);
        View first = list().getChildAt(0);
        MovieInfo movie = DBManager.getInstance(mApp).getMovieInfo(
                ((MoviesInfoAdapter) list().getAdapter()).getMovieSubjectId(0));
        assertEquals(movie.getMovieName(), text(first, R.id.movie_item_name));
        // The score is shown as the plain string of the number.
        assertEquals("" + movie.getScore(), text(first, R.id.movie_item_score));
        assertEquals(15, DBManager.getInstance(mApp).getMoviesInfo(MoviesInfoManager.MOVIE_TYPE_HOT_SHOWING).size());

        // pull to refresh within the hour
        fragment.onRefresh();
        // A refresh within the hour only shows already_the_latest_tips, which is polled for.
        assertTrue(TestSupport.idleUntil(() ->
                mApp.getString(R.string.already_the_latest_tips).equals(ShadowToast.getTextOfLatestToast())));

        // The details view is found through one of its children, and its root is searched from
        // there.
        first.performClick();
        TestSupport.idleUntil(() -> true);
        View details = mMain.findViewById(R.id.movie_detail_name).getRootView();
        assertEquals(movie.getMovieName(), text(details, R.id.movie_detail_name));
        assertEquals("" + movie.getScore(), text(details, R.id.movie_detail_score));
        // The rating is the score halved, checked within 0.1: for example, a score of 8.0 shows
        // 4.0 stars.
        assertEquals((float) movie.getScore() / 2,
                ((RatingBar) details.findViewById(R.id.movie_detail_rating_bar)).getRating(), 0.1f);
        // Genres and countries are shown joined with "/".
        assertEquals(String.join("/", movie.getGenres()), text(details, R.id.movie_detail_movie_genres));
        assertEquals(String.join("/", movie.getMovieCountries()), text(details, R.id.movie_detail_countries));
        assertEquals(movie.getMovieYear(), text(details, R.id.movie_detail_years));
        assertEquals(movie.getMovieSummary(), text(details, R.id.movie_detail_summary));
        ImageView poster = (ImageView) details.findViewById(R.id.movie_detail_image);
        // The poster is polled for until a drawable is set.
        assertTrue(TestSupport.idleUntil(() -> poster.getDrawable() != null));

        // once the list is closed, the manager's news reaches it no more
        mMain.onBackPressed();
        // Two back presses: one for the details, one for the list.
        mMain.onBackPressed();
        TestSupport.idleUntil(() -> true);
        ShadowToast.reset();
        // The toast record is reset first, so a count of 0 after a direct reload proves that
        // nothing was shown.
        MoviesInfoManager.getInstance(mApp).initMovieInfo(MoviesInfoManager.MOVIE_TYPE_HOT_SHOWING);
        TestSupport.idleUntil(() -> true);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void downloadableShowsSourceTipsOnceAndListsTheListingsMovies() throws Exception {
        // the listing starts one link with 《, cuts one title short and names 海上灯塔 its own way
        List<String> names = MoviesInfoManager.getInstance(mApp).getNameList(mApp);
        // The listing yields 11 names, in its own order, with the link text 导航链接 left out.
        assertEquals(11, names.size());
        assertEquals("远山的回声", names.get(0));
        assertEquals("海上的灯塔", names.get(2));
        assertFalse(names.contains("导航链接"));

        openList(MainEntryActivity.DOWNLOADABLE_MOVIES_MENU);
        // The first opening shows the movie_source_tips dialog. Confirming it turns
        // needShowMovieSourceTips off, which is polled for.
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.movie_source_tips), shadowOf(tips).getMessage().toString());
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> !MoviesInfoManager.getInstance(mApp).needShowMovieSourceTips()));
        // the name that the search can't find doesn't hold the list up
        awaitRows(10);

        mMain.onBackPressed();
        // The dialog record is reset, so a null after reopening proves no second dialog.
        ShadowAlertDialog.reset();
        openList(MainEntryActivity.DOWNLOADABLE_MOVIES_MENU);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noNetworkShowsNetError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the list shows net_err in load_movies_tips instead of rows.
        shadowOf(cm).setActiveNetworkInfo(null);
        openList(MainEntryActivity.HOT_SHOWING_MOVIES_MENU);
        assertTrue(TestSupport.idleUntil(() ->
                mApp.getString(R.string.net_err).equals(text(mMain.getWindow().getDecorView(), R.id.load_movies_tips))));
    }

    /**
     * Builds beans through Gson for ids from..to-1, each keeping its JSON. For example,
     * subjects(23, 27, "新片") gives ids 23 to 26, titled 新片23 to 新片26.
     */
    private static List<MovieSubjectBean> subjects(int from, int to, String title) {
        List<MovieSubjectBean> beans = new ArrayList<MovieSubjectBean>();
        for (int i = from; i < to; i++) {
            String json = "{\"id\":\"" + i + "\",\"title\":\"" + title + i + "\",\"year\":\"2017\",\"summary\":\"\","
                    + "\"genres\":[],\"countries\":[],\"rating\":{\"average\":7.0},\"images\":{\"large\":null}}";
            MovieSubjectBean bean = new Gson().fromJson(json, MovieSubjectBean.class);
            bean.setJsonStr(json);
            beans.add(bean);
        }
        return beans;
    }

    @Test
    public void databasePagesNewestFirstAndInsertsOrUpdates() {
        DBManager db = DBManager.getInstance(mApp);
        // 25 rows under the hot-showing type, in pages of 20, newest first. Page 0 starts with 片24
        // and holds 20, page 1 holds 5, and page 2 and the empty downloadable type both return
        // null.
        db.insertMoviesInfo(subjects(0, 25, "片"), MoviesInfoManager.MOVIE_TYPE_HOT_SHOWING);
        assertEquals("片24", db.getMoviesInfo(1, 0).get(0).getMovieName());
        assertEquals(20, db.getMoviesInfo(1, 0).size());
        assertEquals(5, db.getMoviesInfo(1, 1).size());
        assertNull(db.getMoviesInfo(1, 2));
        assertNull(db.getMoviesInfo(MoviesInfoManager.MOVIE_TYPE_DOWNLOADABLE));

        // ids already read are updated in place, new ids inserted
        db.updateDatabase(subjects(23, 27, "新片"), MoviesInfoManager.MOVIE_TYPE_DOWNLOADABLE);
        // Ids 23 and 24 existed, so they take the new titles; 25 and 26 are new. The downloadable
        // type lists all 4, while the hot-showing pages still sum to 25.
        assertEquals("新片24", db.getMovieInfo("24").getMovieName());
        assertEquals(4, db.getMoviesInfo(MoviesInfoManager.MOVIE_TYPE_DOWNLOADABLE).size());
        assertEquals(25, db.getMoviesInfo(1, 0).size() + db.getMoviesInfo(1, 1).size());
        // After the static clear, an id read before is gone from the table.
        DBManager.clearMoviesSubject(mApp);
        assertNull(db.getMovieInfo("24"));
        // ids read before the clear are inserted again
        db.updateDatabase(subjects(23, 27, "新片"), MoviesInfoManager.MOVIE_TYPE_DOWNLOADABLE);
        // The same update now inserts 24 again instead of looking for a row to update.
        assertEquals("新片24", db.getMovieInfo("24").getMovieName());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageThenNoMoreData() throws Exception {
        // 25 stored rows: the first page shows 20. One scroll to the end loads the remaining 5. A
        // second scroll adds one footer row, making 26.
        DBManager.getInstance(mApp).insertMoviesInfo(subjects(0, 25, "片"), MoviesInfoManager.MOVIE_TYPE_HOT_SHOWING);
        openList(MainEntryActivity.HOT_SHOWING_MOVIES_MENU);
        awaitRows(20);

        scrollToEnd();
        awaitRows(25);
        scrollToEnd();
        awaitRows(26);
        // Scrolls to index 25, the footer, so that it is laid out before its movie_no_more_data
        // text is read.
        list().scrollToPosition(25);
        assertTrue(TestSupport.idleUntil(() -> list().findViewById(R.id.movie_foot_text) != null
                && mApp.getString(R.string.movie_no_more_data).equals(
                        text(list(), R.id.movie_foot_text))));
    }
}
