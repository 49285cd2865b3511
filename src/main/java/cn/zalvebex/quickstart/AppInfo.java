/*
 * Describes one app for the launcher: its label, icon, package, version, the pinyin units of the
 * label for search, a used type (unknown, frequent or normal), a use count and the keywords of the
 * current search match. It can be built from a PackageInfo, which merges the stored type and count
 * from DBManager and a SharedPreferences file, from a database Cursor, or from a package name.
 * startAppSafely launches the app, bumps the count and writes it to the database on a background
 * thread. Changing the used type writes preferences and the database, then starts an upload
 * through LoginOrRegisterManager.
 */
package cn.zalvebex.quickstart;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import cn.zalvebex.quickstart.db.DBManager;
import cn.zalvebex.quickstart.login.LoginOrRegisterManager;

import com.pinyinsearch.model.PinyinUnit;
import com.pinyinsearch.util.PinyinUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存应用程序信息
 */
public class AppInfo {
	/**
	 * SharedPreferences file that maps each package name to its used-type int.
	 */
	private static final String USED_TYPE_PREFER_NAME = "apps_used_type";

	// 使用类型
	public static final int USED_UNKNOW_TYPE = 0;
	public static final int USED_FREQUENT_TYPE = 1;
	public static final int USED_NORMAL_TYPE = 2;

	private int mUsedType;
	private int mIsSystemApp;
	private int mSyncFlag;// 用来标记是否需要上传到云上

	private SharedPreferences mUsedTypePref;

	private Context mContext;
	// 拼音
	private List<PinyinUnit> mPinyinUnits = new ArrayList<PinyinUnit>();
	private Intent mStartIntent;
	/**
	 * Public fields that the adapters read directly.
	 */
	public Drawable mAppIcon;
	public String mAppName;
	public String mPackageName;
	private String mAppVersionName = "";
	private int mUsedCount;
	// 用于保存该对象匹配的关键字，如果该变量有数据，则holder显示应用信息时需要对其中的关键字进行高亮处理
	private StringBuffer mMatchKeywords = new StringBuffer();


	/**
	 * Gives a fixed label and the launcher icon but sets no package name and no preferences.
	 */
	public AppInfo(Context context) {
		mContext = context.getApplicationContext();
		mAppName = "不知道";
		mAppIcon = context.getApplicationContext().getResources()
				.getDrawable(R.drawable.ic_launcher);
	}

	public AppInfo(Context context, PackageInfo packageInfo) {
		createAppInfo(context, packageInfo);
	}

	public AppInfo(Context context, Cursor cursor) {
		createAppInfo(context, cursor);
	}

