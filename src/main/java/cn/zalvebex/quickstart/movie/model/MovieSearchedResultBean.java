package cn.zalvebex.quickstart.movie.model;

/**
 * 按名字搜索电影的结果，与正在上映的电影列表是同样的JSON结构
 */
public class MovieSearchedResultBean extends MoviesInTheaters {
}
