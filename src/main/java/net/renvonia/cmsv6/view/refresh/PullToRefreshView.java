/*
 * Runs a pull-to-refresh gesture by changing this layout's own scroll position, which reveals a
 * header placed above the content or a footer placed below it. A touch is intercepted only once a
 * vertical move passes the touch slop while the content is at its top (pull down) or its end (pull
 * up), and no refresh or load is running. onTouchEvent then scrolls by half of the finger's travel
 * and switches the tip text. A release past the header or footer height holds the layout open at
 * that height, sets mRefreshing or mLoading, and calls the listener. The caller must then call
 * onHeaderRefreshFinish or onFooterLoadFinish, because checkMode refuses any new pull until both
 * flags are clear.
 */
package net.renvonia.cmsv6.view.refresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

/**
 * Vertical layout around a list (the child given in XML, e.g. a ListView with match_parent
 * height). A header sits above it and a footer below it, both out of sight. Pulling down while the
 * list is at its top shows the header; released past the header's height it calls
 * OnHeaderRefreshListener and stays open until onHeaderRefreshFinish. Pulling up while the list is
 * at its end does the same with the footer and OnFooterLoadListener / onFooterLoadFinish.
 */
public class PullToRefreshView extends LinearLayout {

    /**
     * Sizes in dp, converted to pixels in init with +0.5 rounding; for example, 56 dp at density
     * 3.0 gives 168 px and 48 dp gives 144 px.
     */
    private static final int HEADER_HEIGHT_DP = 56;
    private static final int FOOTER_HEIGHT_DP = 48;

    private static final int MODE_NONE = 0;
    private static final int MODE_PULL_DOWN = 1;
    private static final int MODE_PULL_UP = 2;

    private HeaderView mHeaderView;
    private FooterView mFooterView;
    private int mHeaderHeight;
    private int mFooterHeight;
    /**
     * The system's minimum movement in pixels before a move counts as a drag. checkMode needs the
     * distance from the down point to exceed it.
     */
    private int mTouchSlop;

    private boolean mPullRefreshEnable = true;
    private boolean mLoadMoreEnable = true;
    /**
     * True from a release past the header height until onHeaderRefreshFinish; mLoading plays the
     * same role for the footer.
     */
    private boolean mRefreshing = false;
    private boolean mLoading = false;

    /**
     * Chosen once per gesture: it stays MODE_NONE until checkMode picks a direction, and it is
     * reset on ACTION_DOWN and after a release.
     */
    private int mMode = MODE_NONE;
    /**
     * mLastDownY is the down position, used to test the slop. mStartY is where the pull began, so
     * the scroll offset is counted from there and the slop distance itself never shows up as a
     * jump.
     */
    private float mLastDownY;
    private float mStartY;

