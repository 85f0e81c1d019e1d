package net.renvonia.cmsv6.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the alarm and dashboard screens. onCreate sets the layout from getViewResId(), then runs
 * init() (find views, start requests) and widgetListener() (attach listeners to those views).
 * Messages sent to mHandler arrive in handleMessage on the main thread.
 */
public abstract class AppBaseActivity extends Activity implements Handler.Callback {

    protected Context mContext;
    protected Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new Handler(Looper.getMainLooper(), this);
        setContentView(getViewResId());
        init();
        widgetListener();
    }

    /**
     * The layout of the screen.
     */
    protected abstract int getViewResId();

    /**
     * Finds the views and loads the first data. Runs before widgetListener.
     */
    protected abstract void init();

    /**
     * Sets the listeners of the views found in init. Subclasses call super.
     */
    protected void widgetListener() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
