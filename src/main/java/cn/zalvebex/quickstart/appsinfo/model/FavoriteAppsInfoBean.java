/*
 * Holds one app's favorite flag and open count as received from the server. The Gson annotations
 * map the JSON keys app_package_name, is_favorite and use_count onto differently named fields, so
 * renaming a field does not change the JSON it reads or writes.
 */
package cn.zalvebex.quickstart.appsinfo.model;

import com.google.gson.annotations.SerializedName;

/**
 * 获取Apps喜好列表时的Bean
 */
public class FavoriteAppsInfoBean {
    @SerializedName("app_package_name")
    private String appPackageName;
    @SerializedName("is_favorite")
    private int favoriteFlag;
    @SerializedName("use_count")
    private int usedCount;
    
    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public int getFavoriteFlag() {
        return favoriteFlag;
    }

    public void setFavoriteFlag(int favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

}
