/*
 * Holds one movie entry read from JSON by field name, with the nested RatingBean and ImagesBean
 * mirroring nested objects. Only jsonStr can be set after parsing; all other fields are read-only.
 */
package cn.zalvebex.quickstart.movie.model;

import java.util.List;

/**
 * 电影条目详情，字段名与电影API返回的JSON键名一致
 */
public class MovieSubjectBean {
    private String id;
    private String title;
    private String year;
    private String summary;
    private List<String> genres;
    private List<String> countries;
    /**
     * Nested object, of which only the average score is read.
     */
    private RatingBean rating;
    private ImagesBean images;
    /**
     * 接口返回的原始JSON，存入数据库用，不参与JSON转换
     */
    private transient String jsonStr;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getYear() {
        return year;
    }

    public String getSummary() {
        return summary;
    }

    public List<String> getGenres() {
        return genres;
    }

    public List<String> getCountries() {
        return countries;
    }

    public RatingBean getRating() {
        return rating;
    }

    public ImagesBean getImages() {
        return images;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    /**
     * Mirrors the nested rating object and keeps only average.
     */
    public static class RatingBean {
        private double average;

        public double getAverage() {
            return average;
        }
    }

    /**
     * Keeps only the large poster address that MovieInfo.getUri returns.
     */
    public static class ImagesBean {
        private String large;

        public String getLarge() {
            return large;
        }
    }
}
