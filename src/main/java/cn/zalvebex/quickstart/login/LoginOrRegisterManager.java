/*
 * Talks to the user server through the OkHttp client from HttpUtils to log in, register, fetch the
 * verification-code image, pull the user's favorite apps and upload the device's app list. A
 * successful login parses the server reply into the UserInfo singleton, sets the analytics
 * account, merges the server favorites into the local database, uploads every local app and then
 * reloads the in-memory app lists. All requests use the blocking execute call, so callers must run
 * these methods off the main thread. uploadChangedAppsInfoAsync is the exception, because it
 * starts its own thread.
 */
package cn.zalvebex.quickstart.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import cn.zalvebex.quickstart.AllAppsInfo;
import cn.zalvebex.quickstart.AppInfo;
import cn.zalvebex.quickstart.FrequentApps;
import cn.zalvebex.quickstart.appsinfo.model.FavoriteAppsInfo;
import cn.zalvebex.quickstart.appsinfo.model.FavoriteAppsInfoBean;
import cn.zalvebex.quickstart.appsinfo.model.UserAppsInfo;
import cn.zalvebex.quickstart.appsinfo.model.UserNameInfo;
import cn.zalvebex.quickstart.db.DBManager;
import cn.zalvebex.quickstart.util.ConnectivityManagerUtils;
import cn.zalvebex.quickstart.util.HttpUtils;
import cn.zalvebex.quickstart.util.JsonUtils;

