/*
 * Keeps one shared catalogue of installed apps that have a launch intent, leaving out this app's
 * own package. The catalogue is built by scanning the package manager when the instance is first
 * requested. Each entry is held twice, in a list in scan order and in a map keyed by package name.
 * The add and remove methods keep the two in step and then call every registered
 * IAppsChangedCallback. Callers receive the live collections rather than copies, so changes made
 * here show up in anything holding them.
 */
package cn.zalvebex.quickstart;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.zalvebex.quickstart.util.PackageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 保存程序已安装的程序信息
 */
public class AllAppsInfo {
	private static String TAG = "AllAppsInfo";
	private static AllAppsInfo sInstance = null;
	/**
	 * Zero-length array used only as the monitor for the double-checked creation in getInstance.
	 */
	private static byte[] sLock = new byte[0];
	private HashMap<String, AppInfo> mAllAppsInfoMap = new HashMap<String, AppInfo>();
	private List<AppInfo> mAllAppsInfoList = new LinkedList<AppInfo>();
	private List<IAppsChangedCallback> mCallbackList = new ArrayList<IAppsChangedCallback>();
	
	private AllAppsInfo(Context context){
		init(context);
	}
	
	private void init(Context context){
		getAllAppsInfo(context);
	}
	
	/**
	 * The first call does the full package scan on the calling thread. Later calls ignore their
	 * context and return the shared instance, which holds only the application context.
	 */
	public static AllAppsInfo getInstance(Context context){
		if(sInstance == null){
			synchronized (sLock) {
				if(sInstance == null){
					sInstance = new AllAppsInfo(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Drops the instance and rescans. Callbacks registered on the old instance stay with the old
	 * instance and are not moved to the new one.
	 */
	public static void reload(Context context){
		sInstance = null;
		getInstance(context);
	}
	
	public static boolean isInstanceExist(){
		return sInstance != null;
	}
	
	private void getAllAppsInfo(Context context){
		MainApplication.setStartTime("getAllAppsInfo");
		List<PackageInfo> packages = PackageUtils.getInstalledApps(context);
		AppInfo appInfo = null;
		String packageName = "";
		for (PackageInfo packageInfo : packages) {
			packageName = packageInfo.applicationInfo.packageName;
			// An app is kept only if the package manager gives it a launch intent and it is not
			// the running app itself.
			if(canStartApp(context, packageName) && !context.getPackageName().equals(packageName)){
				appInfo = new AppInfo(context, packageInfo);
				mAllAppsInfoList.add(appInfo);
				mAllAppsInfoMap.put(appInfo.mPackageName, appInfo);
			}
		}
		MainApplication.endTime("getAllAppsInfo");
	}
	
	private boolean canStartApp(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		return pm.getLaunchIntentForPackage(packageName) != null;
	}
	
	public HashMap<String, AppInfo> getAllAppsInfoMap(){
		return mAllAppsInfoMap;
	}
	
	public List<AppInfo> getAllAppsInfoList(){
		return mAllAppsInfoList;
	}
	
	/**
	 * Rejects null and any entry with no launch intent. It does not check for duplicates; the
	 * package-name overload removes an existing entry before calling this.
	 */
	public boolean addAppInfo(AppInfo appInfo){
		boolean result = false;
		if(appInfo != null && appInfo.getStartIntent() != null){
			mAllAppsInfoList.add(appInfo);
			mAllAppsInfoMap.put(appInfo.mPackageName, appInfo);
			result = true;
			notifyCallback();
		}
		return result;
	}
	
	/**
	 * When a package is already tracked, the old entry is removed first. Replacing therefore
	 * notifies callbacks twice, once for the removal and once for the add.
	 */
	public boolean addAppInfo(Context context, String packageName){
		AppInfo appinfo = new AppInfo(context, packageName);
		if(mAllAppsInfoMap.containsKey(packageName)){
			removeAppInfo(packageName);
		}
		return addAppInfo(appinfo);
	}
	
	/**
	 * Removes a tracked package only when the package manager no longer knows it.
	 * NameNotFoundException leaves info null, and that null triggers the removal. Returns false if
	 * the package was not tracked or is still installed.
	 */
	public boolean removeAppInfo(Context context, String packageName){
		boolean result = false;
		if(mAllAppsInfoMap.containsKey(packageName)){
			PackageManager pm = context.getPackageManager();
			PackageInfo info = null;
			try {
				info = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(info == null){
				result =  removeAppInfo(packageName);
				Log.d(TAG, "remove app:"+packageName);
			}
		}
		return result;
	}
	
	/**
	 * The map entry is dropped unconditionally. The list is then scanned by package name, and
	 * callbacks fire only if the list held a match.
	 */
	private boolean removeAppInfo(String packageName){
		boolean result = false;
		mAllAppsInfoMap.remove(packageName);
		AppInfo info = null;
		for(int i = 0; i < mAllAppsInfoList.size(); i++){
			info = mAllAppsInfoList.get(i);
			if(info.mPackageName.equals(packageName)){
				mAllAppsInfoList.remove(i);
				result = true;
			}
		}
		if(result){
			notifyCallback();
		}
		return result;
	}
	
	/**
	 * Callbacks run synchronously on the caller's thread, in registration order.
	 */
	private void notifyCallback(){
		for(IAppsChangedCallback callback : mCallbackList){
			callback.onAppsChanged();
		}
	}
	
	public interface IAppsChangedCallback{
		public void onAppsChanged();
	}
	
	public void addCallback(IAppsChangedCallback callback){
		mCallbackList.add(callback);
	}
	
	public void removeCallback(IAppsChangedCallback callback){
		mCallbackList.remove(callback);
	}

}
