/*
 * Builds the payload that syncs this device's apps to the server: one UserAppsInfoBean holding the
 * user name and one AppsInfoBean per AppInfo.
 */
package cn.zalvebex.quickstart.appsinfo.model;

import cn.zalvebex.quickstart.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * APP信息同步到服务器的对象
 *
 */
public class UserAppsInfo {
    private UserAppsInfoBean user_apps_info;
    public UserAppsInfo(){
        
    }
    /**
     * appInfoList must not be null; an empty list yields an empty apps list, and the input order
     * is kept.
     */
    public UserAppsInfo(List<AppInfo> appInfoList, String userName){
        user_apps_info = new UserAppsInfoBean();
        user_apps_info.setUsername(userName);
        List<AppsInfoBean> appsInfoBeanList = new ArrayList<AppsInfoBean>();
        for (AppInfo appInfo : appInfoList) {
            appsInfoBeanList.add(new AppsInfoBean(appInfo));
        }
        user_apps_info.setApps_info(appsInfoBeanList);
    }
    public UserAppsInfoBean getUser_apps_info() {
        return user_apps_info;
    }
    public void setUser_apps_info(UserAppsInfoBean user_apps_info) {
        this.user_apps_info = user_apps_info;
    }    
}
