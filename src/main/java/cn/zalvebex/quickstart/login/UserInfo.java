/*
 * Keeps the login state (flag, user name, email) in one process-wide instance. It loads that state
 * from private SharedPreferences on first access, writes it back when a login reply is parsed and
 * erases it on logout.
 */
package cn.zalvebex.quickstart.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class UserInfo {
    private static UserInfo sInstance = null ;
    private  Context mContext = null ;
    private boolean isLogin = false ;
    private String mUserName = "" ;
    private String mUserEmail = "" ;
    private final String PREF_USER_INFO_FILE_NAME = "user_info";
    private final String IS_LOGIN_PREF_KEY = "is_login" ;
    private final String USER_NAME_PREF_KEY = "user_name" ;
    private final String USER_EMAIL_PREF_KEY = "user_email" ;

    private  UserInfo (Context ctx) {
        mContext = ctx ;
        // load info from preferences
        SharedPreferences prefs=ctx.getSharedPreferences(PREF_USER_INFO_FILE_NAME,Context.MODE_PRIVATE);
        isLogin = prefs.getBoolean(IS_LOGIN_PREF_KEY,false);
        // The name and email are read only when the stored flag says logged in.
        if (isLogin){
            mUserName = prefs.getString(USER_NAME_PREF_KEY, "");
            mUserEmail = prefs.getString(USER_EMAIL_PREF_KEY,"");
        }
    }

    /**
     * The Context from the first call is kept for the instance's lifetime, and later contexts are
     * ignored.
     */
    public static UserInfo getUserInfo(Context ctx) {
        if (null == sInstance) {
            synchronized (UserInfo.class) {
                if (null == sInstance) {
                    sInstance = new UserInfo(ctx) ;
                }
            }
        }
        return sInstance ;
    }

    public boolean isLogin() {
        return isLogin ;
    }

    public String getUserName() {
        return mUserName ;
    }

    /**
     * Sets a fixed user in memory only. Nothing is saved, so the state does not survive a restart.
     */
    public void fillUserInfo(){
        mUserName = "t@t.com";
        isLogin = true ;
    }

    public void fillUserInfo(String userInfo){
        if (!TextUtils.isEmpty(userInfo)&&1<userInfo.length()){
            String infoStr=userInfo.substring(1,userInfo.length()-1);
            String arr[]=infoStr.split(",");
            String email=arr[2];
            String name=arr[1];
            mUserEmail=email.substring(1,email.length()-1);
            mUserName=name.substring(1,name.length()-1);
            isLogin=true;
            //将用户信息保存到sp
            saveLoginInfo();
        }
    }

    private void saveLoginInfo(){
        // save info to preferences
        SharedPreferences.Editor editor=mContext.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_LOGIN_PREF_KEY,isLogin);
        editor.putString(USER_EMAIL_PREF_KEY,mUserEmail);
        editor.putString(USER_NAME_PREF_KEY,mUserName);
        editor.commit();
    }

    public void logout(){
        clearUserInfo();
    }

    private void clearUserInfo(){
        isLogin = false ;
        mUserName = "" ;
        mUserEmail = "" ;
        // Clears the whole preferences file rather than individual keys.
        mContext.getSharedPreferences(PREF_USER_INFO_FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
