/*
 * Splash screen that leads to MainEntryActivity. If AllAppsInfo already has an instance, it goes
 * on at once and starts a silent update check. If not, it shows the splash layout and builds the
 * frequent-app preferences and the app list on a worker thread, padding the wait so that the
 * splash lasts about two seconds. onResume and onPause report the page's start and end to
 * analytics.
 */
package cn.zalvebex.quickstart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Automatic activity timing is turned off; onResume and onPause mark this page by name
        // instead.
        MobclickAgent.openActivityDurationTrack(false);
        startMainActivity();
    }

    private void startMainActivity() {
        // Fast path: the app data is already loaded, so no splash layout is shown.
        if (AllAppsInfo.isInstanceExist()) {
            startActivity(new Intent(SplashActivity.this, MainEntryActivity.class));
            BDAutoUpdateSDK.silenceUpdateAction(getApplicationContext());
            finish();
        } else {
            setContentView(R.layout.splash_layout);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    // The "init" markers bracket the preference and app-list setup.
                    MainApplication.setStartTime("init");
                    FrequentApps.initFrequentPref(SplashActivity.this);
                    AllAppsInfo.getInstance(SplashActivity.this);
                    MainApplication.endTime("init");
                    FrequentApps.getInstance(getApplicationContext());
                    long costTime = System.currentTimeMillis() - startTime;
                    // For example, init taking 1500 ms gives a 500 ms sleep; init taking 2300 ms
                    // gives -300, which is clamped to 1 ms.
                    long lastTime = 2000 - costTime;
                    if (lastTime <= 0) {
                        lastTime = 1;
                    }
                    try {
                        Thread.sleep(lastTime);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the launch below still happens.
                        e.printStackTrace();
                    }
                    // startActivity and finish are called from this worker thread after the sleep,
                    // unless the user has left the splash meanwhile.
                    if (!isFinishing()) {
                        startActivity(new Intent(SplashActivity.this, MainEntryActivity.class));
                        finish();
                    }
                }
            }).start();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
}
