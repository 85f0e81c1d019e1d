/*
 * Compound view made of a left label, a SeekBar and a progress text, configured from custom XML
 * attributes. The constructor inflates the layout, reads the attributes, applies visibility and
 * text, then sets max, min and progress. setProgress clamps the raw value into min..max and shows
 * it divided by ten, while getProgress returns the raw value. Touches are consumed, so the bar
 * moves only through setProgress.
 */
package net.renvonia.cmsv6.view.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenranor.iCarView.R;

import net.renvonia.cmsv6.util.DataUtils;

/**
 * 自定义 SeekBar
 */
public class CustomSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener  {
    private TextView tvInfoLeft;
    private SeekBar seekBarView;
    private TextView tvProgress;
    /**
     * Both default to true and change only when the XML sets them.
     */
    private boolean hasSeekBar=true,hasLeftInfo=true;
    private String leftInfo;
    /**
     * Defaults used for attributes absent from XML; progress is a raw value that the label shows
     * divided by ten.
     */
    private int max=100,min=0,progress=0;
    private Drawable progressDrawable;

    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public String getLeftInfo(){
        return leftInfo ;
    }


    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //使用inflate()方法将自定义的布局文件添加到这个自定义组件中。
        LayoutInflater.from(context).inflate(R.layout.custom_seek_bar_layout, this);

        tvInfoLeft = (TextView) findViewById(R.id.tv_info_left);
        seekBarView = (SeekBar) findViewById(R.id.seekBar_view);
        tvProgress = (TextView) findViewById(R.id.tv_progress);

        //获取自定义属性的值（按 custom_seekBar 属性下标）
        TypedArray taArray = context.obtainStyledAttributes(attrs, R.styleable.custom_seekBar);
        int indexCount = taArray.getIndexCount();

        // getIndexCount covers only attributes actually present, so missing ones keep the field
        // defaults above.
        for (int i = 0; i < indexCount; i++){
            int attr = taArray.getIndex(i);
            switch (attr){
                case R.styleable.custom_seekBar_hasLeftInfo:
                    hasLeftInfo = taArray.getBoolean(attr, true);
                    break;
                case R.styleable.custom_seekBar_hasSeekBar:
                    hasSeekBar = taArray.getBoolean(attr, true);
                    break;
                case R.styleable.custom_seekBar_leftInfo:
                    leftInfo = taArray.getString(attr);
                    break;
                case R.styleable.custom_seekBar_maxValue:
                    max = taArray.getInt(attr, 100);
                    break;
                case R.styleable.custom_seekBar_minValue:
                    min = taArray.getInt(attr, 0);
                    break;
                case R.styleable.custom_seekBar_progressDrawable:
                    progressDrawable = taArray.getDrawable(attr);
                    break;
                case R.styleable.custom_seekBar_progressValue:
                    progress = taArray.getInt(attr, 0);
                    break;
                default:
                    break;
            }
        }

        // Called after all values are read; the TypedArray must not be used afterwards.
        taArray.recycle();

        if (!hasLeftInfo){
            tvInfoLeft.setVisibility(GONE);
        } else {
            tvInfoLeft.setVisibility(VISIBLE);
        }

        // A null or empty leftInfo leaves whatever text the layout already gives the label.
        if (!TextUtils.isEmpty(leftInfo)){
            tvInfoLeft.setText(leftInfo);
        }

        if (progressDrawable != null) {
            seekBarView.setProgressDrawable(progressDrawable);
        }

        seekBarView.setMax(max);
        // SeekBar.setMin needs API level 26.
        seekBarView.setMin(min);
        // Clamps into min..max and sets the bar and its label, which shows the tenth.
        setProgress(progress);

        // When hasSeekBar is false no listener is set, so onStartTrackingTouch never runs.
        if (hasSeekBar){
            seekBarView.setOnSeekBarChangeListener(this);
        }

        //设置不允许移动seek-bar的小块
        seekBarView.setEnabled(false);
        // Together with setEnabled(false), returning true consumes every touch, so the user cannot
        // drag the thumb.
        seekBarView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;//拦截滑动事件，不向控件传递，同时控件也拿不到滑动事件
            }
        });

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Disables the bar as soon as a drag starts.
        seekBar.setEnabled(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /*设置进度，并显示进度/10*/
    public void setProgress(int progress) {
        // Clamps into min..max: with max 100 and min 0, 130 becomes 100 and -5 becomes 0.
        if (progress > max){
            progress=max;
        }

        if (progress < min){
            progress=min;
        }

        seekBarView.setProgress(progress);

        // Compares against the literal 100, not max: 0 and 100 use integer division and show "0"
        // and "10". Others, such as 57, pass 5.7 to DataUtils.float2Decimal with 1 decimal place.
        if (progress==100||progress==0){
            tvProgress.setText(""+(progress/10));
        }else {
            tvProgress.setText("" + DataUtils.float2Decimal((float) (progress/10.0),1));
        }
    }

    /*返回原始值(*10)*/
    public int getProgress(){
        // Returns the raw bar value, ten times the shown label, or 0 if the bar is absent.
        if(seekBarView==null){
            return 0;
        }
        return seekBarView.getProgress();
    }

    /**设置左侧文字点击监听*/
    public void setLeftTextListener(OnClickListener listener){
        tvInfoLeft.setOnClickListener(listener);
    }

    /**移除开关进度监听*/
    public void removeSeekBarChangeListener(){
        // Clears the listener set in the constructor, so later drag starts no longer call
        // onStartTrackingTouch.
        seekBarView.setOnSeekBarChangeListener(null);
    }
}
