/*
 * Keeps two SQLite tables in one database: movie entries stored as JSON per subject ID with a flag
 * column per movie type, and one row per app with its name, version, favorite type, open count and
 * a sync flag. A single shared instance owns the DBHelper that creates and upgrades both tables.
 * Movie reads fill movieIdMap, and updateDatabase later uses that map to choose between insert and
 * update. insertAppInfo and updateAppInfo always set the sync flag to 1, getNeedSyncAppsInfoFromDB
 * returns those rows, and clearAppsInfoSyncFlag sets them back to 0. The static methods reconcile
 * the app table with the installed apps and with the server's favorites.
 */
package cn.zalvebex.quickstart.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import cn.zalvebex.quickstart.AllAppsInfo;
import cn.zalvebex.quickstart.AppInfo;
import cn.zalvebex.quickstart.MovieInfo;
import cn.zalvebex.quickstart.MoviesInfoManager;
import cn.zalvebex.quickstart.movie.model.MovieSubjectBean;
import cn.zalvebex.quickstart.util.LogUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 电影数据和APPs信息的本地数据库管理
 */
public class DBManager {
    /**
     * Shared instance, created lazily by getInstance and never replaced afterwards.
     */
    private static DBManager sInstance;
    private static final String TAG = DBManager.class.getSimpleName();
    private Context mContext;
    private DBHelper mDBHelper;
    /**
     * Rows per page in getMoviesInfo; page n starts at row n * 20 of the newest-first ordering.
     */
    private static final int PAGE_COUNT = 20;
    private final String APP_DB_NAME = "movies_db";
    /**
     * Raising this makes DBHelper.onUpgrade run on existing databases; onUpgrade only acts when
     * the old version is 1.
     */
    private final int APP_DB_VERSION = 2;
    
    private final String MOVIE_SUBJECT_TABLE_NAME = "movie_subject";
    /**
     * The apps_info table reuses this name for its own autoincrement key.
     */
    private final String MOVIE_SUBJECT_TABLE_ID = "_id";
    private final String MOVIE_SUBJECT_ID = "subject_id";
    private final String MOVIE_SUBJECT_JSON_STR = "subject_json_str";
    /**
     * Each movie type has its own flag column, chosen by getMovieFlagString; a row stores the type
     * number in the column for the type it was written with.
     */
    private final String MOVIE_IN_THEATERS_FLAG = "movie_in_theaters_flag";
    private final String MOVIE_DOWNLOADABLE_FLAG = "movie_downloadable_flag";
    
    // APPs信息
    private final String APPS_INFO_TABLE_NAME = "apps_info";
    private final String APP_PACKAGE_NAME = "app_package_name";
    private final String APP_LOCAL_NAME = "app_local_name";
    private final String APP_VERSION_NAME = "app_version_name";
    private final String APP_USED_TYPE = "app_is_favorite";
    private final String APP_USE_COUNT = "app_use_count";
    private final String APP_SYNC_FLAG = "app_sync_flag";
    /**
     * Cursor column positions in apps_info: _id is 0, and the other columns follow in the order
     * createAppsInfoTable declares them, so adding a column anywhere but the end would shift
     * these.
     */
    public static final int APPS_PACKAGE_NAME_INDEX = 1;
    public static final int APPS_LOCAL_NAME_INDEX = 2;
    public static final int APPS_VERSION_NAME_INDEX = 3;
    public static final int APPS_USED_TYPE_INDEX = 4;
    public static final int APPS_USE_COUNT_INDEX = 5;
    public static final int APPS_SYNC_FLAG_INDEX = 6;
    
    // 数据库查询到的数据缓存到内存里供比较的Map
    private Map<String, Integer> movieIdMap = new Hashtable<String, Integer>();

