/*
 * Hosts the launcher screen. Two app grids are fed by the AllAppsInfo and FrequentApps singletons,
 * a row of letter buttons filters the all-apps grid, and an options menu opens movie fragments or
 * account dialogs. mShowingSearchResult links the filter to back presses and item clicks, so both
 * can restore the full list. Account network calls run on new threads and post their results back
 * with runOnUiThread. The AllAppsInfo callback added in onCreate is removed in onDestroy.
 */
package cn.zalvebex.quickstart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.zalvebex.quickstart.login.LoginOrRegisterManager;
import cn.zalvebex.quickstart.login.UserInfo;

import com.pinyinsearch.util.QwertyMatchPinyinUnits;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：常用应用和全部应用两个网格，按字母搜索应用的按钮，选项菜单打开电影列表和账号操作
 */
public class MainEntryActivity extends FragmentActivity implements AllAppsInfo.IAppsChangedCallback,
        AppsGridAdapter.ICallback, ShowMoviesInfoFragment.OnFragmentInteractionListener {
    /**
     * These ids are also passed as the order argument in onCreateOptionsMenu, so the items appear
     * in this numeric order.
     */
    public final static int HOT_SHOWING_MOVIES_MENU = 11;
    public final static int DOWNLOADABLE_MOVIES_MENU = 12;
    public final static int LOGIN_MENU = 13;
    public final static int REGISTER_MENU = 14;
    public final static int LOGOUT_MENU = 15;

    private AppsGridAdapter mFrequentAppsAdapter;
    private AppsGridAdapter mAllAppsAdapter;
    /**
     * Set by showSearchResult and cleared by showAllApps. While true, the all-apps adapter holds a
     * filtered copy instead of the shared list.
     */
    private boolean mShowingSearchResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_entry);
        mFrequentAppsAdapter = new AppsGridAdapter(this,
                FrequentApps.getInstance(this).getFixedFrequentApps());
        mAllAppsAdapter = new AppsGridAdapter(this,
                AllAppsInfo.getInstance(this).getAllAppsInfoList());
        // Only the all-apps adapter reports item clicks back, through onItemViewClick.
        mAllAppsAdapter.registerCallback(this);
        ((GridView) findViewById(R.id.frequent_apps_grid)).setAdapter(mFrequentAppsAdapter);
        ((GridView) findViewById(R.id.all_apps_grid)).setAdapter(mAllAppsAdapter);
        // Removed again in onDestroy, so the shared instance stops calling back into this activity
        // once it is destroyed.
        AllAppsInfo.getInstance(this).addCallback(this);
        initSearchButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AllAppsInfo.getInstance(this).removeCallback(this);
    }

    private void initSearchButtons() {
        LinearLayout buttons = (LinearLayout) findViewById(R.id.search_buttons);
        // One button is created per entry of NoPlaceInfo.SEARCH_BTN_TEXT, and each click listener
        // captures its own final letter.
        for (final String letter : NoPlaceInfo.SEARCH_BTN_TEXT) {
            Button button = new Button(this);
            button.setText(letter);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchResult(letter);
                }
            });
            buttons.addView(button);
        }
    }

    /**
     * 全部应用网格只显示拼音或名字与字母匹配的应用，匹配部分高亮
     */
    private void showSearchResult(String letter) {
        List<AppInfo> result = new ArrayList<AppInfo>();
        for (AppInfo appInfo : AllAppsInfo.getInstance(this).getAllAppsInfoList()) {
            StringBuffer keyword = new StringBuffer();
            // Highlights are cleared on every app first, so matches from an earlier letter do not
            // linger on apps that no longer match.
            appInfo.clearMatchKeywords();
            // When matchPinyinUnits returns true it has filled keyword with the matched text,
            // which is stored for highlighting. The result is a new list, and the shared list is
            // left as it was.
            if (QwertyMatchPinyinUnits.matchPinyinUnits(appInfo.getPinyinUnits(), appInfo.getAppName(),
                    letter, keyword)) {
                appInfo.setMatchKeywords(keyword.toString());
                result.add(appInfo);
            }
        }
        mShowingSearchResult = true;
        mAllAppsAdapter.updateAppInfoList(result);
        refreshGrids();
    }

    private void showAllApps() {
        // Clears every highlight and points the all-apps adapter back at the shared list from
        // AllAppsInfo.
        for (AppInfo appInfo : AllAppsInfo.getInstance(this).getAllAppsInfoList()) {
            appInfo.clearMatchKeywords();
        }
        mShowingSearchResult = false;
        mAllAppsAdapter.updateAppInfoList(AllAppsInfo.getInstance(this).getAllAppsInfoList());
        refreshGrids();
    }

    private void refreshGrids() {
        mFrequentAppsAdapter.notifyDataSetChanged();
        mAllAppsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, HOT_SHOWING_MOVIES_MENU, HOT_SHOWING_MOVIES_MENU, R.string.hot_showing_menu_title);
        menu.add(0, DOWNLOADABLE_MOVIES_MENU, DOWNLOADABLE_MOVIES_MENU, R.string.downloadable_menu_title);
        // invalidateOptionsMenu makes this run again, so the login state decides whether Logout
        // appears or Login and Register appear.
        if (UserInfo.getUserInfo(this).isLogin()) {
            menu.add(0, LOGOUT_MENU, LOGOUT_MENU, R.string.logout_menu_title);
        } else {
            menu.add(0, LOGIN_MENU, LOGIN_MENU, R.string.login_menu_title);
            menu.add(0, REGISTER_MENU, REGISTER_MENU, R.string.register_menu_title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case HOT_SHOWING_MOVIES_MENU:
                showFragment(ShowMoviesInfoFragment.newInstance(MoviesInfoManager.MOVIE_TYPE_HOT_SHOWING, null));
                return true;
            case DOWNLOADABLE_MOVIES_MENU:
                showFragment(ShowMoviesInfoFragment.newInstance(MoviesInfoManager.MOVIE_TYPE_DOWNLOADABLE, null));
                // The tips dialog is offered only for the downloadable list, and only while
                // MoviesInfoManager still says it is needed.
                showMovieSourceTipsOnce();
                return true;
            case LOGIN_MENU:
            case REGISTER_MENU:
                // Both ids share one dialog, and the boolean switches it to register mode.
                showAccountDialog(item.getItemId() == REGISTER_MENU);
                return true;
            case LOGOUT_MENU:
                UserInfo.getUserInfo(this).logout();
                // Rebuilds the menu so that Login and Register replace Logout.
                invalidateOptionsMenu();
                Toast.makeText(this, R.string.logout_done, Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 电影界面盖在网格上面，返回键回到上一个界面
     */
    private void showFragment(Fragment fragment) {
        // addToBackStack lets Back pop the movie fragment. onBackPressed relies on the back stack
        // count to tell this case apart from an active filter.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.movie_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showMovieSourceTipsOnce() {
        if (MoviesInfoManager.getInstance(this).needShowMovieSourceTips()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.movie_source_tips)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set only from the OK handler. If the dialog is dismissed
                            // another way, the tips show again on the next visit.
                            MoviesInfoManager.getInstance(MainEntryActivity.this).setNoNeedShowMovieSourceTips();
                        }
                    })
                    .show();
        }
    }

    /**
     * 登录和注册共用一个对话框，注册时多显示邮箱和确认密码；网络请求都在子线程里执行
     */
    private void showAccountDialog(final boolean register) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_account, null);
        final ImageView verifyImage = (ImageView) view.findViewById(R.id.account_verify_image);
        // The email and repeat-password fields are only hidden for login. They are still read on
        // submit, but login does not pass them on.
        view.findViewById(R.id.account_email).setVisibility(register ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.account_repassword).setVisibility(register ? View.VISIBLE : View.GONE);
        verifyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image fetches a new code image.
                loadVerifyCode(verifyImage);
            }
        });
        // A code image is fetched as soon as the dialog is built, before the user types anything.
        loadVerifyCode(verifyImage);
        new AlertDialog.Builder(this)
                .setTitle(register ? R.string.register_menu_title : R.string.login_menu_title)
                .setView(view)
                .setPositiveButton(register ? R.string.register_menu_title : R.string.login_menu_title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Field values are read only when the positive button is pressed.
                                submitAccount(register, text(view, R.id.account_username),
                                        text(view, R.id.account_email), text(view, R.id.account_password),
                                        text(view, R.id.account_repassword), text(view, R.id.account_verify_code));
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Assumes id names an EditText inside view; any other view type fails the cast.
     */
    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString();
    }

    private void loadVerifyCode(final ImageView verifyImage) {
        // The network fetch runs off the UI thread, and the bitmap is set back on the UI thread
        // because views may only be touched there. A null result leaves the image empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = LoginOrRegisterManager.getVerifyCodeBitmap(MainEntryActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verifyImage.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    private void submitAccount(final boolean register, final String userName, final String email,
            final String password, final String rePassword, final String verifyCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both manager calls return a message string that is shown as a toast. Register
                // also sends the email and the repeated password.
                final String message = register
                        ? LoginOrRegisterManager.userRegister(MainEntryActivity.this, userName, email, password,
                                rePassword, verifyCode)
                        : LoginOrRegisterManager.login(MainEntryActivity.this, userName, password, verifyCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Login success is judged from UserInfo state, not from the message text.
                        // A registration never triggers onLogin here.
                        if (!register && UserInfo.getUserInfo(MainEntryActivity.this).isLogin()) {
                            onLogin();
                        }
                        Toast.makeText(MainEntryActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * 登录后应用信息已重新加载，网格改用新的实例，并重新注册应用变化的回调
     */
    private void onLogin() {
        // The frequent adapter gets its list directly, while the all-apps adapter gets its list
        // through showAllApps.
        mFrequentAppsAdapter.updateAppInfoList(FrequentApps.getInstance(this).getFixedFrequentApps());
        AllAppsInfo.getInstance(this).addCallback(this);
        showAllApps();
        invalidateOptionsMenu();
    }

    @Override
    public void onFragmentInteraction(int type, String subjectId) {
        // 7: 点击了某部电影，打开详情
        if (type == 7) {
            showFragment(ShowMovieDetailsFragment.newInstance(subjectId));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears an active filter, but only when no movie fragment is on the back
        // stack. Otherwise normal handling pops the fragment or leaves the screen.
        if (mShowingSearchResult && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showAllApps();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 启动应用后恢复显示全部应用
     */
    @Override
    public void onItemViewClick() {
        if (mShowingSearchResult) {
            showAllApps();
        }
    }

    @Override
    public void onAppsChanged() {
        // FrequentApps is reloaded before its list is read, so the frequent grid reflects the
        // changed app set.
        FrequentApps.reload(this);
        mFrequentAppsAdapter.updateAppInfoList(FrequentApps.getInstance(this).getFixedFrequentApps());
        mAllAppsAdapter.updateOnAppsChanged();
        refreshGrids();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter holding a non-negative long-click position is the one whose item opened the
        // menu, and the frequent grid is checked first. Example: frequent -1 and all-apps 4
        // selects the all-apps adapter at position 4.
        AppsGridAdapter adapter = mFrequentAppsAdapter.getLongClickItemPosition() >= 0
                ? mFrequentAppsAdapter : mAllAppsAdapter;
        int position = adapter.getLongClickItemPosition();
        // Both positions are cleared before acting, so a later menu selection cannot reuse a stale
        // position.
        mFrequentAppsAdapter.clearLongClickItemPosition();
        mAllAppsAdapter.clearLongClickItemPosition();
        // With no recorded long-click in either grid, the selection is passed to the superclass.
        if (position < 0) {
            return super.onContextItemSelected(item);
        }
        AppInfo appInfo = (AppInfo) adapter.getItem(position);
        switch (item.getItemId()) {
            case AppsGridAdapter.ADD_FREQUENT_ITEM_MENU:
                // The AppInfo flag and the FrequentApps entry, keyed by package name, are updated
                // separately. The grids are refreshed after the switch.
                appInfo.setUsedType(AppInfo.USED_FREQUENT_TYPE);
                FrequentApps.getInstance(this).addFrequentApp(appInfo.getPackageName());
                break;
            case AppsGridAdapter.REMOVE_FREQUENT_ITEM_MENU:
                appInfo.setUsedType(AppInfo.USED_NORMAL_TYPE);
                FrequentApps.getInstance(this).removeFrequentApp(appInfo.getPackageName());
                break;
            case AppsGridAdapter.UNINSTALL_ITEM_MENU:
                // ACTION_DELETE with a package: URI asks the system to uninstall the app. The
                // grids are refreshed at once, without waiting for the uninstall.
                startActivity(new Intent(Intent.ACTION_DELETE,
                        Uri.parse("package:" + appInfo.getPackageName())));
                break;
            default:
                return super.onContextItemSelected(item);
        }
        refreshGrids();
        return true;
    }
}
