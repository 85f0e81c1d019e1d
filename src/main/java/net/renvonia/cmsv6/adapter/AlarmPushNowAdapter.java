/*
 * Lists real-time alarms: each AlarmPushNowInfo row shows the alarm type name from WebSocketUtil,
 * the plate, the formatted alarm time and a place. The place is the address text when present;
 * otherwise it is the coordinates, rounded to five decimals by double2Decimal. A callback of type
 * OnUpdateAlarm can be stored through updateAlarm.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenranor.iCarView.R;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.bean.AlarmPushNowInfo;
import net.renvonia.cmsv6.websocket.WebSocketUtil;
import net.renvonia.common.util.DateUtil;

/**
 * 实时报警适配器
 *
 */
public class AlarmPushNowAdapter extends AppBaseAdapter<AlarmPushNowInfo> {

    private static final String TAG = "AlarmPushNowActivity";
    private OnUpdateAlarm onUpdateAlarm;
    /**
     * Holder of the row bound most recently; each getItemView call overwrites it, so it only
     * matches the last row returned.
     */
    private ViewHolder viewHolder;

    public AlarmPushNowAdapter(Context context, List<AlarmPushNowInfo> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = inflater.inflate(R.layout.item_alarm_push_now_layout, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        AlarmPushNowInfo message = list.get(position);
        viewHolder.itemAlarmType.setText(WebSocketUtil.getAlarmTypeName(message.alarmtype));
        // Appending an empty string turns the plate into text, so a null plate shows as "null".
        viewHolder.itemAlarmPlate.setText(message.plateIDNO + "");

        // new Date(long) reads alarmtime as milliseconds since the epoch before DateUtil formats
        // it.
        String time = DateUtil.dateSwitchString(new Date(message.alarmtime));
        viewHolder.itemAlarmTime.setText(time);
        // A null or empty address falls back to "lat,lng" built from the rounded coordinates.
        if (TextUtils.isEmpty(message.address)) {
            String place = double2Decimal(message.lat) + "," + double2Decimal(message.lng);
            viewHolder.itemAlarmPlace.setText(place);
        } else {
            viewHolder.itemAlarmPlace.setText(message.address);
        }
        return view;
    }

    /**
     * 将double类型转换成保留5位小数的double类型
     */
    public double double2Decimal(double value) {
        // new BigDecimal(double) keeps the exact binary value, and setScale(5, ROUND_HALF_UP) then
        // rounds it. For example, 22.5432187 becomes 22.54322 and 114.0000049 becomes 114.0.
        BigDecimal bg = new BigDecimal(value);
        return bg.setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private class ViewHolder {
        private TextView itemAlarmType;
        private TextView itemAlarmTime;
        private TextView itemAlarmPlate;
        private TextView itemAlarmPlace;

        public ViewHolder(View view) {
            itemAlarmType = view.findViewById(R.id.item_alarm_type);
            itemAlarmTime = view.findViewById(R.id.item_alarm_time);
            itemAlarmPlate = view.findViewById(R.id.item_alarm_plate);
            itemAlarmPlace = view.findViewById(R.id.item_alarm_place);
        }
    }

    public void updateAlarm(OnUpdateAlarm onUpdateAlarm) {
        this.onUpdateAlarm = onUpdateAlarm;
    }

    public interface OnUpdateAlarm {
        void updateLocation(int position, TextView itemAddress);
    }

}
