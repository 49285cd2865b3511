/*
 * Updates the shared AllAppsInfo when a package is added or removed, and on removal also drops the
 * package from FrequentApps. Broadcasts flagged EXTRA_REPLACING are ignored, so an upgrade neither
 * drops nor re-adds the entry.
 */
package cn.zalvebex.quickstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听app的安装状态信息
 */
public class AppsChangedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		String packageName = null;
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if(action != null){
			// For package broadcasts the data URI is package:<name>, so its scheme-specific part
			// is the package name.
			packageName = intent.getData().getSchemeSpecificPart();
		}
		if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
			if(!replacing){
				AllAppsInfo.getInstance(context).addAppInfo(context, packageName);
			}
		} else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
			if(!replacing){
				FrequentApps.getInstance(context).removeFrequentApp(packageName);
				AllAppsInfo.getInstance(context).removeAppInfo(context, packageName);
			}
		}
	}

}