    private OnHeaderRefreshListener mOnHeaderRefreshListener;
    private OnFooterLoadListener mOnFooterLoadListener;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        mHeaderHeight = (int) (HEADER_HEIGHT_DP * density + 0.5f);
        mFooterHeight = (int) (FOOTER_HEIGHT_DP * density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The negative top margin puts the header just above the visible area; the children of the
        // XML are added after it.
        mHeaderView = new HeaderView(context);
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
        headerParams.topMargin = -mHeaderHeight;
        addView(mHeaderView, headerParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content takes the whole height, so the footer is laid out just below the visible area.
        mFooterView = new FooterView(getContext());
        addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
        mFooterView.setVisibility(mLoadMoreEnable ? VISIBLE : GONE);
    }

    public HeaderView getHeaderView() {
        return mHeaderView;
    }

    public FooterView getFooterView() {
        return mFooterView;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        mOnHeaderRefreshListener = listener;
    }

    public void setOnFooterLoadListener(OnFooterLoadListener listener) {
        mOnFooterLoadListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        // checkMode also tests mPullRefreshEnable, so disabling both hides the header and refuses
        // pull-down gestures.
        mHeaderView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setLoadMoreEnable(boolean enable) {
        mLoadMoreEnable = enable;
        mFooterView.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * Closes the header after a refresh.
     */
    public void onHeaderRefreshFinish() {
        mRefreshing = false;
        mHeaderView.setState(TipView.STATE_PULL);
        // The header and the footer share one scroll offset, so it is reset to 0 only when the
        // footer is not also holding it open.
        if (!mLoading) {
            scrollTo(0, 0);
        }
    }

    /**
     * Closes the footer after a load.
     */
    public void onFooterLoadFinish() {
        mLoading = false;
        mFooterView.setState(TipView.STATE_PULL);
        if (!mRefreshing) {
            scrollTo(0, 0);
        }
    }

    private View getContentView() {
        // Index 0 is the header; the first child after it is the list.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private boolean isContentAtTop() {
        View content = getContentView();
        if (content == null) {
            return true;
        }
        if (content instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) content;
            // A list with no items, or with no rows laid out yet, counts as being at both ends, so
            // it can still be pulled in either direction.
            if (adapterView.getCount() == 0 || adapterView.getChildCount() == 0) {
                return true;
            }
            // At the top only when the first visible row is item 0 and its top is not above the
            // top padding; with padding 0, a row scrolled up by 1 px has top -1 and fails the
            // test.
            return adapterView.getFirstVisiblePosition() == 0
                    && adapterView.getChildAt(0).getTop() >= adapterView.getPaddingTop();
        }
        // For any view that is not an AdapterView, the content is at the top when it cannot scroll
        // any further up.
        return !content.canScrollVertically(-1);
    }

    private boolean isContentAtBottom() {
        View content = getContentView();
        if (content == null) {
            return true;
        }
        if (content instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) content;
            int count = adapterView.getCount();
            if (count == 0 || adapterView.getChildCount() == 0) {
                return true;
            }
            View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
            // At the end only when the last item is visible and its bottom edge lies within the
            // height minus the bottom padding.
            return adapterView.getLastVisiblePosition() == count - 1
                    && last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom();
        }
        return !content.canScrollVertically(1);
    }

    /**
     * Picks the pull direction once the finger moved past the touch slop, or returns MODE_NONE.
     */
    private int checkMode(float deltaY) {
        // While a refresh or load is running no new pull can start, so the header and the footer
        // never hold the scroll open at the same time.
        if (mRefreshing || mLoading) {
            return MODE_NONE;
        }
        // A positive deltaY means the finger moved down. With a slop of 24 px at the top of the
        // list, a 30 px move gives MODE_PULL_DOWN, while a 20 px move leaves MODE_NONE and the
        // next move is checked again.
        if (deltaY > mTouchSlop && mPullRefreshEnable && isContentAtTop()) {
            return MODE_PULL_DOWN;
        }
        if (deltaY < -mTouchSlop && mLoadMoreEnable && isContentAtBottom()) {
            return MODE_PULL_UP;
        }
        return MODE_NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownY = ev.getY();
                mMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_NONE) {
                    // Returning true here takes the rest of the gesture away from the child, which
                    // receives ACTION_CANCEL; every later event comes to onTouchEvent.
                    mMode = checkMode(ev.getY() - mLastDownY);
                    if (mMode != MODE_NONE) {
                        // Recording the start point here means the pull begins at offset 0 rather
                        // than at the slop distance already travelled.
                        mStartY = ev.getY();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        // Once a mode is set, every later event of the gesture keeps being intercepted.
        return mMode != MODE_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch (e.g. an empty list): keep the gesture.
                mLastDownY = event.getY();
                mMode = MODE_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_NONE) {
                    // Reached when no child took the gesture, so the direction is chosen here
                    // instead of in onInterceptTouchEvent, and mStartY is taken from this same
                    // move.
                    mMode = checkMode(event.getY() - mLastDownY);
                    mStartY = event.getY();
                    return true;
                }
                // Half of the finger's way, so the pull feels heavy.
                int offset = (int) ((event.getY() - mStartY) / 2);
                if (mMode == MODE_PULL_DOWN) {
                    // Clamped at 0, so moving back above the start point closes the header but
                    // never scrolls the content the other way.
                    int pull = Math.max(0, offset);
                    scrollTo(0, -pull);
                    mHeaderView.setState(pull >= mHeaderHeight ? TipView.STATE_RELEASE : TipView.STATE_PULL);
                } else {
                    int pull = Math.max(0, -offset);
                    // A positive scroll Y moves the content up and reveals the footer laid out
                    // below it.
                    scrollTo(0, pull);
                    mFooterView.setState(pull >= mFooterHeight ? TipView.STATE_RELEASE : TipView.STATE_PULL);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL is handled like a release, so a pull interrupted by a parent still
                // either locks open or springs back.
                if (mMode == MODE_PULL_DOWN) {
                    releaseHeader();
                } else if (mMode == MODE_PULL_UP) {
                    releaseFooter();
                }
                mMode = MODE_NONE;
                return true;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void releaseHeader() {
        // The scroll Y is negative while the header shows, so -getScrollY() is how far the header
        // is pulled open.
        if (-getScrollY() >= mHeaderHeight) {
            mRefreshing = true;
            // Snaps to exactly the header height, so the whole header with its spinner stays in
            // view while the refresh runs.
            scrollTo(0, -mHeaderHeight);
            mHeaderView.setState(TipView.STATE_BUSY);
            if (mOnHeaderRefreshListener != null) {
                mOnHeaderRefreshListener.onHeaderRefresh(this);
            }
        } else {
            // A pull shorter than the header height jumps straight back to 0, with no animation.
            scrollTo(0, 0);
        }
    }

    private void releaseFooter() {
        // The scroll Y is positive while the footer shows; a pull that reaches the footer height
        // starts a load.
        if (getScrollY() >= mFooterHeight) {
            mLoading = true;
            scrollTo(0, mFooterHeight);
            mFooterView.setState(TipView.STATE_BUSY);
            if (mOnFooterLoadListener != null) {
                mOnFooterLoadListener.onFooterLoad(this);
            }
        } else {
            scrollTo(0, 0);
        }
    }

    /**
     * The header or footer: a spinner shown while busy and a hint text for each state.
     */
    static class TipView extends LinearLayout {

        static final int STATE_PULL = 0;
        static final int STATE_RELEASE = 1;
        static final int STATE_BUSY = 2;

        /**
         * Indexed by the STATE_ constants, so they must stay 0, 1 and 2 in the order pull,
         * release, busy.
         */
        private final int[] mTips;
        private ProgressBar mProgressBar;
        private TextView mTipText;

        TipView(Context context, int pullTip, int releaseTip, int busyTip) {
            super(context);
            mTips = new int[] {pullTip, releaseTip, busyTip};
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            mProgressBar = new ProgressBar(context);
            // A 24 dp square spinner, with a gap of half that size before the text; at density 2.0
            // that is 48 px with a 24 px margin.
            int size = (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
            LayoutParams params = new LayoutParams(size, size);
            params.rightMargin = size / 2;
            addView(mProgressBar, params);
            mTipText = new TextView(context);
            addView(mTipText);
            setState(STATE_PULL);
        }

        void setProgressBarDrawable(Drawable drawable) {
            mProgressBar.setIndeterminateDrawable(drawable);
        }

        void setState(int state) {
            mProgressBar.setVisibility(state == STATE_BUSY ? VISIBLE : GONE);
            // A state outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            mTipText.setText(mTips[state]);
        }
    }

    /**
     * The pull-down header.
     */
    public static class HeaderView extends TipView {
        public HeaderView(Context context) {
            super(context, R.string.pull_refresh_pull, R.string.pull_refresh_release, R.string.pull_refresh_refreshing);
        }

        public void setHeaderProgressBarDrawable(Drawable drawable) {
            setProgressBarDrawable(drawable);
        }
    }

    /**
     * The load-more footer.
     */
    public static class FooterView extends TipView {
        public FooterView(Context context) {
            super(context, R.string.pull_load_pull, R.string.pull_load_release, R.string.pull_load_loading);
        }

        public void setFooterProgressBarDrawable(Drawable drawable) {
            setProgressBarDrawable(drawable);
        }
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterLoadListener {
        void onFooterLoad(PullToRefreshView view);
    }
}
