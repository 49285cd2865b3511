/*
 * Holds id, title and original_title, read only. original_title keeps its underscore so that it
 * matches its key.
 */
package cn.zalvebex.quickstart.movie.model;

/**
 * 电影列表和搜索结果里的条目，字段名与电影API返回的JSON键名一致
 */
public class SubjectsBean {
    private String id;
    private String title;
    private String original_title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getOriginal_title() {
        return original_title;
    }
}
