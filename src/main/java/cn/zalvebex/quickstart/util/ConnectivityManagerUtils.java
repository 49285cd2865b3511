/*
 * Answers two questions about the device's current network through the system ConnectivityManager:
 * whether an active network exists and is available, and whether that network is Wi-Fi. Both
 * public checks return false for a null context or when no network is active.
 */
package cn.zalvebex.quickstart.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityManagerUtils {
    /**
     * 获取当前活动的网络信息
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        //获取系统的网络服务
        ConnectivityManager connectMgr
                = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取当前活动的网络信息
        return connectMgr.getActiveNetworkInfo();
    }

    /**
     * 检查网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            // With no active network this is null, so the method falls through to false instead of
            // reading availability.
            if (cm.getActiveNetworkInfo() != null) {
                return cm.getActiveNetworkInfo().isAvailable();
            }

        }
        return false;
    }

    /**
     * 判断当前网络是否 Wifi
     */
    public static boolean isOnWifi(Context context) {
        boolean isWifiActive = false;
        if (context != null) {
            NetworkInfo networkInfo = getNetworkInfo(context);
            // A null result means no active network, so the method keeps its false default.
            if (networkInfo != null) {
                // 查看当前网络是否为 wifi
                isWifiActive = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }

        }
        return isWifiActive;
    }

}
