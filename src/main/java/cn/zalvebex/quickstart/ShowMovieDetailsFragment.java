/*
 * Shows one movie's details, found by the subject ID passed in through newInstance. onCreate reads
 * the ID from the arguments, onCreateView inflates the layout and binds the views, and
 * onViewCreated fills them from MoviesInfoManager.getMovieInfo, which reads the database. Nothing
 * is filled when the ID is empty or no row matches.
 */
package cn.zalvebex.quickstart;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ShowMovieDetailsFragment extends Fragment {
    private static final String ARG_MOVIE_SUBJECT_ID = "arg_movie_subject_id";
    private String mMovieSubjectId;
    private TextView mMovieName;
    private TextView mMovieScore;
    private TextView mMovieSummary;
    private TextView mMovieTimes;
    private TextView mMovieCountries;
    private TextView mMovieGenres;
    private RatingBar mRatingBar;
    private ImageView mMovieImageView;
    private MovieInfo mMovieInfo;
    private Context mContext;

    public ShowMovieDetailsFragment() {

    }

    /**
     * Keeping the ID in the arguments Bundle rather than a field lets it survive when the system
     * recreates the fragment.
     */
    public static ShowMovieDetailsFragment newInstance(String movieSubjectId) {
        ShowMovieDetailsFragment fragment = new ShowMovieDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MOVIE_SUBJECT_ID, movieSubjectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        parseParameters();
    }

    private void parseParameters() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays null when no arguments were set, which leaves every view unfilled.
            mMovieSubjectId = (String) bundle.get(ARG_MOVIE_SUBJECT_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return initFragmentView(inflater, container);
    }

    /**
     * Only inflates and finds views. Filling waits for onViewCreated, so every field is already
     * bound when it runs.
     */
    public View initFragmentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_movie_detail, container, false);
        mMovieImageView = (ImageView) rootView.findViewById(R.id.movie_detail_image);
        mRatingBar = (RatingBar) rootView.findViewById(R.id.movie_detail_rating_bar);
        mMovieGenres = (TextView) rootView.findViewById(R.id.movie_detail_movie_genres);
        mMovieCountries = (TextView) rootView.findViewById(R.id.movie_detail_countries);
        mMovieTimes = (TextView) rootView.findViewById(R.id.movie_detail_years);
        mMovieSummary = (TextView) rootView.findViewById(R.id.movie_detail_summary);
        mMovieScore = (TextView) rootView.findViewById(R.id.movie_detail_score);
        mMovieName = (TextView) rootView.findViewById(R.id.movie_detail_name);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillMovieInfo();
    }

    /**
     * fill movie info including img, score, country, times, genres, name like as so on.
     */
    private void fillMovieInfo() {
        if (!TextUtils.isEmpty(mMovieSubjectId)) {
            mMovieInfo = MoviesInfoManager.getInstance(getContext()).getMovieInfo(getContext(), mMovieSubjectId);
            if (mMovieInfo != null) {
                Picasso.with(mContext).load(mMovieInfo.getUri()).into(mMovieImageView);
                // The score is halved for the rating bar, so a score of 8.4 shows 4.2.
                mRatingBar.setRating((float) mMovieInfo.getScore() / 2);
                mMovieGenres.setText(getFormatString(mMovieInfo.getGenres()));
                mMovieCountries.setText(getFormatString(mMovieInfo.getMovieCountries()));
                mMovieTimes.setText(mMovieInfo.getMovieYear());
                mMovieSummary.setText(mMovieInfo.getMovieSummary());
                // Concatenating with "" turns the numeric score into text for setText.
                mMovieScore.setText("" + mMovieInfo.getScore());
                mMovieName.setText(mMovieInfo.getMovieName());
            }
        }
    }

    /**
     * Joins the entries with "/": ["Drama", "Crime"] gives "Drama/Crime", a single entry has no
     * slash, and an empty list gives "". Expects a non-null list.
     */
    private String getFormatString(List<String> list) {
        String ret = "";
        if (list.size() > 0 ) {
            int i=0;
            for (;i<list.size()-1;i++) {
                ret += list.get(i) + "/";
            }
            ret += list.get(i);
        }

        return ret;
    }
}
