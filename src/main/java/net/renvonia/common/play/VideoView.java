/*
 * An ImageView that draws the channel name at its top left and, when focus drawing is on, a focus
 * frame. It turns taps, double taps and horizontal flings into PlayListener calls that carry its
 * index. setRealPlay must be called before any gesture arrives, because getListener dereferences
 * it. The maximised state moves between views through a static hand-over flag that all instances
 * share, so the old view's setIsFocus(false) must run before the new view's setIsFocus(true).
 */
package net.renvonia.common.play;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 视频窗口：画视频帧、通道名称和焦点框；单击、双击、左右滑动通过所属 RealPlay 的 PlayListener 通知。
 */
public class VideoView extends ImageView {
    private static final int FOCUS_COLOR = 0xFFFFC107;
    /** 左右滑动的最小距离 (dp) */
    private static final float FLING_MIN_DISTANCE = 40f;

    private int mIndex;
    private RealPlay mRealPlay;
    private String mChannelName = "";
    private boolean mDrawFocus = false;
    private boolean mIsFocus = false;
    private boolean mIsMaxPlay = false;
    /** 焦点从最大化的窗口移走时为 true，直到下一个窗口得到焦点 */
    private static boolean sHandOverMaxPlay = false;
    private Paint mTextPaint;
    private Paint mFocusPaint;
    private float mDensity;
    private GestureDetector mGestureDetector;

    public VideoView(Context ctx, int index) {
        super(ctx);
        mIndex = index;
        // Density converts dp sizes to pixels: at density 2.0 the 12 dp text is 24 px and the
        // frame stroke is 4 px.
        mDensity = ctx.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);

        mFocusPaint = new Paint();
        mFocusPaint.setColor(FOCUS_COLOR);
        mFocusPaint.setStyle(Paint.Style.STROKE);
        mFocusPaint.setStrokeWidth(2 * mDensity);

        mGestureDetector = new GestureDetector(ctx, new VideoGestureListener());
    }

    void setRealPlay(RealPlay realPlay) {
        mRealPlay = realPlay;
    }

    void setChannelName(String name) {
        mChannelName = name == null ? "" : name;
        invalidate();
    }

    public void setDrawFocus(boolean drawFocus) {
        mDrawFocus = drawFocus;
    }

    public void setIsFocus(boolean isFocus) {
        mIsFocus = isFocus;
        // 最大化的窗口失去焦点时 (上一个/下一个)，最大化交给接着得到焦点的窗口；退出最大化时的调用落在当时的焦点窗口上
        if (!isFocus) {
            sHandOverMaxPlay = mIsMaxPlay;
            mIsMaxPlay = false;
        } else {
            // Worked case: a maximised view loses focus and sets the flag to true, then the next
            // view gains focus, becomes maximised and resets the flag to false.
            mIsMaxPlay |= sHandOverMaxPlay;
            sHandOverMaxPlay = false;
        }
    }

    void setIsMaxPlay(boolean isMaxPlay) {
        mIsMaxPlay = isMaxPlay;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mChannelName.equals("")) {
            // ascent() is negative, so subtracting it moves the baseline down and puts the top of
            // the text 6 dp below the top edge.
            canvas.drawText(mChannelName, 6 * mDensity, 6 * mDensity - mTextPaint.ascent(), mTextPaint);
        }
        // 最大化时只有一个窗口，不画焦点框
        if (mDrawFocus && mIsFocus && !mIsMaxPlay) {
            // Insetting by half the stroke keeps the whole stroke inside the view, where a stroke
            // centred on the edge would be half clipped.
            float half = mFocusPaint.getStrokeWidth() / 2;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mFocusPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Returning true claims every event, so the detector sees each complete gesture, including
        // the later events of a double tap.
        return true;
    }

    private RealPlay.PlayListener getListener() {
        return mRealPlay.getPlayListener();
    }

    private final class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // If onDown does not return true, GestureDetector gets no further events of the
            // gesture and reports no tap or fling.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            RealPlay.PlayListener listener = getListener();
            if (listener != null) {
                listener.onClick(VideoView.this, mIndex);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            RealPlay.PlayListener listener = getListener();
            if (listener != null) {
                listener.onDbClick(VideoView.this, mIndex);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            RealPlay.PlayListener listener = getListener();
            // Without the start event no distance can be measured, so the fling is not handled.
            if (listener == null || e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Only mostly horizontal flings of at least 40 dp count. At density 2.0, dx -100 px
            // with dy 30 px is a left move, but dx 70 px is shorter than 80 px and is ignored.
            if (Math.abs(dx) < FLING_MIN_DISTANCE * mDensity || Math.abs(dx) < Math.abs(dy)) {
                return false;
            }
            if (dx < 0) {
                listener.onMoveLeft(VideoView.this, mIndex);
            } else {
                listener.onMoveRight(VideoView.this, mIndex);
            }
            return true;
        }
    }
}