	/**
	 * If the package is not installed, the exception is printed and not thrown, and every field
	 * keeps its default.
	 */
	public AppInfo(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info != null) {
			createAppInfo(context, info);
		}
	}

	private void createAppInfo(Context context, PackageInfo packageInfo) {
		mContext = context.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		mAppName = packageInfo.applicationInfo.loadLabel(pm).toString();
		mAppIcon = packageInfo.applicationInfo.loadIcon(pm);
		mPackageName = packageInfo.packageName;
		mAppVersionName = packageInfo.versionName;
		// 看该app是否为系统程序
		mIsSystemApp = ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) ? 1
				: 0;

		mUsedTypePref = context.getSharedPreferences(USED_TYPE_PREFER_NAME,
				Context.MODE_PRIVATE);
		// Used type as last written to preferences, read before the database value.
		int oldType = mUsedTypePref.getInt(mPackageName, USED_UNKNOW_TYPE);
		mUsedType = USED_UNKNOW_TYPE;
		// The database row supplies both the type and the count. Preferences can only raise the
		// type to frequent. For example, database 2 (normal) with preference 1 (frequent) gives 1;
		// database 1 with preference 0 stays 1.
		AppInfo tmp = DBManager.getInstance(mContext).getAppInfoFromDB(
				mPackageName);
		if (tmp != null) {
			mUsedType = tmp.mUsedType;
			mUsedCount = tmp.mUsedCount;
		} else {
			mUsedType = USED_UNKNOW_TYPE;
		}

		if (oldType == USED_FREQUENT_TYPE && mUsedType != USED_FREQUENT_TYPE) {
			mUsedType = USED_FREQUENT_TYPE;
		}
		
		// Fills the pinyin units from the label so that search can match it.
		PinyinUtil.chineseStringToPinyinUnit(mAppName, mPinyinUnits);
	}

	/**
	 * Relies on the column order of the query that built the cursor, as DBManager's APPS_*_INDEX
	 * give it. The icon and system flag stay unset.
	 */
	private void createAppInfo(Context context, Cursor cursor) {
		mContext = context.getApplicationContext();
		mPackageName = cursor.getString(DBManager.APPS_PACKAGE_NAME_INDEX);
		mAppName = cursor.getString(DBManager.APPS_LOCAL_NAME_INDEX);
		mAppVersionName = cursor.getString(DBManager.APPS_VERSION_NAME_INDEX);
		mUsedType = cursor.getInt(DBManager.APPS_USED_TYPE_INDEX);
		mUsedCount = cursor.getInt(DBManager.APPS_USE_COUNT_INDEX);
		PinyinUtil.chineseStringToPinyinUnit(mAppName, mPinyinUnits);
	}

	/**
	 * Compares package, version, name and used type only, and hashCode is not overridden, so these
	 * objects should not be used as hash keys; a package may have no version name.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o != null && o instanceof AppInfo) {
			AppInfo i = (AppInfo) o;

			if ((mPackageName.equals(i.getPackageName()))
					&& (TextUtils.equals(mAppVersionName, i.getAppVersionName()))
					&& (mAppName.equals(i.getAppName()))
					&& (mUsedType == i.mUsedType)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Looks the intent up again on each call and caches it in mStartIntent. The result is null
	 * when the package has no launcher activity.
	 */
	public Intent getStartIntent() {
		mStartIntent = mContext.getPackageManager()
				.getLaunchIntentForPackage(mPackageName);
		return mStartIntent;
	}

	/**
	 * Any exception, including one from a null intent, ends in a toast. The count is updated only
	 * after startActivity returns.
	 */
	public void startAppSafely() {
		try {
			mContext.startActivity(getStartIntent());
			updateUsedCountDB();
		} catch (Exception e) {
			Toast.makeText(mContext, R.string.app_cant_start,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The in-memory count rises at once. The database write runs on a new thread and passes false,
	 * whereas saveUsedType passes true.
	 */
	private void updateUsedCountDB() {
		addUsedCount();
		new Thread(new Runnable() {
			@Override
			public void run() {
				DBManager.getInstance(mContext).updateAppInfo(AppInfo.this,
						false);

			}
		}).start();
	}

	/**
	 * Clears and refills the same buffer, so any reference obtained from getMatchKeywords sees the
	 * new text.
	 */
	public void setMatchKeywords(String matchKeywords) {
		mMatchKeywords.delete(0, mMatchKeywords.length());
		mMatchKeywords.append(matchKeywords);
	}
	
	/**
	 * Returns the live buffer, not a copy.
	 */
	public StringBuffer getMatchKeywords(){
		return mMatchKeywords;
	}

	public void clearMatchKeywords() {
		if (mMatchKeywords != null) {
			mMatchKeywords.delete(0, mMatchKeywords.length());
		}
	}

	public boolean hasMatchInfo() {
		return mMatchKeywords != null && mMatchKeywords.length() > 0;
	}

	public int getUsedType() {
		return mUsedType;
	}

	/**
	 * Persists the new type immediately through saveUsedType.
	 */
	public void setUsedType(int type) {
		mUsedType = type;
		saveUsedType();
	}

	public String getAppName() {
		return mAppName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getAppVersionName() {
		return mAppVersionName;
	}

	public int getUsedCount() {
		return mUsedCount;
	}

	public void setUsedCount(int count) {
		mUsedCount = count;
	}

	public void addUsedCount() {
		mUsedCount++;
	}

	/**
	 * Needs an instance built from a PackageInfo, either directly or by package name, because only
	 * that path assigns mUsedTypePref.
	 */
	public void saveUsedType() {
		mUsedTypePref.edit().putInt(mPackageName, mUsedType).commit();
		DBManager.getInstance(mContext).updateAppInfo(this, true);
		LoginOrRegisterManager.uploadChangedAppsInfoAsync(mContext);
	}

	public int getSystemAppFlag() {
		return mIsSystemApp;
	}
	
	public int getSyncFlag(){
		return mSyncFlag;
	}
	
	public void setSyncFlag(int flag){
		mSyncFlag = flag;
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored units.
	 */
	public List<PinyinUnit> getPinyinUnits(){
		return new ArrayList<PinyinUnit>(mPinyinUnits);
	}

	/**
	 * The AppInfo is built before preferences are written, so it holds the old type; only a changed
	 * type is written to the database and uploaded.
	 */
	public static void saveUsedType(Context context, String packageName,
			int used_type) {
		// A null context makes the call do nothing.
		if (context == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(
				USED_TYPE_PREFER_NAME, Context.MODE_PRIVATE);
		AppInfo appInfo = new AppInfo(context, packageName);
		pref.edit().putInt(packageName, used_type).commit();
		// For example, if the stored type is 2 and 1 is requested, the preference, the database
		// and the upload are all updated. If 1 is stored already, only the preference is
		// rewritten.
		if (appInfo.getUsedType() != used_type) {
			appInfo.mUsedType = used_type;
			DBManager.getInstance(context).updateAppInfo(appInfo, true);
			LoginOrRegisterManager.uploadChangedAppsInfoAsync(context);
		}
	}
	
}
