/*
 * Loads two kinds of movie lists, type 1 and type 2, from rows stored through DBManager when there
 * are any, and otherwise from the network. It reports each outcome to the callback as an integer
 * code. getMovieInfos reads the database first; on an empty result, initMovieInfo checks
 * connectivity and an hourly limit before getMovieInfosFromNet picks a fetcher. Each fetcher runs
 * one thread per movie, waits on a CountDownLatch, writes the subjects to the database, then
 * reloads the cache from it and sends code 1. One shared instance holds the caches, the callback
 * list and the refreshing flag.
 */
package cn.zalvebex.quickstart;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.zalvebex.quickstart.db.DBManager;
import cn.zalvebex.quickstart.movie.model.MovieSearchedResultBean;
import cn.zalvebex.quickstart.movie.model.MovieSubjectBean;
import cn.zalvebex.quickstart.movie.model.MoviesInTheaters;
import cn.zalvebex.quickstart.movie.model.SubjectsBean;
import cn.zalvebex.quickstart.util.ConnectivityManagerUtils;
import cn.zalvebex.quickstart.util.HttpUtils;
import cn.zalvebex.quickstart.util.LogUtils;
import cn.zalvebex.quickstart.util.SharedPreferencesUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * get movies info: hot showing, downloadable movies info
 */
public class MoviesInfoManager {
    private static final String TAG = "MoviesInfoManager";
    /**
     * Type codes that are passed through to DBManager and also form the prefix of the last-update
     * preference key.
     */
    public static final int MOVIE_TYPE_HOT_SHOWING = 1;
    public static final int MOVIE_TYPE_DOWNLOADABLE = 2;

    private static final String PRE_KEY_NEED_SHOW_MOVIE_SOURCE_TIPS = "pre_key_need_show_movie_source_tips";
    private final String KEY_MOVIES_IN_THEATERS = "key_movies_in_theaters";
    private Context mContext;
    private List<MovieInfo> mHotShowingMoviesInfo; // use local cache data firstly
    private List<MovieInfo> mDownloadableMoviesInfo;
    /**
     * Holds at most one callback, because addCallback clears the list before adding. A
     * CopyOnWriteArrayList lets notifyCallbacks iterate a snapshot while other threads add or
     * remove.
     */
    private List<Callback> mCallbacks;
    /**
     * Joined after a type code to form a per-type key: type 1 gives
     * "1_pre_key_last_update_suffix". canUpdateFromNet reads this key and updatePreTime writes it.
     */
    private static final String PRE_KEY_LAST_UPDATE_SUFFIX = "_pre_key_last_update_suffix";
    private SharedPreferences mSharedPreferences;
    /**
     * True only while getMovieInfosFromNet runs; initMovieInfo reads it to choose between codes 10
     * and 6 when the hourly limit blocks a fetch.
     */
    private boolean mIsRefreshing;
    private static MoviesInfoManager ourInstance;

