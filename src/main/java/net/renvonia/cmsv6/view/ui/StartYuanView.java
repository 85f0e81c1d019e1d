/*
 * Draws a circular progress indicator: a full ring, an arc over it and a label in the center.
 * startView clamps the value into 0..max, stores it in bigNumber and requests a redraw. onDraw
 * derives the arc sweep and the label from bigNumber. The thread field steps nowNumber toward
 * bigNumber and posts redraws, but drawing reads only bigNumber.
 */
package net.renvonia.cmsv6.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.renvonia.cmsv6.util.DataUtils;

/**自定义进度条*/
public class StartYuanView extends View {
    //最大进度
    private int max = 100;
    //圆环的宽度
    private int roundWidth = 80;
    //画布的宽高
    private int measuredWidth;
    //画笔
    private Paint paint;
    //当前进度
    private int bigNumber = 0, nowNumber = 0;

    //更新当前显示进度的线程
    private Thread thread = new Thread() {
        @Override
        public void run() {
            // Every 10 ms, raises nowNumber by one until it equals bigNumber and posts a redraw
            // each pass; an interrupt ends the loop.
            while (true) {
                try {
                    if(nowNumber < bigNumber) {
                        nowNumber++;
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                //重绘View
                postInvalidate();
            }
        }
    };
    public StartYuanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /*开始进度条显示*/
    public void startView(int startVlue){
        // Clamps into 0..max: 150 becomes 100 and -3 becomes 0. postInvalidate lets this be called
        // from any thread.
        bigNumber = startVlue > max ? max : startVlue;
        bigNumber = bigNumber < 0 ? 0 : bigNumber;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        paint = new Paint();
        //抗锯齿
        paint.setAntiAlias(true);
        //获取宽度
        measuredWidth = getMeasuredWidth();
        //设置画笔样式为圆环
        paint.setStyle(Paint.Style.STROKE);
        // The ring uses the measured width for both center coordinates. Its radius, width/2 -
        // roundWidth/2, keeps the 80-px stroke inside a square of that width.
        paint.setStrokeWidth(roundWidth);
        paint.setColor(Color.parseColor("#329ECD"));


        //绘制圆环
        canvas.drawCircle(measuredWidth / 2, measuredWidth / 2, measuredWidth / 2 - roundWidth / 2, paint);


        //绘制圆弧
        RectF rectF = new RectF(roundWidth / 2, roundWidth / 2, measuredWidth - roundWidth / 2, measuredWidth - roundWidth / 2);
        paint.setColor(Color.parseColor("#A8A44B"));
        // Starts at the top (-90) and sweeps clockwise with integer math: bigNumber 25 and max 100
        // give 25*360/100 = 90 degrees.
        canvas.drawArc(rectF, -90, (bigNumber) * 360 / max, false, paint);
        //加载当前进度
        String text = ""+ DataUtils.float2Decimal((float) (bigNumber*10.0/max),1);

        Rect rect = new Rect();
        paint.setStrokeWidth(3);
        paint.setTextSize(40);
        // Bounds are taken from the one-decimal text, and their height centers the label
        // vertically.
        paint.getTextBounds(text, 0, text.length(), rect);
        paint.setColor(Color.parseColor("#878786"));

        // At 0 or max the label is the whole number "0" or "10", shifted right by 20 px. Otherwise
        // it keeps one decimal, e.g. 37 shows 3.7.
        if(bigNumber==max||bigNumber==0){
            text = ""+(bigNumber*10/max);
            // 设置内容距离左边的距离
            canvas.drawText(text, measuredWidth / 2 - roundWidth / 2 + 20, measuredWidth / 2 + rect.height() / 2, paint);
        }else {
            // 设置内容距离左边的距离
            canvas.drawText(text, measuredWidth / 2 - roundWidth / 2, measuredWidth / 2 + rect.height() / 2, paint);
        }

    }
}
