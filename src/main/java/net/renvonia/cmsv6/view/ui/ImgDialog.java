package net.renvonia.cmsv6.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

/**
 * Shows a picture with a title and two buttons. Clicks on the buttons (ids btn_img_cancel and
 * btn_img_confirm) go to the listener given to the constructor; the dialog does not close itself.
 */
public class ImgDialog extends Dialog {

    private TextView mTvTitle;
    private ImageView mImageView;
    private Button mBtnCancel;
    private Button mBtnConfirm;

    public ImgDialog(Context context, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_img);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mTvTitle = (TextView) findViewById(R.id.tv_img_title);
        mImageView = (ImageView) findViewById(R.id.iv_img_content);
        mBtnCancel = (Button) findViewById(R.id.btn_img_cancel);
        mBtnConfirm = (Button) findViewById(R.id.btn_img_confirm);
        mBtnCancel.setOnClickListener(listener);
        mBtnConfirm.setOnClickListener(listener);
    }

    public void setTv(String text) {
        mTvTitle.setText(text);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setButtonCancleText(String text) {
        mBtnCancel.setText(text);
    }

    public void setButtonConfirmText(String text) {
        mBtnConfirm.setText(text);
    }
}