    /**
     * Only stores the context and creates the helper; SQLiteOpenHelper opens, creates or upgrades
     * the file on the first getReadableDatabase or getWritableDatabase call.
     */
    private DBManager(Context context){
        mContext = context;
        // 第一个参数:Context,上下文对象
        // 第二个参数：数据库名称
        // 第三个参数：游标工厂
        // 第四个参数：版本号
        mDBHelper = new DBHelper(mContext, APP_DB_NAME, null, APP_DB_VERSION);
        
    }

    public static DBManager getInstance(Context context){
        // Locking the class means concurrent first callers build only one instance; the context
        // passed by the first caller is the one kept for all later calls.
        synchronized (DBManager.class) {
            if (sInstance == null) {
                sInstance = new DBManager(context);
            }
        }
        return sInstance;
    }
    /**
     * 根据类型获取缓存的Movie数据
     */
    public List<MovieInfo> getMoviesInfo(int type){
        // Returns the first page, the 20 newest rows of that type.
        return getMoviesInfo(type, 0);
    }

    /**
     * 根据类型获取缓存的Movie数据
     *
     * @param type　待查询的电影类型
     * @param pageIndex　电影缓存数据分页的索引
     */
    public List<MovieInfo> getMoviesInfo(int type, int pageIndex){
        LogUtils.logd(TAG, "getMoviesInfo");
        List<MovieInfo> movieInfoList = null;
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // 第一个参数：表名
        // 第二个参数：要查询的列名
        // 第三个参数：查询条件
        // 第四个参数：查询条件的参数
        // 第五个参数：对查询后的结果进行分组
        // 第六个参数：对分组结果的过滤
        // 第七个参数：对查询结果的进行排序
        // 第八个参数：对查询的结果进行分页
        String selection = getMovieFlagString(type) + "=?";
        String[] selectionArgs = { String.valueOf(type)};
        // Builds SQLite's "offset,count" limit: pageIndex 2 gives "40,20", which skips 40 rows and
        // returns up to 20.
        String limitOffsetStr = pageIndex * PAGE_COUNT + "," + PAGE_COUNT;
        // 逆序，从最新的开始显示
        String sortOrder = MOVIE_SUBJECT_TABLE_ID + " desc";
        Cursor cursor = null;
        try{
            cursor = db.query(MOVIE_SUBJECT_TABLE_NAME, null, selection, selectionArgs, null, null, sortOrder, limitOffsetStr);
            // The list stays null, not empty, when no row matches or the query throws, so callers
            // must check for null.
            if(null != cursor && cursor.getCount() > 0){
                movieInfoList = new ArrayList<MovieInfo>();
                Gson gson = new Gson();
                while(cursor.moveToNext()){
                    // A null column list selects every column, so indexes 0, 1 and 2 are _id,
                    // subject_id and the JSON text, in the order createMovieSubjectTable declares
                    // them.
                    int dbId = cursor.getInt(0);
                    String subjectId = cursor.getString(1);
                    String jsonString = cursor.getString(2);
                    // 正常情况下电影的ID是不会重复的
                    if(!movieIdMap.containsKey(subjectId)){
                        // Records the first _id seen per subject ID; updateDatabase later updates,
                        // rather than inserts, any movie read here.
                        movieIdMap.put(subjectId, dbId);
                    }
                    // A JSON parse failure lands in the catch below, and the method then returns
                    // the movies parsed before it.
                    MovieSubjectBean myMovieSubjectBean = gson.fromJson(jsonString, MovieSubjectBean.class);
                    LogUtils.logd(TAG, "getMoviesInfo movie title:" + myMovieSubjectBean.getTitle() + " _id:" + dbId);
                    MovieInfo movieInfo = new MovieInfo(myMovieSubjectBean);
                    movieInfoList.add(movieInfo);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return movieInfoList;
    }
    /**
     * 测试用打印数据库数据
     */
    public void testPrintDB(){
        // Reads the third page (up to 20 rows after the first 40) of MOVIE_TYPE_HOT_SHOWING
        // movies; the rows are only logged inside getMoviesInfo, and the list is discarded.
        getMoviesInfo(MoviesInfoManager.MOVIE_TYPE_HOT_SHOWING, 2);
    }

    /**
     * 插入多部电影数据
     *
     * @param movieSubjectBeanList 待插入的影片名单
     * @param type 影片类型
     * @return 写入的电影数目
     */
    public long insertMoviesInfo(List<MovieSubjectBean> movieSubjectBeanList, int type){
        long ret = 0;
        if(movieSubjectBeanList != null){
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            db.beginTransaction(); // 手动设置开始事务
            // The catch below logs any exception and skips setTransactionSuccessful, so
            // endTransaction rolls back the whole batch; nothing is rethrown.
            try{
                // 批量处理操作
                String typeStr = String.valueOf(type);
                for(MovieSubjectBean myMovieSubject : movieSubjectBeanList){
                    ContentValues values = new ContentValues();
                    values.put(MOVIE_SUBJECT_ID, myMovieSubject.getId());
                    values.put(MOVIE_SUBJECT_JSON_STR, myMovieSubject.getJsonStr());
                    // Only the flag column for this type is set and the other type's column stays
                    // null, so the row is returned only by getMoviesInfo for this type.
                    values.put(getMovieFlagString(type), typeStr);
                    long rowId = db.insert(MOVIE_SUBJECT_TABLE_NAME, null, values);
                    ret++;
                    LogUtils.logd(TAG, "set movie subject title:" + myMovieSubject.getTitle() + "row id:" + rowId);
                }
                db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
                LogUtils.logd(TAG, "insert movie subjects count:" + ret);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                db.endTransaction(); // 处理完成
            }
        }
        return ret;
    }

    /**
     * 更新多部电影数据
     *
     * @param movieSubjectBeanList 待更新的影片名单
     * @param type 影片类型
     * @return 更新的记录数目
     */
    public long updateMoviesInfo(List<MovieSubjectBean> movieSubjectBeanList, int type){
        long ret = 0;
        if(movieSubjectBeanList != null){
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            db.beginTransaction(); // 手动设置开始事务
            try{
                // 批量处理操作
                String whereClause = MOVIE_SUBJECT_ID + "=?";
                String typeStr = String.valueOf(type);
                for(MovieSubjectBean movieSubjectBean : movieSubjectBeanList){
                    String[] whereArgs = { movieSubjectBean.getId()};
                    ContentValues values = new ContentValues();
                    values.put(MOVIE_SUBJECT_JSON_STR, movieSubjectBean.getJsonStr());
                    values.put(getMovieFlagString(type), typeStr);
                    // Matches by subject ID, so every row with that ID is rewritten and counted.
                    // The other type's flag column keeps its stored value, so one movie can carry
                    // both flags.
                    long count = db.update(MOVIE_SUBJECT_TABLE_NAME, values, whereClause, whereArgs);
                    ret += count;
                    LogUtils.logd(TAG, "update movie subject title:" + movieSubjectBean.getTitle());
                }
                db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
                LogUtils.logd(TAG, "update movie subjects count:" + ret);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                db.endTransaction(); // 处理完成
            }
        }
        return ret;
    }
    /**
     * 根据类型获取存放影片信息到数据库里的字段函数
     */
    private String getMovieFlagString(int type){
        // Any type other than the two known ones falls back to the in-theaters column; for
        // example, type 7 is stored and queried as the value 7 under MOVIE_IN_THEATERS_FLAG.
        String movieFlag = MOVIE_IN_THEATERS_FLAG;
        switch (type) {
        case MoviesInfoManager.MOVIE_TYPE_HOT_SHOWING:
            movieFlag = MOVIE_IN_THEATERS_FLAG;
            break;
        case MoviesInfoManager.MOVIE_TYPE_DOWNLOADABLE:
            movieFlag = MOVIE_DOWNLOADABLE_FLAG;
            break;
        default:
            break;
        }
        return movieFlag;
    }
    /**
     * 根据传递的影片名单更新数据表
     * 在数据容器movieIdMap存在的影片就更新否则插入
     *
     * @param movieSubjectBeanList 待插入或更新数据的影片名单
     * @param type 影片类型
     * @return 更新的影片数量
     */
    public long updateDatabase(List<MovieSubjectBean> movieSubjectBeanList, int type){
        long ret = 0;
        if(movieSubjectBeanList != null){
            // 在缓存中找到的待更新列表
            List<MovieSubjectBean> updateList = new ArrayList<MovieSubjectBean>();
            // 在缓存中找不到的待插入列表
            List<MovieSubjectBean> insertList = new ArrayList<MovieSubjectBean>();
            for(MovieSubjectBean movieSubject : movieSubjectBeanList){
                // insertMoviesInfo does not add to movieIdMap, so an ID counts as existing only
                // after a getMoviesInfo read has returned it since the last clearMoviesSubject.
                if(movieIdMap.containsKey(movieSubject.getId())){
                    updateList.add(movieSubject);
                }else{
                    insertList.add(movieSubject);
                }
            }
            // Inserts run before updates, each batch in its own transaction; the result adds the
            // insert loop's count to the number of rows the updates changed.
            ret = insertMoviesInfo(insertList, type);
            ret += updateMoviesInfo(updateList, type);
        }
        return ret;
    }

    public MovieInfo getMovieInfo(String subjectId){
        MovieInfo movieInfo = null;
        // A null or empty ID skips the query and returns null.
        if(!TextUtils.isEmpty(subjectId)){
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            String selection = MOVIE_SUBJECT_ID + "=?";
            String[] selectionArgs = { subjectId};
            Cursor cursor = null;
            try{
                cursor = db.query(MOVIE_SUBJECT_TABLE_NAME, null, selection, selectionArgs, null, null, null, null);
                Gson gson = new Gson();
                // If several rows share the ID, each is parsed and the last one read is returned;
                // with no match the result stays null. There is no catch here, so a parse error
                // reaches the caller after the cursor is closed.
                while(cursor.moveToNext()){
                    String jsonString = cursor.getString(2);
                    MovieSubjectBean myMovieSubjectBean = gson.fromJson(jsonString, MovieSubjectBean.class);
                    LogUtils.logd(TAG, "getMovieInfo movie title:" + myMovieSubjectBean.getTitle() + " subjectId:"
                            + subjectId);
                    movieInfo = new MovieInfo(myMovieSubjectBean);
                }
            }finally{
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return movieInfo;
    }

    public void clearMoviesSubject(){
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // 第一个参数：表名字
        // 第二个参数：条件语句
        // 第三个参数：占位符的值
        db.delete(MOVIE_SUBJECT_TABLE_NAME, null, null);
        // The cache is cleared together with the table; otherwise updateDatabase would route
        // deleted IDs to updates that match no row.
        movieIdMap.clear();
    }

    /**
     * Static shortcut through the shared instance.
     */
    public static void clearMoviesSubject(Context context){
        DBManager.getInstance(context).clearMoviesSubject();
    }

    /**
     * As an inner class, it reads the table and column name fields of the enclosing DBManager.
     */
    class DBHelper extends SQLiteOpenHelper{
        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db){
            // A fresh install creates both tables at the current version, so onUpgrade does not
            // run for it.
            createMovieSubjectTable(db);
            createAppsInfoTable(db);
        }
        private void createMovieSubjectTable(SQLiteDatabase db){
            // IF NOT EXISTS lets this run on a database that already has the table.
            String sql = "CREATE TABLE IF NOT EXISTS " + MOVIE_SUBJECT_TABLE_NAME + "(" + MOVIE_SUBJECT_TABLE_ID
                    + " integer primary key autoincrement," + MOVIE_SUBJECT_ID + " varchar," + MOVIE_SUBJECT_JSON_STR
                    + " text," + MOVIE_IN_THEATERS_FLAG + " int," + MOVIE_DOWNLOADABLE_FLAG + " int)";
            LogUtils.logd(TAG, "create table sql:" + sql);
            db.execSQL(sql);          
        }
        private void createAppsInfoTable(SQLiteDatabase db) {
            // The column order here fixes the APPS_*_INDEX values.
            String sql = "CREATE TABLE IF NOT EXISTS " + APPS_INFO_TABLE_NAME + "(" + MOVIE_SUBJECT_TABLE_ID
                    + " integer primary key autoincrement,"
                    + APP_PACKAGE_NAME + " text,"
                    + APP_LOCAL_NAME + " text,"
                    + APP_VERSION_NAME + " text,"
                    + APP_USED_TYPE + " int,"
                    + APP_USE_COUNT + " int,"
                    + APP_SYNC_FLAG + " int"
                    + ")";
            LogUtils.logd(TAG, "create table sql:" + sql);
            db.execSQL(sql);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            // Only a step from version 1 is handled, by adding the apps table while keeping the
            // movie table as it is. Any other old version leaves the schema unchanged, so a new
            // schema change needs its own case here.
            switch (oldVersion) {
            case 1:
                // 版本1的数据库还没有APPs信息表
                LogUtils.logd(TAG, "db helper onUpgrade old version:" + oldVersion);
                createAppsInfoTable(db);
                break;
            default:
                break;
            }
        }

    }
    
    /**
     * Reuses the generic query with a package-name filter and returns the first matching row, or
     * null for an empty name or no match.
     */
    public AppInfo getAppInfoFromDB(String packageName) {
        AppInfo appInfo = null;
        if (!TextUtils.isEmpty(packageName)) {
            String selection = APP_PACKAGE_NAME + "=?";
            String[] selectionArgs = {packageName};
            List<AppInfo> appInfoList = getAppsInfoFromDB(mContext, selection, selectionArgs);
            if (appInfoList != null && appInfoList.size() > 0) {
                appInfo = appInfoList.get(0);
            }
        }
        return appInfo;
    }

    /**
     * There is no duplicate check, so callers look up the package first. The sync flag starts at
     * 1, which makes getNeedSyncAppsInfoFromDB return the new row. Returns the new row ID, or -1
     * for null input or a failed insert.
     */
    public long insertAppInfo(AppInfo appInfo){
        long rowId = -1;
        if(appInfo != null){
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(APP_PACKAGE_NAME, appInfo.getPackageName());
            contentValues.put(APP_LOCAL_NAME, appInfo.getAppName());
            contentValues.put(APP_VERSION_NAME, appInfo.getAppVersionName());
            contentValues.put(APP_USED_TYPE, appInfo.getUsedType());
            contentValues.put(APP_USE_COUNT, appInfo.getUsedCount());
            contentValues.put(APP_SYNC_FLAG, 1);
            rowId = db.insert(APPS_INFO_TABLE_NAME, null, contentValues);
        }
        return rowId;
    }
    /**
     * Full update: name, version, favorite type and, when non-zero, the open count.
     */
    public int updateAppInfo(AppInfo appInfo){
        return updateAppInfo(appInfo, false);
    }
    /**
     * 更新数据库里对应包名的APP信息
     *
     * @param appInfo APP信息
     * @param onlyUsedType true:只更新APP喜好
     * @return 更新的记录数，appInfo为null时返回-1
     */
    public int updateAppInfo(AppInfo appInfo, boolean onlyUsedType){
        int count = -1;
        if(appInfo != null){
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // 喜好变更是一定修改的字段
            contentValues.put(APP_USED_TYPE, appInfo.getUsedType());
            // With onlyUsedType true, only the favorite type and the sync flag change; the name,
            // version and count stay as stored.
            if (!onlyUsedType) {
                contentValues.put(APP_LOCAL_NAME, appInfo.getAppName());
                contentValues.put(APP_VERSION_NAME, appInfo.getAppVersionName());
                // 打开次数为0时不覆盖数据库里已记录的打开次数
                if (appInfo.getUsedCount() != 0) {
                    // Example: an AppInfo with count 0 leaves a stored count of 12 in place, while
                    // a count of 13 overwrites it.
                    contentValues.put(APP_USE_COUNT, appInfo.getUsedCount());
                }
            }
            // 标记为需要同步到服务器
            contentValues.put(APP_SYNC_FLAG, 1);
            String whereClause = APP_PACKAGE_NAME + "=?";
            String[] whereArgs = {appInfo.getPackageName()};
            // Matches by package name, so every row with that package is updated; a result of 0
            // means no stored row had it, and nothing is inserted in that case.
            count = db.update(APPS_INFO_TABLE_NAME, contentValues, whereClause, whereArgs);
        }
        return count;
    }
    /**
     * 清空APPInfo表记录数据库数据的同步标记
     *
     */
    public void clearAppsInfoSyncFlag() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        
        contentValues.put(APP_SYNC_FLAG, 0);
        String whereClause = APP_SYNC_FLAG + "=?";
        String[] whereArgs = {"1"};
        // Only rows flagged 1 are touched, so the logged count is the number of rows that were
        // pending sync.
        int count = db.update(APPS_INFO_TABLE_NAME, contentValues, whereClause, whereArgs);
        Log.d(TAG, "clear apps info count:" + count);
    }
    /**
     * 获取数据库存储的所有APP信息集合
     * 
     * @param context 上下文
     * @return APPs信息
     */
    public List<AppInfo> getAllAppsInfoFromDB(Context context) {
        // A null selection returns every row; the result is null rather than empty when the table
        // has no rows.
        return getAppsInfoFromDB(context, null, null);
    }

    /**
     * 检测对应包名的APP是否在常打开列表里
     * 
     * @param context 上下文
     * @param packageName APP包名
     * @return true:常打开 false:非常打开
     */
    public boolean isFavoriteApp(Context context, String packageName) {
        boolean ret = false;
        List<AppInfo> appInfoList = getFavoriteAppsInfoFromDB(context);
        if (appInfoList != null && appInfoList.size() > 0) {
            // Loads all favorites and scans them by package name; a null packageName never
            // matches, so the result is false.
            for (AppInfo appInfo : appInfoList) {
                if (appInfo.getPackageName().equals(packageName)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * 获取同步标记为1、需要同步到服务器的APP信息
     * 
     * @param context 上下文
     * @return APPs信息
     */
    public List<AppInfo> getNeedSyncAppsInfoFromDB(Context context) {
        String selection = APP_SYNC_FLAG + "=?";
        // The flag column is an int but the argument is the string "1"; SQLite applies the
        // column's integer affinity to the bound text, so the comparison still matches.
        String[] selectionArgs = {"1"};
        return getAppsInfoFromDB(context, selection, selectionArgs);
    }

    /**
     * 获取APP喜好是1 自定义已固定长期显示在常打开菜单上的APP信息
     * 
     * @param context 上下文
     * @return APPs信息
     */
    public List<AppInfo> getFavoriteAppsInfoFromDB(Context context) {
        String selection = APP_USED_TYPE + "=?";
        // Only type 1 counts as a favorite; rows with any other type value are excluded.
        String[] selectionArgs = {"1"};
        return getAppsInfoFromDB(context, selection, selectionArgs);
    }

    /**
     * 从数据库里读取APPs信息
     * 
     * @param context 上下文
     * @param selection 查询条件
     * @param selectionArgs 查询条件参数
     * @return APPs信息
     */
    public List<AppInfo> getAppsInfoFromDB(Context context, String selection, String[] selectionArgs) {
        List<AppInfo> appsInfoList = null;
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // No sort order is given, so rows come back in SQLite's default order; each row goes
            // to AppInfo's cursor constructor with the caller's context.
            cursor = db.query(APPS_INFO_TABLE_NAME, null, selection, selectionArgs, null, null, null);
            // Returns null, not an empty list, when nothing matches or the query itself fails.
            if (null != cursor && cursor.getCount() > 0) {
                appsInfoList = new ArrayList<AppInfo>();
                while (cursor.moveToNext()) {
                    AppInfo appInfo = new AppInfo(context, cursor);
                    appsInfoList.add(appInfo);
                }
            }
        } catch (Exception e) {
            // 查询出错时返回已读取的部分
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return appsInfoList;
    }

    /**
     * 根据网络数据库情况，更新本地APP喜好
     * @param netFavoriteAppsList 网络数据库上的APPs列表
     */
    public static void updateFavoriteApps(Context context, List<AppInfo> netFavoriteAppsList) {
        // 本地数据库没有的APPs，插入本地数据库的APPs列表
        List<AppInfo> iFavoriteApps = new ArrayList<AppInfo>();
        // 本地数据库喜好类型和网络存储的喜好类型不一致的APPs列表
        List<AppInfo> uFavoriteApps = new ArrayList<AppInfo>();
        // netFavoriteAppsList must not be null, because both branches iterate it.
        List<AppInfo> localAppsList = getInstance(context).getAllAppsInfoFromDB(context);
        if (localAppsList != null && localAppsList.size() > 0) {
            // Indexes local rows by package name, with a later duplicate replacing an earlier one.
            // Local apps missing from the server list are left unchanged.
            HashMap<String, AppInfo> localAppsMap = new HashMap<String, AppInfo>();
            for (AppInfo appInfo : localAppsList) {
                localAppsMap.put(appInfo.getPackageName(), appInfo);
            }
            for (AppInfo appInfo : netFavoriteAppsList) {
                if (localAppsMap.containsKey(appInfo.getPackageName())) {
                    AppInfo localAppInfo = localAppsMap.get(appInfo.getPackageName());
                    // Example: a local type of 0 and a server type of 1 queue an update of the
                    // type only; equal types are skipped, so names and open counts never change
                    // here.
                    if (localAppInfo.getUsedType() != appInfo.getUsedType()) {
                        // 喜好变更,同步最新喜好到APP本地数据库信息
                        uFavoriteApps.add(appInfo);
                    }
                } else {
                    // 把新建的喜好APP插入本地数据库
                    iFavoriteApps.add(appInfo);
                }
            }
        } else {
            // 如果本地没有已安装APP信息，直接把最新的APPs信息同步到本地，不需要判断更新与否
            iFavoriteApps.addAll(netFavoriteAppsList);
        }
        if (iFavoriteApps.size() > 0) {
            // Inserted rows take name, version, type and count from the server AppInfo and get
            // sync flag 1.
            for (AppInfo appInfo : iFavoriteApps) {
                // 插入本地数据库
                getInstance(context).insertAppInfo(appInfo);
            }
            Log.d(TAG, "insert favorite apps:" + iFavoriteApps.size());
        }
        if (uFavoriteApps.size() > 0) {
            for (AppInfo appInfo : uFavoriteApps) {
                // true limits the update to the favorite type, which still sets the sync flag to
                // 1.
                getInstance(context).updateAppInfo(appInfo, true);
            }
            Log.d(TAG, "update favorite apps:" + uFavoriteApps.size());
        }
    }

    public static void initWhenProcessStartAsync(final Context context) {
        // Runs the reconciliation on a new plain thread and returns at once; nothing waits for it
        // or reports when it ends, so the app table may still be stale right after this call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBManager.initWhenProcessStart(context);
            }
        }).start();
    }

    /**
     * 检测APP安装信息和数据库缓存里的记录信息是否有不同，有新安装或信息变更的APP就更新数据库缓存记录
     */
    public static void initWhenProcessStart(Context context) {
        // A null or empty installed list skips everything and leaves the stored rows untouched.
        List<AppInfo> appsInfoList = AllAppsInfo.getInstance(context).getAllAppsInfoList();
        if (appsInfoList != null && appsInfoList.size() > 0) {
            // 本地数据库没有的APPs，后续需要插入本地APP信息列表
            List<AppInfo> iInfoList = new ArrayList<AppInfo>();
            // 数据库里有记录但已不在安装列表里的APPs
            List<AppInfo> dInfoList = new ArrayList<AppInfo>();
            // 本地数据库信息内容和Apps安装信息系统不一致需更新的APPs，后续需要更新本地APP信息列表
            List<AppInfo> uInfoList = new ArrayList<AppInfo>();
            List<AppInfo> cacheInfoList = getInstance(context).getAllAppsInfoFromDB(context);
            if (cacheInfoList != null && cacheInfoList.size() != 0) {
                // 预先把需要匹配的数据库APPs信息以包名为key放入Map内
                // 缓存起来，这样给匹配计算带来很大的便利
                HashMap<String, AppInfo> cacheInfoMap = new HashMap<String, AppInfo>(cacheInfoList.size());
                // Map keyed by package name; when stored packages repeat, the last row read is the
                // one compared.
                for (int i = 0; i < cacheInfoList.size(); i++) {
                    cacheInfoMap.put(cacheInfoList.get(i).getPackageName(), cacheInfoList.get(i));
                }
                // 安装APP信息列表和数据库缓存的APP信息列表做匹配，找不到的就插入，内容不同的就更新
                // 内容相同的就从Map中把对应数据移除
                for (int i = 0; i < appsInfoList.size(); i++) {
                    AppInfo appInfo = appsInfoList.get(i);
                    if (cacheInfoMap.containsKey(appInfo.getPackageName())) {
                        // 从缓存数据库中取相对应的信息做内容均等比较
                        AppInfo cacheInfo = cacheInfoMap.get(appInfo.getPackageName());
                        // AppInfo.equals decides what counts as unchanged; unchanged entries are
                        // removed from the map.
                        if (appInfo.equals(cacheInfo)) {
                            cacheInfoMap.remove(appInfo.getPackageName());
                        } else {
                            // 一旦内容不同就写数据库
                            uInfoList.add(appInfo);
                            // A full update, which keeps the stored open count when the installed
                            // entry's count is 0 and sets the sync flag to 1.
                            getInstance(context).updateAppInfo(appInfo);
                        }
                    } else {
                        // 需要插入数据库的APP记录
                        iInfoList.add(appInfo);
                        // Writes immediately inside the loop rather than as a batch, so each
                        // insert is its own auto-committed statement.
                        getInstance(context).insertAppInfo(appInfo);
                    }
                }
                // 把Map中剩余的数据补充到需要删除信息的列表中
                dInfoList.addAll(cacheInfoMap.values());
            } else {
                // 数据库无记录时，需要记录所有已安装APP信息
                iInfoList.addAll(appsInfoList);
                // First run with an empty table: every installed app is inserted with sync flag 1.
                for (AppInfo appInfo : iInfoList) {
                    // 插入数据库
                    getInstance(context).insertAppInfo(appInfo);
                }
            }
        }
    }
    public static void updateAppFavoriteInfo(Context context, AppInfo appInfo) {
        // Changes only the favorite type and sync flag of the stored row matched by package name.
        getInstance(context).updateAppInfo(appInfo, true);
    }
    public static void updateAppUsedCount(Context context, AppInfo appInfo) {
        // Full update; a zero count in appInfo leaves the stored count unchanged.
        getInstance(context).updateAppInfo(appInfo);
    }
 }
