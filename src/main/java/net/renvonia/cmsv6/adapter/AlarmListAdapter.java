/*
 * Binds each AlarmBean of the adapter's list to a row and caches the row's ViewHolder in the
 * view's tag, so a recycled row skips the view lookups. Missing text fields show as empty strings.
 * For an unhandled alarm, the Handle button opens a confirmation dialog. Pressing OK forwards the
 * bean to the listener given to setOnDialogClickListener. Nothing here changes the bean's handled
 * state, so a row only changes once the bean is updated and the list is redrawn.
 */
package net.renvonia.cmsv6.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;
import java.util.Date;

import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.bean.AlarmBean;
import net.renvonia.common.util.DateUtil;

/**
 * 报警列表适配器
 * Rows show plate, alarm type, time, level and whether the alarm is handled. The "Handle" button
 * of an unhandled alarm asks for confirmation, then hands the row's AlarmBean to OnClickHandleAlarm.
 */
public class AlarmListAdapter extends AppBaseAdapter<AlarmBean> {

    /**
     * Null until setOnDialogClickListener is called; while it is null, OK in the dialog does
     * nothing.
     */
    private OnClickHandleAlarm onClickHandleAlarm;

    public AlarmListAdapter(Context context, ArrayList<AlarmBean> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in, and its holder is stored in
        // the tag for later binds.
        if (view == null) {
            view = inflater.inflate(R.layout.item_alarm_list_layout, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Declared final so the click listener can capture it. Each bind attaches a new listener
        // for the current bean, replacing the one a recycled row still held.
        final AlarmBean bean = list.get(position);
        holder.itemAlarmPlate.setText(getStringValue(bean.getPlateIDNO()));
        holder.itemAlarmType.setText(getStringValue(bean.getAlarmtype()));
        // createtime is epoch milliseconds as a decimal string.
        String createtime = bean.getCreatetime();
        // For example, "1700000000000" goes through Long.valueOf into a Date and is formatted by
        // DateUtil. Text that is not a whole number throws NumberFormatException. The else branch
        // clears any time a recycled row still shows.
        if (!TextUtils.isEmpty(createtime)) {
            holder.itemAlarmTime.setText(DateUtil.dateSwitchString(new Date(Long.valueOf(createtime))));
        } else {
            holder.itemAlarmTime.setText("");
        }
        // An empty or null level fills the alarm_item_level placeholder with "".
        holder.itemAlarmLevel.setText(context.getString(R.string.alarm_item_level, getStringValue(bean.getAlarmlevel())));

        // Both branches set the button's visibility because rows are recycled. Without GONE, a
        // handled alarm could keep a Handle button left over from an unhandled row.
        if (bean.isHandled()) {
            holder.itemAlarmState.setText(R.string.alarm_item_handled);
            holder.itemAlarmHandle.setVisibility(View.GONE);
        } else {
            holder.itemAlarmState.setText(R.string.alarm_item_unhandled);
            holder.itemAlarmHandle.setVisibility(View.VISIBLE);
            holder.itemAlarmHandle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHandleDialog(bean);
                }
            });
        }
        return view;
    }

    /**
     * Asks before an alarm is marked handled; OK passes the bean to the listener.
     */
    private void showHandleDialog(final AlarmBean bean) {
        // Cancel has a null listener, so it only closes the dialog. The listener field is read
        // when OK is pressed, not when the dialog opens, so a listener set in between still
        // receives the call.
        new AlertDialog.Builder(context)
                .setTitle(R.string.alarm_handle_title)
                .setMessage(context.getString(R.string.alarm_handle_confirm, getStringValue(bean.getPlateIDNO())))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClickHandleAlarm != null) {
                            onClickHandleAlarm.handle(bean);
                        }
                    }
                })
                .show();
    }

    /**
     * Maps null as well as empty to "", so setText never receives null.
     */
    private String getStringValue(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    public void setOnDialogClickListener(OnClickHandleAlarm onClickHandleAlarm) {
        this.onClickHandleAlarm = onClickHandleAlarm;
    }

    private class ViewHolder {
        private TextView itemAlarmPlate;
        private TextView itemAlarmType;
        private TextView itemAlarmTime;
        private TextView itemAlarmLevel;
        private TextView itemAlarmState;
        private Button itemAlarmHandle;

        public ViewHolder(View view) {
            itemAlarmPlate = view.findViewById(R.id.item_alarm_plate);
            itemAlarmType = view.findViewById(R.id.item_alarm_type);
            itemAlarmTime = view.findViewById(R.id.item_alarm_time);
            itemAlarmLevel = view.findViewById(R.id.item_alarm_level);
            itemAlarmState = view.findViewById(R.id.item_alarm_state);
            itemAlarmHandle = view.findViewById(R.id.item_alarm_handle);
        }
    }

    /**
     * handle takes Object, so the receiver casts it back; this adapter always passes the row's
     * AlarmBean.
     */
    public interface OnClickHandleAlarm {
        void handle(Object data);
    }
}
