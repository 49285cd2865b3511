/*
 * Wraps the list of per-app favorite entries received from the server; the list stays null until
 * it is set.
 */
package cn.zalvebex.quickstart.appsinfo.model;

import java.util.List;

/**
 * 获取Apps喜好信息时的对象
 *
 */
public class FavoriteAppsInfo {
    private List<FavoriteAppsInfoBean> favoriteAppsInfo;
    
    public List<FavoriteAppsInfoBean> getFavoriteAppsInfo() {
        return favoriteAppsInfo;
    }

    public void setFavoriteAppsInfo(List<FavoriteAppsInfoBean> favoriteAppsInfo) {
        this.favoriteAppsInfo = favoriteAppsInfo;
    }

}
