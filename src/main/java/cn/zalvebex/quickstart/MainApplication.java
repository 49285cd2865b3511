/*
 * Records start times by name in a static map and logs the elapsed milliseconds when the same name
 * is ended, with the map guarded by its own lock so any thread may call. onCreate hands the
 * installed-app check off to DBManager without waiting for it.
 */
package cn.zalvebex.quickstart;

import android.app.Application;

import cn.zalvebex.quickstart.db.DBManager;
import cn.zalvebex.quickstart.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class MainApplication extends Application {
    private static final String TAG = "MainApplication";
    /**
     * Calling setStartTime twice with one name keeps only the later time.
     */
    private static final Map<String, Long> sStartTimes = new HashMap<String, Long>();

    @Override
    public void onCreate() {
        super.onCreate();
        // 进程启动时对比已安装应用和数据库记录
        DBManager.initWhenProcessStartAsync(this);
    }

    /**
     * 记录一段耗时操作的开始时间
     */
    public static void setStartTime(String name) {
        synchronized (sStartTimes) {
            sStartTimes.put(name, System.currentTimeMillis());
        }
    }

    /**
     * 打印从setStartTime开始到现在的耗时
     */
    public static void endTime(String name) {
        Long start;
        synchronized (sStartTimes) {
            // The entry is removed, so a second endTime for the same name, or one with no matching
            // setStartTime, logs nothing.
            start = sStartTimes.remove(name);
        }
        if (start != null) {
            LogUtils.logd(TAG, name + " cost time:" + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