import com.alibaba.sdk.android.man.MANService;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginOrRegisterManager {
    public static final String TAG = LoginOrRegisterManager.class.getSimpleName() ;
    /**
     * When true, login skips the network, waits two seconds and marks a fixed user as logged in.
     */
    public static boolean sLoginTest = false ;
    public static final String HOST_NAME = "https://user-server.example/" ;
    public static final String PATH_PREFIX = "onethink/index.php?s=/home/user/" ;
    public static final String LOGIN_PATH = "loginMobile" ;
    /**
     * Taken only by the threads that uploadChangedAppsInfoAsync starts, so overlapping background
     * uploads run one after another instead of reading and clearing the sync flags at the same
     * time.
     */
    private static Object sSyncUploadLock = new Object();

    /**
     * These full URLs repeat HOST_NAME, PATH_PREFIX and the path constants as literals, so a
     * change to one must be copied to the other.
     */
    public static  final String LOGIN_URL = "https://user-server.example/onethink/index.php?s=/home/user/loginMobile" ;
    public static final String UPLOAD_USER_APPS_INFO_PATH = "updateUserAppsInfo" ;
    public static  final String UPLOAD_USER_APPS_INFO_URL = "https://user-server.example/onethink/index.php?s=/home/user/updateUserAppsInfo" ;
    public static  final String LOGIN_MOBILE_PATH="https://user-server.example/onethink/index.php?s=/home/user/loginMobile/";
    public static  final String SERVER_PREFIX_URL="https://user-server.example/onethink/index.php?s=/home/user/";
    public static  final String REGISTER_PATH="registerMobile";
    public static  final String REGISTER_URL="https://user-server.example/onethink/index.php?s=/home/user/registerMobile";
    public static final String VERIFY_CODE_URL = "https://user-server.example/onethink/index.php?s=/home/user/verify.html" ;
    public static final String GET_USER_FAVORITE_APPS_INFO_PATH="getUserAppsInfo";
    public static final String GET_USER_FAVORITE_APPS_INFO_URL = "https://user-server.example/onethink/index.php?s=/home/user/getUserAppsInfo";


    /**
     * Returns the success message on success. On a 200 reply without a user record it returns the
     * decoded, unquoted body, such as a server error text. It returns the default failure message
     * on a non-200 reply or an IOException.
     */
    public static String login(Context context, String userName, String passWord,String veriftyCode) {
        String ret = "登录失败";
        if (sLoginTest){
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            UserInfo.getUserInfo(context).fillUserInfo();
            ret = "登录成功" ;
        } else {
            OkHttpClient httpClient = HttpUtils.getOkHttpClient(context);
            FormBody.Builder formBodyBuidler = new FormBody.Builder();
            formBodyBuidler.add("username", userName);
            formBodyBuidler.add("password", passWord);
            formBodyBuidler.add("verify",veriftyCode);
            RequestBody requestBody = formBodyBuidler.build();

            Request request = new Request.Builder().url(LOGIN_URL).post(requestBody).build();
            try {
                Response response = httpClient.newCall(request).execute();
                if (null != response && response.code() == 200) {
                    ret = response.body().string();
                    ret = decode(ret);
                    Log.d(TAG, "response:" + ret);

                    if (!TextUtils.isEmpty(ret)) {
                        // Strips one pair of enclosing quotes, so "\"abc\"" becomes abc. The last
                        // character is dropped whether or not it is a quote.
                        if (0 == ret.indexOf("\"")) {
                            ret = ret.substring(1, ret.length() - 1) ;
                        }
                        // An '@' anywhere after the first character counts as a user record and
                        // marks success. A body with no '@', or with '@' only at position 0, stays
                        // the return value.
                        if (0 < ret.indexOf("@")) {
                            //login success
                            String info = ret;
                            ret = "登录成功" ;
                            UserInfo ui = UserInfo.getUserInfo(context);
                            ui.fillUserInfo(info);
                            //设置man用户信息
                            MANService manService = MANServiceProvider.getService();
                            manService.getMANAnalytics().updateUserAccount(ui.getUserName(),ui.getUserName()) ;
                            //用户登录后，在云端同步收藏应用到本地
                            getAndUpdateFavoriteAppsInfo(context,ui.getUserName());
                            // 用户登录后本地已安装应用上传服务器
                            uploadUserAppsInfoAndUpdateLocalDB(context,ui.getUserName());
                            // The in-memory app lists are rebuilt after the database changes
                            // above.
                            AllAppsInfo.reload(context.getApplicationContext());
                            FrequentApps.reload(context.getApplicationContext());
                        }
                    }
                }
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret ;
    }

    //获得云端保存的用户收藏的应用并更新到本地
    public  static boolean getAndUpdateFavoriteAppsInfo(Context context, String userName){
        boolean ret = true;
        //从网络获取用户收藏应用
        List<AppInfo> netFavoriteAppsList = getFavoriteAppsInfoByNet(context, userName);
        //更新本地数据库
        if (null!=netFavoriteAppsList&&netFavoriteAppsList.size()>0){
            DBManager.updateFavoriteApps(context,netFavoriteAppsList);
        }
        return ret;
    }


    //从网络获取用户收藏应用
    public static List<AppInfo>  getFavoriteAppsInfoByNet(Context context,String userName) {
        List<AppInfo> appInfoList=null ;
        OkHttpClient okHttpClient=HttpUtils.getOkHttpClient(context);
        UserNameInfo userNameInfo=new UserNameInfo(userName);
        String userNameJson = JsonUtils.getGson().toJson(userNameInfo);
        RequestBody requestBody = RequestBody.create(JsonUtils.JSON, userNameJson);

        Request request = new Request.Builder().url(GET_USER_FAVORITE_APPS_INFO_URL).post(requestBody).build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            if (null != response && response.code() == 200) {
                String jsonString=response.body().string();
                if (!TextUtils.isEmpty(jsonString)) {
                    FavoriteAppsInfo favoriteAppsInfo = JsonUtils.getGson().fromJson(jsonString, FavoriteAppsInfo.class);
                    if (null != favoriteAppsInfo && null != favoriteAppsInfo.getFavoriteAppsInfo()) {
                        List<FavoriteAppsInfoBean> appsInfoBeanList = favoriteAppsInfo.getFavoriteAppsInfo();
                        if (appsInfoBeanList.size() > 0) {
                            appInfoList = new ArrayList<>();
                            for (FavoriteAppsInfoBean appsInfoBean : appsInfoBeanList) {
                                AppInfo appInfo = new AppInfo(context, appsInfoBean.getAppPackageName());
                                if (null == appInfo.getPackageName()) {
                                    continue; // not installed on this device
                                }
                                // The server's favorite flag and use count replace the values that
                                // were read from the local app.
                                appInfo.setUsedType(appsInfoBean.getFavoriteFlag());
                                appInfo.setUsedCount(appsInfoBean.getUsedCount());
                                appInfoList.add(appInfo);
                            }
                        }
                        Log.d(TAG, "get favorite apps:" + (null == appInfoList ? 0 : appInfoList.size()));
                    }
                }
            }
            response.close();
        }catch (IOException e){
            e.printStackTrace();
        }catch (JsonSyntaxException e){
            e.printStackTrace();
        }
        return appInfoList;
    }


    /**
     * Any 2xx reply returns the decoded, unquoted body, whether it reports success or an error, so
     * the caller must interpret the text. The default failure message comes back only for a
     * non-2xx reply or an IOException.
     */
    public static String userRegister(Context context, String userName,String eMail, String passWord,String rePassWord,String verifyCode){
        String error="注册失败" ;
        FormBody formBody = new FormBody.Builder()
                .add("username",userName)
                .add("password", passWord)
                .add("repassword",rePassWord)
                .add("email",eMail)
                .add("verify",verifyCode)
                .build();

        OkHttpClient client =  HttpUtils.getOkHttpClient(context);
        Request request = new Request.Builder()
                        .url(REGISTER_URL)
                        .addHeader("content-type", "application/x-www.form-urlencoded;charset:utf-8")
                        .post(formBody)
                        .build();
        try {
            Response response = client.newCall(request).execute();
            String body=response.body().string();
            // The body is read and decoded before the status check, so the log shows the reply
            // even on failure.
            body=decode(body);
            Log.d(TAG, "response:" + body);
            if (response.isSuccessful()) {
                if (!TextUtils.isEmpty(body)&& 0 == body.indexOf("\"")) {
                    body=body.substring(1, body.length() - 1) ;
                }
                error=body;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  error;
    }

    /**
     * 异步上传用户最新的应用信息（只上传前后有变化的应用信息）
     */
    public static void uploadChangedAppsInfoAsync(final Context ctx) {
        // Each call starts a new thread. When the network is unavailable the thread does nothing,
        // and the changed apps keep their sync flags.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sSyncUploadLock) {
                    if (ConnectivityManagerUtils.isNetworkAvailable(ctx)) {
                        uploadChangedAppsInfo(ctx);
                    }
                }
            }
        }).start();
    }

    /**
     * 上传用户最新的应用信息（只上传前后有变化的应用信息）
     */
    public static void uploadChangedAppsInfo(Context ctx) {
        boolean isSync = false;
        // Only a logged-in user's changes are sent. The flags are cleared only after a 2xx reply,
        // so a failed upload leaves the same apps marked for the next call.
        if (UserInfo.getUserInfo(ctx).isLogin()){
            isSync =uploadUserAppsInfo(ctx, UserInfo.getUserInfo(ctx).getUserName(), true) ;
            if (isSync) {
                DBManager.getInstance(ctx).clearAppsInfoSyncFlag();
            }
        }
    }

    /**
     * Sends every app in the database, so a success can clear all sync flags.
     */
    public static void uploadUserAppsInfoAndUpdateLocalDB(Context ctx,String userName) {
        boolean isSync = uploadUserAppsInfo(ctx, userName, false);
        if (isSync) {
            DBManager.getInstance(ctx).clearAppsInfoSyncFlag();
        }
    }

    /**
     * pushNewChangeOnly chooses between the flagged apps and all apps. An empty or null list
     * returns false without a request. Otherwise the list and user name are sent as a JSON PUT,
     * and true means a 2xx reply.
     */
    private static boolean uploadUserAppsInfo(Context ctx,String userName, boolean pushNewChangeOnly) {
        boolean ret = false ;
        List<AppInfo> localAppsList = null;

        if (pushNewChangeOnly) {
            localAppsList = DBManager.getInstance(ctx).getNeedSyncAppsInfoFromDB(ctx);
        } else {
            localAppsList = DBManager.getInstance(ctx).getAllAppsInfoFromDB(ctx);
        }
        if (null != localAppsList && localAppsList.size() > 0) {
            UserAppsInfo localUserAppsInfo = new UserAppsInfo(localAppsList, userName);
            String userAppsInfo = JsonUtils.getGson().toJson(localUserAppsInfo);
            OkHttpClient client = HttpUtils.getOkHttpClient(ctx);

            RequestBody requestBody = RequestBody.create(JsonUtils.JSON,userAppsInfo);
            Request request = new Request.Builder().url(UPLOAD_USER_APPS_INFO_URL).put(requestBody).build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    ret = true ;
                }
                response.close();
            }catch (IOException e){
                e.printStackTrace();

            }
        }
        return ret;
    }

    public static String decode(String unicodeStr) {
        if (unicodeStr == null) {
            return null;
        }
        StringBuffer retBuf = new StringBuffer();
        int maxLoop = unicodeStr.length();
        for (int i = 0; i < maxLoop; i++) {
            if (unicodeStr.charAt(i) == '\\') {
                if ((i < maxLoop - 5) && ((unicodeStr.charAt(i + 1) == 'u') || (unicodeStr.charAt(i + 1) == 'U')))
                    try {
                        retBuf.append((char) Integer.parseInt(unicodeStr.substring(i + 2, i + 6), 16));
                        // Skips the 'u' and the four digits. The loop's own increment moves past
                        // the last one.
                        i += 5;
                    } catch (NumberFormatException e) {
                        // On bad hex only the backslash is written here, and the following 'u' and
                        // digits are then copied as ordinary characters.
                        retBuf.append(unicodeStr.charAt(i));
                    }
                else
                    retBuf.append(unicodeStr.charAt(i));
            } else {
                retBuf.append(unicodeStr.charAt(i));
            }
        }
        return retBuf.toString();
    }


    /**
     * Returns null when the request fails, the reply is not 2xx or BitmapFactory cannot decode the
     * bytes.
     */
    public static Bitmap getVerifyCodeBitmap(Context context){
        Bitmap bitmap=null;
         OkHttpClient client = HttpUtils.getOkHttpClient(context);
        Request request = new Request.Builder()
                .url(VERIFY_CODE_URL).get().build();
        try {
             Response response = client.newCall(request).execute();
            if (response .isSuccessful()){
                byte[] bytes= response.body().bytes();
                bitmap= BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            }
            response.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return bitmap;
    }

}