    /**
     * The first caller's context fixes the instance; contexts passed on later calls are ignored.
     */
    public static MoviesInfoManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new MoviesInfoManager(context);
        }

        return ourInstance;
    }

    private MoviesInfoManager(Context context) {
        mContext = context.getApplicationContext(); // get application context, notice memory leak
        mCallbacks = new CopyOnWriteArrayList<>();
        // This private file holds only the source-tips flag; last-update times are read and
        // written through SharedPreferencesUtils instead.
        mSharedPreferences = mContext.getSharedPreferences("movie_info_sp", Context.MODE_PRIVATE);
    }

    /**
     * A callback not already held replaces any previous one; a null callback, or one already
     * present, leaves the list as it is. Returns the shared instance so calls can be chained.
     */
    public MoviesInfoManager addCallback(Callback callback) {
        if (callback != null) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.clear();
                mCallbacks.add(callback);
            }
        }


        return ourInstance;
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * entry for use to get the movies info, from local db first, otherwise from net
     */
    public List<MovieInfo> getMovieInfos(int type) {
        // When the database already holds rows for the type, they become the cache and code 9 is
        // sent. Only an empty or null result leads to initMovieInfo, so while local rows exist the
        // hourly limit and the network are never consulted.
        List<MovieInfo> tmp = getMoviesInfoFromLocal(type); // get from local db first
        if (tmp != null && tmp.size() != 0) {
            if (type == MOVIE_TYPE_HOT_SHOWING) {
                mHotShowingMoviesInfo = tmp;
            } else {
                mDownloadableMoviesInfo = tmp;
            }
            notifyCallbacks(9); // local cache
        } else {
            tmp = initMovieInfo(type); // get movies info
        }

        return tmp;
    }

    /**
     * Returns null unless a network fetch actually runs. Callers learn why through the code sent:
     * 3 for no connection, 4 for a fetch starting, 10 for a fetch already running, 6 for a last
     * update under an hour ago.
     */
    public List<MovieInfo> initMovieInfo(int type) {
        List<MovieInfo> tmp = null;
        if (!ConnectivityManagerUtils.isNetworkAvailable(mContext)) {
            notifyCallbacks(3); // network not available
        } else {
            if (canUpdateFromNet(type)) {
                notifyCallbacks(4); // loading from net
                tmp = getMovieInfosFromNet(type);
            } else {
                if (mIsRefreshing) {
                    notifyCallbacks(10); // refreshing
                } else {
                    notifyCallbacks(6); // updated within one hour, not refreshing
                }
            }
        }

        return tmp;
    }

    /**
     * Returns the in-memory list for the type without touching the database. The result is null
     * for an unknown type or before any load has filled it.
     */
    public List<MovieInfo> getMoviesInfoLocalCache(int type) {
        List<MovieInfo> tmp = null;
        switch (type) {
            case MOVIE_TYPE_HOT_SHOWING:
                tmp = mHotShowingMoviesInfo;
                break;
            case MOVIE_TYPE_DOWNLOADABLE:
                tmp = mDownloadableMoviesInfo;
                break;
            default:
                break;
        }

        return tmp;
    }

    /**
     * Synchronized, so two fetches on this instance run one after the other, and mIsRefreshing
     * stays true for the whole fetch. An unknown type returns an empty list.
     */
    private synchronized List<MovieInfo> getMovieInfosFromNet(int type){
        LogUtils.logd(TAG, "getMovieInfosFromNet json type:" + type);
        List<MovieInfo> ret = new ArrayList<>();
        mIsRefreshing = true;
        switch (type) {
            case MOVIE_TYPE_HOT_SHOWING:
                ret = getHotShowingMoviesInfoFromNet();
                break;
            case MOVIE_TYPE_DOWNLOADABLE:
                ret = getDownloadableMoviesInfoFromNet();
                break;
            default:
                break;
        }
        mIsRefreshing = false;

        return ret;
    }

    /**
     * construct movie info list for fragment downloadablefragment using.
     */
    private List<MovieInfo> getDownloadableMoviesInfoFromNet() {
        final List<MovieInfo> ret = new ArrayList<>();
        // Both arrays have 20 slots. getNameList yields at most 11 names, so each name index maps
        // to its own slot.
        final MovieInfo[] results = new MovieInfo[20];
        final Object lock = new Object();
        // getNameList always returns a list, never null. An empty list gives a latch count of
        // zero, so the wait returns at once and code 2 is sent.
        List<String> nameList = getDownloadableMovieNameListFromNet(); // get movies name in string array
        final List<MovieSubjectBean> subjectList = new ArrayList<>();
        final MovieSubjectBean[] subjects = new MovieSubjectBean[20];
        // Maps movie ID to title so that two names resolving to the same ID store the movie only
        // once; the first worker to reach the lock keeps it.
        final HashMap<String, String> moviesIdMap = new HashMap<>();
        if (nameList != null) {
            // One count per name. Each worker counts down when it ends, whatever its search
            // returned, so the wait ends as soon as every worker has finished.
            CountDownLatch countDownLatch = new CountDownLatch(nameList.size());
            int index = 0;
            for (final String movieName :
                    nameList) {
                final int arrayIndex = index;
                // Each thread searches by name and picks a subject. It then fetches that subject's
                // details with the same client before taking the lock to store them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(HttpUtils.getSearchMoviesUri(movieName)).build();
                        try {
                            Response response = client.newCall(request).execute();
                            if (response != null && response.code() == 200) {
                                String jsonString = response.body().string();
                                LogUtils.logd(TAG, "getDownloadableMoviesInfoFromNet response str: " + jsonString);
                                Gson gson = new Gson();
                                MovieSearchedResultBean resultBean = gson.fromJson(jsonString, MovieSearchedResultBean.class);
                                // A search counts only when it reports a positive total and a
                                // non-empty subject list; otherwise the name contributes nothing.
                                if (resultBean != null && resultBean.getTotal() > 0 && resultBean.getSubjects().size() > 0) {
                                    LogUtils.logd(TAG, "searched movies count:" + resultBean.getCount());
                                    String retMovieId = "";
                                    for (SubjectsBean bean :
                                            resultBean.getSubjects()) {
                                        LogUtils.logd(TAG, "from net movie title:" + bean.getTitle());
                                        // An exact match on either title or original title wins;
                                        // with no match, the first search result is taken.
                                        if (movieName.equals(bean.getTitle())
                                                || movieName.equals(bean.getOriginal_title())) {
                                            retMovieId = bean.getId();
                                            break;
                                        }
                                    }
                                    if (TextUtils.isEmpty(retMovieId)) {
                                        retMovieId = resultBean.getSubjects().get(0).getId();
                                    }
                                    MovieSubjectBean bean = getMovieInfoById(client, retMovieId);
                                    if (bean != null) {
                                        synchronized (lock) {
                                            if (moviesIdMap.containsKey(retMovieId) == false) {
                                                moviesIdMap.put(retMovieId, bean.getTitle());
                                                // Slots fill from the back: name index 0 lands in
                                                // slot 19 and index 1 in slot 18. The scan below
                                                // therefore puts later names first in the returned
                                                // list.
                                                subjects[subjects.length - 1 - arrayIndex] = bean;
                                                MovieInfo info = new MovieInfo(bean);
                                                results[results.length - 1 - arrayIndex] = info;
                                                LogUtils.logd(TAG, "result movie info:" + info);
                                            } else {
                                                Log.w(TAG, "getDownloadableMoviesInfoFromNet contains title:" + bean.getTitle());
                                            }
                                        }
                                    }
                                }
                            }
                            response.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                }).start();
                index++;
            }

            try {
                // Waits at most 30 seconds. Slots left empty by failed, unmatched, duplicate or
                // unfinished searches are skipped below.
                countDownLatch.await(30000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (MovieInfo info :
                    results) {
                if (info != null) {
                    ret.add(info);
                }
            }
            for (MovieSubjectBean bean :
                    subjects) {
                if (bean != null) {
                    subjectList.add(bean);
                }
            }

            // The database and cache are touched only when at least one movie was found; otherwise
            // code 2 is sent and the empty list is returned.
            if (ret.size() > 0) {
                updateDBViaNetAndNotifyCallback(MOVIE_TYPE_DOWNLOADABLE, subjectList);
            } else {
                notifyCallbacks(2);
            }
        }

        return ret;
    }

    /**
     * Fetches one subject's detail JSON, parses it with Gson and keeps the raw JSON on the bean
     * via setJsonStr. Returns null on a non-200 reply or any exception, which callers treat as no
     * result.
     */
    private MovieSubjectBean getMovieInfoById(OkHttpClient client, String movieId) {
        MovieSubjectBean subject = null;
        Request subjectReq = new Request.Builder().url(HttpUtils.getMovieSubjectUri(movieId)).build();
        try {
            Gson gson = new Gson();
            Response subjectResponse = client.newCall(subjectReq).execute();
            if (subjectResponse != null && subjectResponse.code() == 200) {
                String movieSubjectJsonStr = subjectResponse.body().string();
                LogUtils.logd(TAG, "subject response:" + movieSubjectJsonStr);
                MovieSubjectBean movieSubjectBean = gson.fromJson(movieSubjectJsonStr, MovieSubjectBean.class);
                subject = movieSubjectBean;
                movieSubjectBean.setJsonStr(movieSubjectJsonStr);
            }
            subjectResponse.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subject;
    }

    /**
     * get movie name list
     */
    private List<String> getDownloadableMovieNameListFromNet() {
        return getNameList(mContext);
    }

    /**
     * Downloads the page at the address from getDownloadableMoviesAddress and decodes it as
     * GB2312. Names are collected from link texts inside the first div with class co_content8.
     * Returns an empty list when the address is empty or a request step fails.
     */
    public List<String> getNameList(Context context) {
        List<String> nameList = new ArrayList<>();

        try {
            String docAddress = getDownloadableMoviesAddress();
            if (!TextUtils.isEmpty(docAddress)) {
                OkHttpClient client = HttpUtils.getOkHttpClient();
                Request request = new Request.Builder().url(docAddress).build();
                Response response = client.newCall(request).execute();
                if (response != null && response.code() == 200) {
                    String docContent = new String(response.body().bytes(), "GB2312");
                    Document doc = Jsoup.parse(docContent);
                    Elements elements = doc.select("div.co_content8");
                    if (elements != null && elements.size() > 0) {
                        Element element = elements.get(0);
                        if (element != null) {
                            // The selected div is parsed again as its own document, so the link
                            // search stays inside it.
                            Document div = Jsoup.parse(element.toString());
                            Elements links = div.select("a[href]");
                            if (links != null) {
                                for (Element e :
                                        links) {
                                    String movieTitle = e.getElementsByTag("a").text();
                                    LogUtils.logd(TAG, "getNameList movieTitle: " + movieTitle);
                                    // Titles without a 》 after the 《 are skipped.
                                    int nameStart = movieTitle.indexOf("《");
                                    int nameEnd = movieTitle.indexOf("》", nameStart);
                                    if (nameStart >= 0 && nameEnd > 0) {
                                        // For link text "Top《Name》HD", the substring between the
                                        // two marks is "Name".
                                        String movieName = movieTitle.substring(nameStart + 1, nameEnd);
                                        LogUtils.logd(TAG, "getNameList movieName: " + movieName);
                                        // The size check runs before adding, so sizes 0 through 10
                                        // still admit a name and the list stops at 11 entries.
                                        if (movieName != null && nameList.size() <= 10) {
                                            nameList.add(movieName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return nameList;
    }

    /**
     * construct movie info list for showing in MovieFragment
     */
    private List<MovieInfo> getHotShowingMoviesInfoFromNet() {
        // Fetches the in-theaters list once, then loads full details for at most its first 15
        // subjects on parallel threads.
        final List<MovieInfo> ret = new ArrayList<>();
        final Object listLock = new Object();
        OkHttpClient client = HttpUtils.getOkHttpClient();
        Request request = new Request.Builder().url(HttpUtils.getMoviesInTheatersUri()).build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null && response.code() == 200) {
                String jsonString = response.body().string();
                LogUtils.logd(TAG, "response json:" + jsonString);
                Gson gson = new Gson();
                MoviesInTheaters moviesInTheaters = gson.fromJson(jsonString, MoviesInTheaters.class);
                if (moviesInTheaters != null) {
                    LogUtils.logd(TAG, "movies count:" + moviesInTheaters.getCount());
                    final List<MovieSubjectBean> subjectList = new ArrayList<>();
                    // A null subject list throws here, and the catch below turns that into an
                    // empty result with no callback.
                    final int moviesCount = moviesInTheaters.getSubjects().size();
                    final int processCount;
                    if (moviesCount > 15) {
                        processCount = 15; // limit the count of movies to process
                    } else {
                        processCount = moviesCount;
                    }
                    CountDownLatch countDownLatch = new CountDownLatch(processCount);
                    int index = 0;
                    for (final SubjectsBean subject :
                            moviesInTheaters.getSubjects()) {
                        // With 20 subjects, processCount is 15, so the loop breaks when index
                        // reaches 15 and exactly 15 threads start.
                        if (index > processCount - 1) {
                            LogUtils.logd(TAG, "process movies count:" + index);
                            break;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.logd(TAG, "from net movie title:" + subject.getTitle());
                                OkHttpClient client = new OkHttpClient();
                                MovieSubjectBean subjectBean = getMovieInfoById(client, subject.getId());
                                if (subjectBean != null) {
                                    // Unlike the downloadable path, results are appended in
                                    // completion order and duplicate IDs are not filtered.
                                    synchronized (listLock) {
                                        subjectList.add(subjectBean);
                                        MovieInfo info = new MovieInfo(subjectBean);
                                        ret.add(info);
                                    }
                                }
                                countDownLatch.countDown();
                            }
                        }).start();
                        index++;
                    }

                    try {
                        // Waits at most 120 seconds before the collected list is checked and
                        // written.
                        countDownLatch.await(120000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (ret.size() > 0) {
                        updateDBViaNetAndNotifyCallback(MOVIE_TYPE_HOT_SHOWING, subjectList);
                    } else {
                        notifyCallbacks(2);
                    }
                }
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Writes the fetched subjects, then rereads the database so that the cache holds the stored
     * rows rather than the fetched objects. Code 1 is sent last.
     */
    private void updateDBViaNetAndNotifyCallback(int type, List<MovieSubjectBean> moviesInfoList) {
        LogUtils.logd(TAG, "movies info notify callback");
        // update db
        updateDatabase(type, moviesInfoList);
        List<MovieInfo> local = getMoviesInfoFromLocal(type);
        if (MOVIE_TYPE_HOT_SHOWING == type) {
            mHotShowingMoviesInfo = local;
        } else if (MOVIE_TYPE_DOWNLOADABLE == type) {
            mDownloadableMoviesInfo = local;
        }
        notifyCallbacks(1); // update UI
    }

    /**
     * update database with inserting movies info or updating movies info
     *
     * @param type
     * @param moviesInfoList
     */
    private void updateDatabase(int type, List<MovieSubjectBean> moviesInfoList) {
        // Inserts when the database has no rows for the type; otherwise passes the list to
        // DBManager.updateDatabase.
        List<MovieInfo> local = getMoviesInfoFromLocal(type);
        if (local == null || local.size() == 0) {
            DBManager.getInstance(mContext).insertMoviesInfo(moviesInfoList, type);
        } else {
            DBManager.getInstance(mContext).updateDatabase(moviesInfoList, type); // update db
        }
    }

    /**
     * Codes sent: 1 updated from the network, 2 network fetch empty, 3 no network, 4 loading, 5 no
     * more local pages, 6 updated within the hour, 9 local cache, 10 refreshing. This runs on the
     * caller's thread, which may be the background thread from getMoviesInfoFromNetAsync, so a
     * callback that touches views must move to the main thread itself.
     */
    private void notifyCallbacks(int type) {
        if (mCallbacks != null) {
            for (Callback c :
                    mCallbacks) {
                c.updateCallback(type);
            }
        }
    }

    /**
     * get movies info from local database
     */
    private List<MovieInfo> getMoviesInfoFromLocal(int type) {
        return DBManager.getInstance(mContext).getMoviesInfo(type);
    }

    /**
     * get movies info from local database with page
     *
     * @param type
     * @param page
     */
    private List<MovieInfo> loadMoviesInfoFromLocal(int type, int page) {
        return DBManager.getInstance(mContext).getMoviesInfo(type, page);
    }

    /**
     * load a page of movies info from local and append it to the cache
     *
     * @param type
     */
    public boolean updateCacheFromLocal(int type, int page) {
        // Expects the cache list for the type to be set already, for example by getMovieInfos, and
        // appends the page to it. Returns false with code 5 once a page comes back empty.
        boolean ret = true;
        List<MovieInfo> local = loadMoviesInfoFromLocal(type, page);
        if (local != null && local.size() != 0) {
            // Any type other than 1 is treated as the downloadable list here.
            if (type == MOVIE_TYPE_HOT_SHOWING) {
                mHotShowingMoviesInfo.addAll(local);
            } else {
                mDownloadableMoviesInfo.addAll(local);
            }
            notifyCallbacks(9); // local cache
        } else {
            notifyCallbacks(5); // all data loaded
            ret = false;
        }

        return ret;
    }

    /**
     * get the address of the page listing downloadable movies
     */
    private static String getDownloadableMoviesAddress() {
        // Returns null when the request fails or the reply is not 200; both IOException and any
        // other exception leave it null.
        String address = null;

        OkHttpClient client = HttpUtils.getOkHttpClient();
        Request request = new Request.Builder()
                .url("http://git.example/example-user/TestQuickStart/raw/master/moviesServer.txt?dir=0&filepath=moviesServer.txt")
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null && response.code() == 200) {
                // Decoded with the platform default charset. After trimming, every newline is
                // removed, so a body of " abc\n" becomes "abc".
                String content = new String(response.body().bytes());
                if (content != null) {
                    content = content.trim();
                    address = content.replace("\n", "");
                }
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        return address;
    }

    /**
     * movies of the given type may be updated from net once an hour has passed since the last update
     */
    public boolean canUpdateFromNet(int movieDisplayType) {
        // A missing key reads as 0, so the first check always allows a fetch. A last update at
        // 1,000,000 ms allows the next fetch from 4,600,000 ms on.
        long preTime = SharedPreferencesUtils.getMoviePrefLongValue(mContext, movieDisplayType + PRE_KEY_LAST_UPDATE_SUFFIX, 0l);
        return preTime + 3600000L <= System.currentTimeMillis();
    }

    public void updatePreTime(int movieDisplayType) {
        // Stores the current time as the last-update time that canUpdateFromNet compares against.
        SharedPreferencesUtils.putMoviePrefLongKey(mContext.getApplicationContext(), movieDisplayType + PRE_KEY_LAST_UPDATE_SUFFIX, System.currentTimeMillis());
    }

    /**
     * Reads directly from the database by subject ID, ignoring the in-memory caches, and uses the
     * context passed in.
     */
    public MovieInfo getMovieInfo(Context context, String subjectId) {

        return DBManager.getInstance(context).getMovieInfo(subjectId);
    }

    /**
     * get movie data from net via async request
     * @param type
     */
    public void getMoviesInfoFromNetAsync(final int type) {
        // The list initMovieInfo returns is discarded here; results reach callers only through
        // callback codes and the refreshed cache.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initMovieInfo(type);
            }
        }).start();
    }

    public interface Callback {
        void updateCallback(int type);
    }

    public boolean needShowMovieSourceTips() {
        // Defaults to true until setNoNeedShowMovieSourceTips stores false.
        return mSharedPreferences.getBoolean(PRE_KEY_NEED_SHOW_MOVIE_SOURCE_TIPS, true);
    }

    public void setNoNeedShowMovieSourceTips() {
        // commit writes synchronously, so the flag is stored before the method returns.
        mSharedPreferences.edit().putBoolean(PRE_KEY_NEED_SHOW_MOVIE_SOURCE_TIPS, false).commit();
    }
}
