/*
 * Keeps the list of tracked apps whose used type is frequent. On creation it filters the
 * AllAppsInfo list by USED_FREQUENT_TYPE, keeping that list's order. addFrequentApp and
 * removeFrequentApp then edit this list directly, using the same AppInfo objects that AllAppsInfo
 * holds. initFrequentPref marks a fixed set of package names as frequent once, guarded by a flag
 * in the default preferences. AppInfo objects read the frequent mark when they are built, so
 * entries built before initFrequentPref ran keep their old type until a reload.
 */
package cn.zalvebex.quickstart;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 记录常用程序
 */
public class FrequentApps {
	/**
	 * Package names that initFrequentPref marks as frequent on first run.
	 */
	private static final List<String> FIXED_PACKAGE_NAMES = new ArrayList<String>();
	static {
		FIXED_PACKAGE_NAMES.add("com.tencent.mm");// 微信
		FIXED_PACKAGE_NAMES.add("com.eg.android.AlipayGphone");// 支付宝
		FIXED_PACKAGE_NAMES.add("com.tencent.mobileqq");// qq
		FIXED_PACKAGE_NAMES.add("com.tencent.qqlite");// qq轻聊版
		FIXED_PACKAGE_NAMES.add("com.netease.newsreader.activity");// 网易新闻
	}
	private static FrequentApps sInstance = null;
	private static String INIT_FREQUENT_APPS_KEY = "init_frequent_apps_key";
	private List<AppInfo> mFixedFrequentAppsInfoList;
	private Context mContext;

	/**
	 * Created lazily with the application context. The constructor reads AllAppsInfo and so may
	 * trigger its package scan.
	 */
	public static FrequentApps getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FrequentApps(context.getApplicationContext());
		}
		return sInstance;
	}

	public static void reload(Context context) {
		sInstance = null;
		getInstance(context);
	}

	private FrequentApps(Context context) {
		mContext = context.getApplicationContext();
		init();
	}

	private void init() {
		getFixedFrequentApps(mContext);
	}

	public static void initFrequentPref(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Whether the key exists is the only guard, so seeding happens once even if the user later
		// unmarks these apps.
		if (!sp.contains(INIT_FREQUENT_APPS_KEY)) {
			// The preference is written for every listed name, whether or not that package is
			// installed.
			for (String packageName : FIXED_PACKAGE_NAMES) {
				AppInfo.saveUsedType(context, packageName,
						AppInfo.USED_FREQUENT_TYPE);
			}
			sp.edit().putBoolean(INIT_FREQUENT_APPS_KEY, true).commit();
		}
	}

	private List<AppInfo> getFixedFrequentApps(Context context) {
		mFixedFrequentAppsInfoList = new LinkedList<AppInfo>();
		HashMap<String, AppInfo> infosMap = AllAppsInfo.getInstance(context)
				.getAllAppsInfoMap();
		List<AppInfo> appInfos = AllAppsInfo.getInstance(context)
				.getAllAppsInfoList();
		for (AppInfo info : appInfos) {
			if (infosMap.containsKey(info.mPackageName)
					&& info.getUsedType() == AppInfo.USED_FREQUENT_TYPE) {
				mFixedFrequentAppsInfoList.add(info);
			}
		}
		return mFixedFrequentAppsInfoList;
	}
	
	public List<AppInfo> getFixedFrequentApps() {
		return mFixedFrequentAppsInfoList;
	}

	public boolean hasFixedFrequentApps() {
		return mFixedFrequentAppsInfoList.size() > 0;
	}
	
	/**
	 * Only tracked packages are added, and no duplicate check is made. Match keywords are cleared
	 * so the entry shows unhighlighted.
	 */
	public void addFrequentApp(String packageName){
		HashMap<String, AppInfo> infosMap = AllAppsInfo.getInstance(mContext)
				.getAllAppsInfoMap();
		if(infosMap.containsKey(packageName)){
			infosMap.get(packageName).clearMatchKeywords();
			mFixedFrequentAppsInfoList.add(infosMap.get(packageName));
		}
	}
	
	public void removeFrequentApp(String packageName){
		HashMap<String, AppInfo> infosMap = AllAppsInfo.getInstance(mContext)
				.getAllAppsInfoMap();
		if(infosMap.containsKey(packageName)){
			// List.remove uses AppInfo.equals. The map holds the same object as the list, so a
			// listed entry matches, and only its first occurrence is removed.
			mFixedFrequentAppsInfoList.remove(infosMap.get(packageName));
		}
	}

}
