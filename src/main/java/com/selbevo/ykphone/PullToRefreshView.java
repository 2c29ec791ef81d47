/*
 * A pull-to-refresh container that puts a header before the list and a footer after it. A negative
 * top margin on the header hides it, and a more negative one pushes the list up far enough to show
 * the footer. onInterceptTouchEvent remembers where the press began and hands a drag to
 * onTouchEvent only when the list sits at its top (pull down) or its bottom (pull up).
 * onTouchEvent then moves the margin by half the finger's travel and, on release, either calls a
 * listener or snaps back. After a listener fires, no drag is taken until the owner calls one of
 * the ...Complete methods.
 */
package com.selbevo.ykphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

//下拉刷新、上拉加载:列表上方藏着表头,下方藏着表尾,拖动时改变表头的topMargin把它们拉出来
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;
	private int mLastMotionY;//按下时的位置
	private int mPullState;
	/**
	 * Set when a release starts a refresh and cleared only in hideRefreshViews; while it is true,
	 * isRefreshViewScroll refuses every drag.
	 */
	private boolean mRefreshing;
	private AdapterView<?> mAdapterView;
	private View mHeaderView;
	private TextView mHeaderTextView;
	private TextView mFooterTextView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAdapterView = (AdapterView<?>) findViewById(R.id.list_view);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		// The heights are read from the inflated layout params, so both layouts need fixed
		// heights. MATCH_PARENT or WRAP_CONTENT would come back as -1 or -2 and spoil every margin
		// sum below.
		mHeaderViewHeight = mHeaderView.getLayoutParams().height;
		addView(mHeaderView, 0);
		View footerView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterTextView = (TextView) footerView.findViewById(R.id.pull_to_load_text);
		mFooterViewHeight = footerView.getLayoutParams().height;
		addView(footerView);
		setHeaderTopMargin(-mHeaderViewHeight);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true sends the rest of the gesture to onTouchEvent. mLastMotionY keeps the
			// DOWN position, so the delta is the whole distance dragged so far. The raw screen Y
			// does not shift as the content moves.
			return isRefreshViewScroll(y - mLastMotionY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: with a header height of 60, a finger 100 px below the press gives -60 + 50 =
		// -10, and the header is fully out once the finger has travelled 120 px.
		int topMargin = -mHeaderViewHeight + ((int) event.getRawY() - mLastMotionY) / 2;//拖动一半的距离
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mPullState == PULL_DOWN_STATE) {
				topMargin = Math.max(topMargin, -mHeaderViewHeight);
				mHeaderTextView.setText(topMargin >= 0 ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			} else {
				// Pulling up, the margin only goes below -header height. Example: header 60,
				// footer 50, finger 220 px up gives -60 - 110 = -170, which is past -110, so the
				// release label shows and letting go loads more.
				topMargin = Math.min(topMargin, -mHeaderViewHeight);
				mFooterTextView.setText(-topMargin >= mHeaderViewHeight + mFooterViewHeight
						? R.string.pull_to_refresh_footer_release_label : R.string.pull_to_refresh_footer_pull_label);
			}
			setHeaderTopMargin(topMargin);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			topMargin = ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
			if (mPullState == PULL_DOWN_STATE && topMargin >= 0) {
				mRefreshing = true;
				// The state and label are set before the listener runs, so the listener may call
				// onHeaderRefreshComplete at once and the view resets correctly.
				setHeaderTopMargin(0);
				mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
				if (mOnHeaderRefreshListener != null) {
					mOnHeaderRefreshListener.onHeaderRefresh(this);
				}
			} else if (mPullState == PULL_UP_STATE && -topMargin >= mHeaderViewHeight + mFooterViewHeight) {
				mRefreshing = true;
				setHeaderTopMargin(-mHeaderViewHeight - mFooterViewHeight);
				mFooterTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
				if (mOnFooterRefreshListener != null) {
					mOnFooterRefreshListener.onFooterRefresh(this);
				}
			} else {
				hideRefreshViews();//没拉够,弹回去
			}
			break;
		}
		return true;
	}

	//列表在顶部时下拉、在底部时上拉,由本控件接管拖动
	private boolean isRefreshViewScroll(int deltaY) {
		if (mRefreshing) {
			return false;
		}
		View first = mAdapterView.getChildAt(0);
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		// A null first child means the list has no children, so an empty list can be pulled in
		// either direction. Otherwise, pulling down needs item 0 visible with its top not above
		// the list's top edge.
		if (deltaY > 0 && (first == null || mAdapterView.getFirstVisiblePosition() == 0 && first.getTop() >= 0)) {
			mPullState = PULL_DOWN_STATE;
			return true;
		}
		if (deltaY < 0 && (last == null || mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight())) {
			mPullState = PULL_UP_STATE;
			return true;
		}
		return false;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	private void hideRefreshViews() {
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
		mRefreshing = false;
	}

	/**
	 * Both completion calls reset both directions in the same way. Until one of them is called
	 * after a listener fires, the view ignores every later pull.
	 */
	public void onHeaderRefreshComplete() {
		hideRefreshViews();
	}

	public void onFooterRefreshComplete() {
		hideRefreshViews();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}
