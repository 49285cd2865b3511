/*
 * Carries one app's details under the snake_case field names used when this device's app list is
 * synced to the server. The copying constructor fills every field from an AppInfo, and
 * UserAppsInfo builds one bean per app that way. The empty constructor and the setters leave
 * fields at null or 0 until they are set.
 */
package cn.zalvebex.quickstart.appsinfo.model;

import cn.zalvebex.quickstart.AppInfo;

/**
 * 网络同步本机的APP信息给服务器时的数据实体
 *
 */
public class AppsInfoBean {
    private String package_name; // APP包名
    private String app_name; // APP本地名字
    private String version; // APP版本号
    private int is_favorite; // APP是否是常打开标识
    private int use_count; // APP打开次数统计
    private int app_is_system; // APP是否是系统预装的标识
    public AppsInfoBean(){
        
    }
    /**
     * appInfo must not be null. The used type goes into is_favorite and the system flag into
     * app_is_system, so both keep whatever int values AppInfo reports.
     */
    public AppsInfoBean(AppInfo appInfo){
        this.package_name = appInfo.getPackageName();
        this.app_name = appInfo.getAppName();
        this.version = appInfo.getAppVersionName();
        this.is_favorite = appInfo.getUsedType();
        this.use_count = appInfo.getUsedCount();
        this.app_is_system = appInfo.getSystemAppFlag();
    }
    public String getPackage_name() {
        return package_name;
    }
    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }
    public String getApp_name() {
        return app_name;
    }
    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public int getIs_favorite() {
        return is_favorite;
    }
    public void setIs_favorite(int is_favorite) {
        this.is_favorite = is_favorite;
    }
    public int getUse_count() {
        return use_count;
    }
    public void setUse_count(int use_count) {
        this.use_count = use_count;
    }
    public int getApp_is_system() {
        return app_is_system;
    }
    public void setApp_is_system(int app_is_system) {
        this.app_is_system = app_is_system;
    }      
}
