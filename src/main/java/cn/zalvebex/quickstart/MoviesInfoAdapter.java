/*
 * Feeds a RecyclerView one row per MovieInfo plus an optional footer row after them. The footer
 * shows a loading spinner, or a no-more-data text once showNoMoreData has been called, and it is
 * counted only while mFootViewVisible is true. Clicks report the adapter position to an
 * OnItemClickListener, and getMovieSubjectId maps that position back to a subject id.
 */
package cn.zalvebex.quickstart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 电影列表：每行显示海报、片名和评分，末尾有一个加载更多的footer行
 */
public class MoviesInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_MOVIE = 0;
    private static final int TYPE_FOOT = 1;

    private Context mContext;
    /**
     * May be null, in which case getMoviesCount treats it as empty.
     */
    private List<MovieInfo> mMoviesInfo;
    private boolean mFootViewVisible;
    private boolean mNoMoreData;
    private OnItemClickListener mOnItemClickListener;

    public MoviesInfoAdapter(Context context, List<MovieInfo> moviesInfo) {
        mContext = context;
        mMoviesInfo = moviesInfo;
    }

    /**
     * Does not notify the RecyclerView; the caller must call notifyDataSetChanged, and the same
     * holds for setFootViewVisible.
     */
    public void setMoviesInfo(List<MovieInfo> moviesInfo) {
        mMoviesInfo = moviesInfo;
    }

    public void setFootViewVisible(boolean visible) {
        mFootViewVisible = visible;
    }

    /**
     * footer改为显示没有更多数据
     */
    public void showNoMoreData() {
        // Nothing here resets mNoMoreData, so once set the footer keeps the no-more-data text.
        mNoMoreData = true;
        mFootViewVisible = true;
        notifyDataSetChanged();
    }

    /**
     * footer行和越界位置返回null
     */
    public String getMovieSubjectId(int position) {
        // Example: with 10 movies and a visible footer, position 10 is the footer and returns
        // null.
        if (position < getMoviesCount()) {
            return mMoviesInfo.get(position).getSubjectId();
        }
        return null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private int getMoviesCount() {
        return mMoviesInfo == null ? 0 : mMoviesInfo.size();
    }

    @Override
    public int getItemCount() {
        // footer只在显示时计数
        return getMoviesCount() + (mFootViewVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the movie count is the footer, so it can only be the last row.
        return position < getMoviesCount() ? TYPE_MOVIE : TYPE_FOOT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_FOOT) {
            return new FootViewHolder(inflater.inflate(R.layout.movie_foot, parent, false));
        }
        return new MovieViewHolder(inflater.inflate(R.layout.movie_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FootViewHolder) {
            FootViewHolder footHolder = (FootViewHolder) holder;
            // The spinner is hidden once there is no more data.
            footHolder.mProgressBar.setVisibility(mNoMoreData ? View.GONE : View.VISIBLE);
            footHolder.mTextView.setText(mNoMoreData ? R.string.movie_no_more_data : R.string.movie_loading_more);
            return;
        }
        MovieViewHolder movieHolder = (MovieViewHolder) holder;
        MovieInfo info = mMoviesInfo.get(position);
        // Picasso loads the poster asynchronously into the recycled image view.
        Picasso.with(mContext).load(info.getUri()).into(movieHolder.mImageView);
        movieHolder.mNameView.setText(info.getMovieName());
        // Concatenating with an empty string turns the double into text, such as 7.5.
        movieHolder.mScoreView.setText("" + info.getScore());
        // The listener is replaced on every bind. The position is read at click time with
        // getAdapterPosition, so it stays correct after the list shifts.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets the adapter work without a listener.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class MovieViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mNameView;
        TextView mScoreView;

        MovieViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.movie_item_image);
            mNameView = (TextView) itemView.findViewById(R.id.movie_item_name);
            mScoreView = (TextView) itemView.findViewById(R.id.movie_item_score);
        }
    }

    static class FootViewHolder extends RecyclerView.ViewHolder {
        ProgressBar mProgressBar;
        TextView mTextView;

        FootViewHolder(View itemView) {
            super(itemView);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.movie_foot_progressbar);
            mTextView = (TextView) itemView.findViewById(R.id.movie_foot_text);
        }
    }
}
