/*
 * Wraps one MovieSubjectBean for display, with each getter reading through to the bean on every
 * call. getUri and getScore read nested objects, so they need the bean's images and rating to be
 * present.
 */
package cn.zalvebex.quickstart;

import cn.zalvebex.quickstart.movie.model.MovieSubjectBean;

import java.util.List;

/**
 * 界面显示用的电影信息
 */
public class MovieInfo {
    private MovieSubjectBean mSubject;

    public MovieInfo(MovieSubjectBean subject) {
        mSubject = subject;
    }

    public String getSubjectId() {
        return mSubject.getId();
    }

    public String getMovieName() {
        return mSubject.getTitle();
    }

    /**
     * 海报大图地址
     */
    public String getUri() {
        return mSubject.getImages().getLarge();
    }

    public double getScore() {
        return mSubject.getRating().getAverage();
    }

    public List<String> getGenres() {
        return mSubject.getGenres();
    }

    public List<String> getMovieCountries() {
        return mSubject.getCountries();
    }

    public String getMovieYear() {
        return mSubject.getYear();
    }

    public String getMovieSummary() {
        return mSubject.getSummary();
    }
}
