/*
 * Holds one username, set only through the constructor.
 */
package cn.zalvebex.quickstart.appsinfo.model;

/**
 * 按用户名查询APPs信息时发送的对象，字段名即JSON键名
 */
public class UserNameInfo {
    private String username;

    public UserNameInfo(String username) {
        this.username = username;
    }
}
