package net.renvonia.cmsv6.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

/**
 * Small wait dialog: a spinner with an optional text. An empty text shows the spinner alone.
 * Touches outside do not close it; Back does unless setCancelable(false).
 */
public class ProgressDialog extends Dialog {

    private TextView tvMsg;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        tvMsg = (TextView) findViewById(R.id.tv_progress_msg);
    }

    public void setTv(String text) {
        tvMsg.setText(text);
        tvMsg.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
