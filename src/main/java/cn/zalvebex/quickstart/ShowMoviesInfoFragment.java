/*
 * Shows a list of movies for one display type, filled from the shared MoviesInfoManager cache.
 * onCreate registers a callback with the manager. Each status code it receives is run on the UI
 * thread, switches the screen between a loading or error layout and the RecyclerView, and is then
 * forwarded to the host activity. onResume starts a fetch on a worker thread, pull-to-refresh asks
 * for a network fetch, and stopping the scroll at the last item loads the next local page on a
 * worker thread. The host activity must implement OnFragmentInteractionListener, or onAttach
 * throws.
 */
package cn.zalvebex.quickstart;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvebex.quickstart.util.LogUtils;
import cn.zalvebex.quickstart.view.DividerItemDecoration;

import java.util.List;

public class ShowMoviesInfoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        MoviesInfoAdapter.OnItemClickListener {
    private final static String TAG = "ShowMoviesInfoFragment";
    /**
     * Bundle key for the display type; newInstance writes it and onCreate reads it.
     */
    private final static String ARG_MOVIE_DISPLAY_TYPE = "arg_movie_display_type";
    private final static String ARG_PARAM2 = "param2";
    private int mMovieDisplayType;
    private String mParam2;
    private View mLoadingLayout;
    private ProgressBar mLoadingProgressbar;
    private TextView mLoadingTextView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OnFragmentInteractionListener mListener;
    private MoviesInfoAdapter mInfoAdapter;
    private List<MovieInfo> mMovieInfos;
    private MoviesInfoManager.Callback mCallback;

    /**
     * Values of Message.what that handleMessage switches on.
     */
    private final int MSG_TYPE_REFRESH_COMPLETEED = 0;
    private final int MSG_TYPE_LOADING_MORE_FINISHED = 1;
    private final int MSG_TYPE_LOADING_MORE_FORM_LOCAL = 2;
    private final int MSG_TYPE_LOADING_MORE_DATA_START = 3;

    /**
     * Index of the last local page loaded; each load-more asks for index + 1, so from 0 the first
     * request is page 1, and the index only grows when that page loads.
     */
    private volatile int mCurrentPageIndex;

    /**
     * True between showLoadingProgressbar and hideLoadingProgressbar; showAlreadyTheLatestTips
     * reads it to choose its toast.
     */
    private boolean mLoadingFromNet;

    /**
     * Lets only one load-more thread run at a time; it is set on the handler thread and cleared on
     * the worker, hence volatile.
     */
    private volatile boolean mLoadingMoreData;

