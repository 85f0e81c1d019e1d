/*
 * A translucent, title-less dialog that shows the wait_dialog layout and lets its owner decide
 * what the back key does: each back press asks the supplied listener, which may consume it.
 */
package net.renvonia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fenranor.iCarViewUS.R;

public class WaitDialog extends Dialog {
    public interface WaitCancelListener {
        boolean onWaitCancel();
    }

    private WaitCancelListener mCancelListener;

    /**
     * cancelListener must be non-null, because onKeyDown calls it on every back press without a
     * check.
     */
    public WaitDialog(Context ctx, WaitCancelListener cancelListener) {
        super(ctx, android.R.style.Theme_Translucent_NoTitleBar);

        mCancelListener = cancelListener;
    }

    public WaitDialog(Context ctx, WaitCancelListener cancelListener, Boolean isFullScreen) {
        super(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        mCancelListener = cancelListener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wait_dialog);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key; false falls through to the default Dialog handling.
            if (mCancelListener.onWaitCancel())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
