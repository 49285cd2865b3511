/*
 * Lists installed packages through the PackageManager, either all of them or only those without
 * the system flag. The filtered list is built from the full one.
 */
package cn.zalvebex.quickstart.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.LinkedList;
import java.util.List;

/**
 * 提供包相关的操作工具
 */
public class PackageUtils {

    /**
     * 获取系统中已安装的所有程序
     */
    public static List<PackageInfo> getInstalledApps(Context context) {
        // Stays null when the context is null, so callers of this method must handle a null list.
        List<PackageInfo> packageInfoList = null;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            packageInfoList = packageManager.getInstalledPackages(0);
        }

        return packageInfoList;
    }

    /**
     * 获取用户安装的程序
     * 系统内置的应用程序带有 FLAG_SYSTEM 标志，这里以此为标准过滤掉系统程序
     */
    public static List<PackageInfo> getUsrInstalledApps(Context context) {
        List<PackageInfo> usrInstalledApps = new LinkedList<PackageInfo>();

        if (context != null) {
            List<PackageInfo> packages = getInstalledApps(context);

            for (PackageInfo packageInfo : packages) {
                // A package whose flags include FLAG_SYSTEM leaves a nonzero result and is
                // skipped; flags without that bit give 0 and the package is kept.
                if (0 == (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
                    usrInstalledApps.add(packageInfo);
                }
            }
        }

        return usrInstalledApps;
    }


}
