/*
 * Holds the username and the list of AppsInfoBean for one upload. Its field names are the payload
 * keys, so renaming a field changes the JSON that is sent.
 */
package cn.zalvebex.quickstart.appsinfo.model;

import java.util.List;

/**
 * 上传到服务器的用户APPs信息，字段名即JSON键名
 */
public class UserAppsInfoBean {
    private String username;
    private List<AppsInfoBean> apps_info;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setApps_info(List<AppsInfoBean> apps_info) {
        this.apps_info = apps_info;
    }
}
