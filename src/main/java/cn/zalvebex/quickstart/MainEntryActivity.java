package cn.zalvebex.quickstart;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

/**
 * 主界面：常用应用和全部应用两个网格
 */
public class MainEntryActivity extends FragmentActivity {
    private AppsGridAdapter mFrequentAppsAdapter;
    private AppsGridAdapter mAllAppsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_entry);
        mFrequentAppsAdapter = new AppsGridAdapter(this,
                FrequentApps.getInstance(this).getFixedFrequentApps());
        mAllAppsAdapter = new AppsGridAdapter(this,
                AllAppsInfo.getInstance(this).getAllAppsInfoList());
        ((GridView) findViewById(R.id.frequent_apps_grid)).setAdapter(mFrequentAppsAdapter);
        ((GridView) findViewById(R.id.all_apps_grid)).setAdapter(mAllAppsAdapter);
    }
}
