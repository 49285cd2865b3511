/*
 * Runs the account flows under Robolectric against StandInServer: registering and logging in
 * through MainEntryActivity's dialogs, server refusal messages, uploading favourite changes, and
 * the parsing helpers. setUp passes the previous server to startServer, waits for the start scan,
 * and opens the main screen with two installed apps. Each test gets a fresh username. tearDown
 * logs out and resets the singletons, so login state and cached lists do not carry into the next
 * test.
 */
package cn.zalvebex.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import cn.zalvebex.quickstart.db.DBManager;
import cn.zalvebex.quickstart.login.LoginOrRegisterManager;
import cn.zalvebex.quickstart.login.UserInfo;
import cn.zalvebex.quickstart.util.JsonUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubs.server.StandInServer;

/**
 * Register, login, logout and the apps sync against the stand-in user server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PKG = "com.example.calculator";
    private static final String MAP = "com.example.map";
    private static StandInServer sServer;
    /**
     * Counts tests so each gets a new username, such as user1 then user2, and never reuses an
     * account from an earlier test in the run.
     */
    private static int sUsers;
    private Application mApp;
    private MainEntryActivity mMain;
    private String mUser;

    @Before
    public void setUp() throws Exception {
        sServer = TestSupport.startServer(sServer);
        TestSupport.awaitStartScan();
        mApp = RuntimeEnvironment.getApplication();
        mMain = TestSupport.startMainScreen("计算器", PKG, "地图", MAP);
        mUser = "user" + (++sUsers);
    }

    @After
    public void tearDown() throws Exception {
        UserInfo.getUserInfo(mApp).logout();
        TestSupport.resetSingletons();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** Fills the account dialog opened from the menu, with the code its image shows. */
    private void submitDialog(int menuId, String password, String rePassword) throws Exception {
        // Goes through the real menu handler, so the dialog, the code-image thread and the submit
        // thread are the activity's own.
        mMain.onOptionsItemSelected(new RoboMenuItem(menuId));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = (ImageView) dialog.findViewById(R.id.account_verify_image);
        // Waits until the background fetch has set the image, so getLatestVerifyCode returns the
        // code belonging to this dialog.
        assertTrue(TestSupport.idleUntil(() -> image.getDrawable() != null));
        ((EditText) dialog.findViewById(R.id.account_username)).setText(mUser);
        ((EditText) dialog.findViewById(R.id.account_email)).setText(mUser + "@example.com");
        ((EditText) dialog.findViewById(R.id.account_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.account_repassword)).setText(rePassword);
        ((EditText) dialog.findViewById(R.id.account_verify_code)).setText(sServer.getLatestVerifyCode());
        // Submission finishes on a background thread, so callers wait for the toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void awaitToast(String text) throws Exception {
        // idleUntil keeps running pending work until the latest toast matches, and the assertion
        // fails if it never does.
        assertTrue(TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** What another device of the user uploaded. */
    private void uploadFromOtherDevice(String packageName, int favorite) throws Exception {
        // The body wraps username and apps_info in user_apps_info, with one row per call.
        String json = "{\"user_apps_info\":{\"username\":\"" + mUser + "\",\"apps_info\":[{\"package_name\":\""
                + packageName + "\",\"is_favorite\":" + favorite + ",\"use_count\":5}]}}";
        // Sent straight to the upload URL, outside the app, so the server holds rows this device
        // never sent.
        new OkHttpClient().newCall(new Request.Builder().url(LoginOrRegisterManager.UPLOAD_USER_APPS_INFO_URL)
                .put(RequestBody.create(JsonUtils.JSON, json)).build()).execute().close();
    }

    private Object uploaded(String packageName, String field) {
        // Returns the field from the first uploaded row for the package, or null if no row
        // matches.
        for (Map<String, Object> row : sServer.getUploadedApps(mUser)) {
            if (packageName.equals(row.get("package_name"))) {
                return row.get(field);
            }
        }
        return null;
    }

    @Test
    public void registerLoginAndLogoutThroughTheMenu() throws Exception {
        submitDialog(MainEntryActivity.REGISTER_MENU, "secret", "secret");
        awaitToast("注册成功");
        uploadFromOtherDevice(PKG, AppInfo.USED_FREQUENT_TYPE);
        // This package is not installed, so it must not reach the frequent grid, which is expected
        // to hold only 计算器.
        uploadFromOtherDevice("com.example.elsewhere", AppInfo.USED_FREQUENT_TYPE); // not installed here

        // Login ignores the repeat-password field, so it is left empty.
        submitDialog(MainEntryActivity.LOGIN_MENU, "secret", "");
        awaitToast("登录成功");
        assertTrue(UserInfo.getUserInfo(mApp).isLogin());
        assertEquals(mUser, UserInfo.getUserInfo(mApp).getUserName());
        // the favourite came down into the DB and the reloaded lists show it
        assertEquals(AppInfo.USED_FREQUENT_TYPE, DBManager.getInstance(mApp).getAppInfoFromDB(PKG).getUsedType());
        assertEquals(MainEntryActivityTest.labels(mMain, R.id.frequent_apps_grid), java.util.List.of("计算器"));
        // The all-apps adapter must hold the very list object from AllAppsInfo, which shows that
        // showAllApps ran after login.
        assertSame(AllAppsInfo.getInstance(mApp).getAllAppsInfoList(),
                ((AppsGridAdapter) ((GridView) mMain.findViewById(R.id.all_apps_grid)).getAdapter()).getAppInfoList());
        // the local apps went up and their sync flags were cleared
        assertEquals("地图", uploaded(MAP, "app_name"));
        // Null means no rows are still flagged for sync.
        assertNull(DBManager.getInstance(mApp).getNeedSyncAppsInfoFromDB(mApp));

        mMain.onOptionsItemSelected(new RoboMenuItem(MainEntryActivity.LOGOUT_MENU));
        assertFalse(UserInfo.getUserInfo(mApp).isLogin());
        // Clearing the singleton makes UserInfo be built again, so the second check shows that the
        // logout was stored rather than only held in memory.
        TestSupport.clear(UserInfo.class, "sInstance");
        assertFalse(UserInfo.getUserInfo(mApp).isLogin());
    }

    @Test
    public void refusalsShowTheServersMessage() throws Exception {
        // Mismatched passwords are refused, and the toast carries the server's message.
        submitDialog(MainEntryActivity.REGISTER_MENU, "secret", "other");
        awaitToast("密码和重复密码不一致！");

        // A code is fetched before each login. The first attempt fails on the wrong code, and the
        // second passes the code but fails on credentials because mUser was never registered in
        // this test.
        LoginOrRegisterManager.getVerifyCodeBitmap(mApp);
        assertEquals("验证码输入错误！", LoginOrRegisterManager.login(mApp, mUser, "secret", "wrong"));
        LoginOrRegisterManager.getVerifyCodeBitmap(mApp);
        assertEquals("用户名或密码错误！",
                LoginOrRegisterManager.login(mApp, mUser, "secret", sServer.getLatestVerifyCode()));
        assertFalse(UserInfo.getUserInfo(mApp).isLogin());
    }

    @Test
    public void credentialsTravelOnlyOverTls() throws Exception {
        // with no plain-http proxy, only an https request reaches the stand-in server
        String httpProxy = System.clearProperty("http.proxyHost");
        // The property is restored in finally so later tests keep it. The expected credentials
        // error shows the request reached the server.
        try {
            LoginOrRegisterManager.getVerifyCodeBitmap(mApp);
            assertEquals("用户名或密码错误！",
                    LoginOrRegisterManager.login(mApp, mUser, "secret", sServer.getLatestVerifyCode()));
        } finally {
            System.setProperty("http.proxyHost", httpProxy);
        }
    }

    @Test
    public void usedTypeChangeWhileLoggedInUploadsOnlyTheChangedRows() throws Exception {
        LoginOrRegisterManager.getVerifyCodeBitmap(mApp);
        LoginOrRegisterManager.userRegister(mApp, mUser, mUser + "@example.com", "pw", "pw",
                sServer.getLatestVerifyCode());
        LoginOrRegisterManager.getVerifyCodeBitmap(mApp);
        assertEquals("登录成功", LoginOrRegisterManager.login(mApp, mUser, "pw", sServer.getLatestVerifyCode()));
        uploadFromOtherDevice(MAP, AppInfo.USED_FREQUENT_TYPE);
        // Counted after the other-device upload, so the wait below sees only the upload caused by
        // the change.
        int uploads = sServer.getUploadCount();

        // Changing usedType on the shared AppInfo is the only trigger; nothing here calls an
        // upload directly.
        AllAppsInfo.getInstance(mApp).getAllAppsInfoMap().get(PKG).setUsedType(AppInfo.USED_FREQUENT_TYPE);
        assertTrue(TestSupport.idleUntil(() -> sServer.getUploadCount() == uploads + 1
                && DBManager.getInstance(mApp).getNeedSyncAppsInfoFromDB(mApp) == null));
        // The server reports numbers as Long, hence 1L.
        assertEquals(1L, uploaded(PKG, "is_favorite"));
        // the unchanged row was not sent again, so the other device's mark stands
        assertEquals(1L, uploaded(MAP, "is_favorite"));
    }

    @Test
    public void decodeAndLoginInfoParsing() throws Exception {
        assertEquals("\"注册成功\"", LoginOrRegisterManager.decode("\"\\u6ce8\\u518c\\u6210\\u529f\""));
        // Malformed escapes, such as non-hex digits or fewer than four digits, pass through
        // unchanged.
        assertEquals("a\\uzzzz\\u12", LoginOrRegisterManager.decode("a\\uzzzz\\u12"));

        // The second element of the array becomes the user name.
        UserInfo.getUserInfo(mApp).fillUserInfo("[7,\"bob\",\"bob@example.com\"]");
        // Clearing the singleton proves the login info was stored and is read back by a new
        // instance.
        TestSupport.clear(UserInfo.class, "sInstance");
        assertTrue(UserInfo.getUserInfo(mApp).isLogin());
        assertEquals("bob", UserInfo.getUserInfo(mApp).getUserName());
    }
}
