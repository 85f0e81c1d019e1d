/*
 * Modal dialog for entering a stop duration as text. Both the cancel and confirm buttons report to
 * the single listener passed to the constructor, which must tell them apart by the clicked view.
 * getSettingTime returns the trimmed input, giving "0" when it is blank. The setSettingTime
 * overloads prefill the field from a string or an int.
 */
package net.renvonia.cmsv6.view.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenranor.iCarView.R;

public class SettingStopTimeDialog extends Dialog {

    private EditText et_setting_stop_time_value;
    private Button btn_setting_stop_time_cancel,btn_setting_stop_time_confirm;

    public SettingStopTimeDialog(Context context, View.OnClickListener l) {

        super(context, R.style.customDialog);


        // Inflated without a parent, then installed as the whole dialog content below.
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_setting_stop_time, null);

        et_setting_stop_time_value = (EditText) view.findViewById(R.id.et_setting_stop_time_value);
        btn_setting_stop_time_cancel = (Button) view.findViewById(R.id.btn_setting_stop_time_cancel);
        btn_setting_stop_time_confirm = (Button) view.findViewById(R.id.btn_setting_stop_time_confirm);

        btn_setting_stop_time_cancel.setOnClickListener(l);
        btn_setting_stop_time_confirm.setOnClickListener(l);

        // The back key cannot dismiss the dialog, so it closes only through the given listener.
        this.setCancelable(false);
        this.setContentView(view);
    }

    /**获取输入的停留时长*/
    public String getSettingTime() {
        String str = et_setting_stop_time_value.getText().toString().trim();
        // Empty or whitespace-only input yields "0"; the text is not checked to be a number.
        if (TextUtils.isEmpty(str)) {
            str = "0";
        }
        return str;
    }

    /**设置停留时长*/
    public void setSettingTime(String str) {
        et_setting_stop_time_value.setText(str);
    }

    /**设置停留时长*/
    public void setSettingTime(int t) {
        et_setting_stop_time_value.setText(String.valueOf(t));
    }
}
