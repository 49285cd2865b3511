/*
 * Holds count, total and the subjects list, all exposed through getters only.
 * MovieSearchedResultBean reuses this exact shape.
 */
package cn.zalvebex.quickstart.movie.model;

import java.util.List;

/**
 * 正在上映的电影列表，字段名与电影API返回的JSON键名一致
 */
public class MoviesInTheaters {
    private int count;
    private int total;
    private List<SubjectsBean> subjects;

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public List<SubjectsBean> getSubjects() {
        return subjects;
    }
}