    private LinearLayoutManager mLayoutManager;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; worker
     * threads post here so that views are touched on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_REFRESH_COMPLETEED:
                    mSwipeRefreshLayout.setRefreshing(false);
                    break;
                case MSG_TYPE_LOADING_MORE_FINISHED:
                    // A page was appended, so hide the footer shown by the scroll listener and
                    // redraw.
                    mInfoAdapter.setFootViewVisible(false);
                    mInfoAdapter.notifyDataSetChanged();
                    break;
                case MSG_TYPE_LOADING_MORE_DATA_START:
                    // Posted by the scroll listener, so the load starts on a later pass of the
                    // looper and not inside the scroll callback.
                    LoadMoreData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The check and set of mLoadingMoreData both run on the handler thread, so two quick messages
     * start only one worker.
     */
    private void LoadMoreData() {
        if (!mLoadingMoreData) {
            mLoadingMoreData = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (MoviesInfoManager.getInstance(mActivity)
                            .updateCacheFromLocal(mMovieDisplayType, mCurrentPageIndex + 1)) {
                        mCurrentPageIndex++;
                        // If updateCacheFromLocal returns false, no message is sent and the footer
                        // is not hidden here.
                        mHandler.sendEmptyMessage(MSG_TYPE_LOADING_MORE_FINISHED);
                    }
                    // Cleared whether or not a page loaded, so the next scroll to the end can try
                    // again.
                    mLoadingMoreData = false;
                }
            }).start();
        }
    }

    public ShowMoviesInfoFragment() {
    }

    /**
     * Arguments go into a Bundle because the framework keeps a fragment's arguments when it
     * recreates the fragment.
     */
    public static ShowMoviesInfoFragment newInstance(int displayType, String param2) {
        ShowMoviesInfoFragment fragment = new ShowMoviesInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MOVIE_DISPLAY_TYPE, displayType);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the display type stays 0.
        if (getArguments() != null) {
            mMovieDisplayType = getArguments().getInt(ARG_MOVIE_DISPLAY_TYPE);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The callback is made and registered once per instance, and onDestroy removes it.
        if (mCallback == null) {
            mCallback = new MoviesInfoManager.Callback() {
                @Override
                public void updateCallback(final int type) {
                    // Callbacks may arrive on any thread, so all view work is hopped onto the UI
                    // thread. mActivity is only set in onCreateView, so a callback before that
                    // point would find it null.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.logd(TAG, "update callback.");
                            // Each known type maps to one view change; unknown types only reach
                            // the forwarding below.
                            switch (type) {
                                case 2:
                                    showLoadingErrorText(R.string.load_movies_err_tips);
                                    break;
                                case 3:
                                    showLoadingErrorText(R.string.net_err);
                                    break;
                                case 1:
                                    showMoviesInfo();
                                    // Only type 1 also calls updatePreTime for this display type;
                                    // type 9 shows the same list without it.
                                    MoviesInfoManager.getInstance(mActivity).updatePreTime(mMovieDisplayType);
                                    break;
                                case 5:
                                    showNoMoreData();
                                    break;
                                case 6:
                                    showAlreadyTheLatestTips();
                                    break;
                                case 9:
                                    showMoviesInfo();
                                    break;
                                case 4:
                                    showLoadingProgressbar();
                                    break;
                                default:
                                    break;
                            }
                            // Every type, handled or not, is passed on to the host with a null
                            // subject id; the null check skips this after onDetach.
                            if (mListener != null) {
                                mListener.onFragmentInteraction(type, null);
                            }
                        }
                    });
                }
            };
            MoviesInfoManager.getInstance(getContext()).addCallback(mCallback);
        }
    }

    private void showAlreadyTheLatestTips() {
        // While a network load is running it shows the loading tip, not the up-to-date tip; in
        // both cases the refresh spinner is stopped.
        if (!mLoadingFromNet) {
            Toast.makeText(mActivity, R.string.already_the_latest_tips, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, R.string.load_movies_progressbar_tips, Toast.LENGTH_SHORT).show();
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void showNoMoreData() {
        mInfoAdapter.showNoMoreData();
    }

    private void showMoviesInfo() {
        // If the cache returns null, the loading layout stays as it is and the adapter keeps its
        // old list.
        mMovieInfos = MoviesInfoManager.getInstance(getContext()).getMoviesInfoLocalCache(mMovieDisplayType);
        if (mMovieInfos != null) {
            hideLoadingProgressbar();
            mInfoAdapter.setMoviesInfo(mMovieInfos);
            mInfoAdapter.notifyDataSetChanged();
        }
    }

    private void showLoadingProgressbar() {
        mLoadingFromNet = true;
        // The full-screen loading layout is shown only when there is nothing to display; with
        // items already listed only the swipe spinner appears, so the list stays visible.
        if (mMovieInfos == null || mMovieInfos.size() == 0) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mLoadingProgressbar.setVisibility(View.VISIBLE);
            mLoadingTextView.setText(R.string.load_movies_progressbar_tips);
            mRecyclerView.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout.setRefreshing(true);
    }

    private void hideLoadingProgressbar() {
        // Undoes showLoadingProgressbar fully: the flag, the layout and the spinner.
        mLoadingFromNet = false;
        mLoadingLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void showLoadingErrorText(int causeResId) {
        // Error state: the message shows without the progress bar and the list is hidden.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mLoadingProgressbar.setVisibility(View.GONE);
        mLoadingTextView.setText(causeResId);
        mRecyclerView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Set in onCreateView; the callback, the toasts and LoadMoreData use it.
     */
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_hot_showing, container, false);
        final Context context = getActivity();
        mActivity = getActivity();
        mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.hot_showing_recyclerView);
        mLoadingLayout = fragmentView.findViewById(R.id.progress_layout);
        mLoadingProgressbar = (ProgressBar) fragmentView.findViewById(R.id.load_movies_progressbar);
        mLoadingTextView = (TextView) fragmentView.findViewById(R.id.load_movies_tips);
        mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.hot_showing_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The first state is loading; the host gets the same code 4 that the callback uses for
        // this state.
        showLoadingProgressbar();

        if (mListener != null) {
            mListener.onFragmentInteraction(4, null);
        }

        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(1);
        itemDecoration.setColor(context.getResources().getColor(R.color.menu_divider_gray));
        itemDecoration.setSize(25);
        mRecyclerView.addItemDecoration(itemDecoration);
        // The adapter starts with the current mMovieInfos, which may be null; showMoviesInfo hands
        // it the cached list later.
        mRecyclerView.setAdapter(mInfoAdapter = new MoviesInfoAdapter(context, mMovieInfos));
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated in onScrolled and read when the scroll settles.
            private int lastVisibleItemPosition;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // For example, with getItemCount() 20 and last visible position 19, 19 + 1 == 20
                // triggers a load; the footer is shown before the message is posted.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItemPosition + 1 == mInfoAdapter.getItemCount()) {
                    mInfoAdapter.setFootViewVisible(true);
                    mInfoAdapter.notifyDataSetChanged();
                    mHandler.sendEmptyMessage(MSG_TYPE_LOADING_MORE_DATA_START);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
            }

        });
        mInfoAdapter.setOnItemClickListener(this);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fetch runs off the UI thread; the view changes are made in mCallback, which
                // moves them to the UI thread.
                MoviesInfoManager.getInstance(null).getMovieInfos(mMovieDisplayType);
            }
        }).start();
        if (mListener != null) {
            // Code 8 carries the display type as a string in the subjectId argument.
            mListener.onFragmentInteraction(8,
                    String.valueOf(mMovieDisplayType));
        }
    }

    private void resumeFragment() {
    }

    /**
     * Passes any type straight to the host with no subject id.
     */
    public void onButtonPressed(int type) {
        if (mListener != null) {
            mListener.onFragmentInteraction(type, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callback added in onCreate, so the manager stops calling into this
        // fragment.
        MoviesInfoManager.getInstance(getContext()).removeCallback(mCallback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // The spinner stays on until a callback reaches showMoviesInfo with data,
        // showLoadingErrorText or showAlreadyTheLatestTips.
        MoviesInfoManager.getInstance(mActivity).getMoviesInfoFromNetAsync(this.mMovieDisplayType);
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onItemClick(View view, int position) {
        String subjectId = mInfoAdapter.getMovieSubjectId(position);
        // Rows with a null or empty subject id are ignored.
        if (!TextUtils.isEmpty(subjectId)) {
            showMovieDetail(subjectId);
        }
    }

    private void showMovieDetail(String subjectId) {
        // Code 7 is the only call made here that sends a subject id.
        mListener.onFragmentInteraction(7, subjectId);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int type, String subjectId);
    }
}
