/*
 * Lists track history segments. For each TrackHistoryBean it shows the start time, a state icon
 * and the duration between start and end time. State 1 rows also show distance and maximum speed;
 * rows in any other state show a position instead. Distances and speeds follow the unit from
 * GViewerApp.app().getSpeedUnit(): kilometres, or miles by dividing by 1.61. setSelectedPosition
 * marks one row with a tinted background and redraws the list.
 */
package net.renvonia.cmsv6.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenranor.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.bean.TrackHistoryBean;
import net.renvonia.cmsv6.view.SettingActivity;
import net.renvonia.common.util.DataUtils;
import net.renvonia.common.util.DateUtil;

public class TrackHistoryAdapter extends AppBaseAdapter<TrackHistoryBean> {

    /**
     * Index of the highlighted row; -1 matches no position, so nothing is highlighted until
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private ViewHolder viewHolder;
    /**
     * The adapter's own copy of the constructor's context, used for the color lookups below.
     */
    private Context context;

    public TrackHistoryAdapter(Context context, List<TrackHistoryBean> list) {
        super(context, list);
        this.context = context;

    }

    @Override
    public View getItemView(int position, View view, ViewGroup parent) {

        // A new row is inflated on every call and the passed-in view is not reused, so no
        // visibility or background state carries over from an earlier row.
        view = inflater.inflate(R.layout.item_track_history_layout, parent, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // The background is set in both branches, so only the selected index gets the
        // transparent20 tint.
        if (selectedPosition == position) {
            view.setBackgroundColor(context.getColor(R.color.transparent20));
        } else {
            view.setBackgroundColor(context.getColor(R.color.transparent));
        }
        TrackHistoryBean trackHistoryBean = list.get(position);
        int[] temp = DateUtil.getTime(trackHistoryBean.getStartTime());

        // The first two values from DateUtil.getTime are zero-padded; for example, {8, 5} gives
        // "08:05".
        String start_time = String.format("%02d:%02d", temp[0], temp[1]);
        viewHolder.item_track_time.setText(start_time);
        long startvalue_time = DateUtil.StrTime2Long(trackHistoryBean.getStartTime());
        long endvalue_time = DateUtil.StrTime2Long(trackHistoryBean.getEndTime());

        if (trackHistoryBean.getState() == 1) {
            viewHolder.item_ll_track_speed.setVisibility(View.VISIBLE);
            viewHolder.item_ll_track_mile.setVisibility(View.VISIBLE);
            viewHolder.item_track_position.setVisibility(View.GONE);
        } else {
            viewHolder.item_ll_track_speed.setVisibility(View.GONE);
            viewHolder.item_ll_track_mile.setVisibility(View.GONE);
            viewHolder.item_track_position.setVisibility(View.VISIBLE);
        }

        int res = R.drawable.icon_track_drive;
        if (trackHistoryBean.getState() != 1) {
            res = R.drawable.icon_track_park;
        }
        viewHolder.item_track_state.setImageResource(res);

        // abs keeps the duration positive even if the end precedes the start, and dividing by 1000
        // turns the StrTime2Long difference into seconds. For example, 5130 s gives hour 1, minute
        // 25 and "1h25min", while 2700 s gives "45min". Leftover seconds are dropped.
        long temp_time = Math.abs(endvalue_time - startvalue_time) / 1000;
        long hour = temp_time / 3600;
        long minute = (temp_time % 3600) / 60;
        String timeStr;
        String minuteStr = minute + "min";

        if (hour > 0) {
            timeStr = hour + "h" + minuteStr;
        } else {
            timeStr = minuteStr;
        }
        int distUnit = GViewerApp.app().getSpeedUnit();

        viewHolder.item_track_duration.setText(timeStr);
        int mileage = trackHistoryBean.getMileage();
        // In the km unit, mileage under 1000 is shown as metres, so 850 shows "850m". From 1000 up
        // it is divided by 1000 and rounded to one decimal, so 2350 is about 2.35 before rounding.
        // Any other unit converts to miles: 2350 / 1.61 / 1000 is about 1.46 before rounding.
        if (distUnit == SettingActivity.SPEED_UNIT_KM) {
            if (mileage >= 1000) {
                viewHolder.item_track_mile.setText(DataUtils.double2Decimal(mileage / 1000.0, 1) + "km");
            } else {
                viewHolder.item_track_mile.setText(mileage + "m");
            }
        } else {
            viewHolder.item_track_mile.setText(DataUtils.double2Decimal(mileage / 1.61 / 1000.0, 1) + "mile");
        }

        // Max speed is shown as-is in km/h. For mile/h it is divided by 1.61 and rounded to one
        // decimal, so 80 becomes about 49.7.
        if (distUnit == SettingActivity.SPEED_UNIT_KM)
            viewHolder.item_track_speed.setText(trackHistoryBean.getMaxSpeed() + "km/h");
        else
            viewHolder.item_track_speed.setText(DataUtils.double2Decimal(trackHistoryBean.getMaxSpeed() / 1.61, 1) + "mile/h");

        // The coordinates default to 0, so a missing Position prints "0.0,0.0" when there is no
        // address.
        double lat = 0;
        double lng = 0;
        Position position1 = trackHistoryBean.getPosition();
        if (position1 != null) {
            lat = DataUtils.double2Decimal(position1.getLat(), 3);
            lng = DataUtils.double2Decimal(position1.getLng(), 3);
        }

        if (TextUtils.isEmpty(trackHistoryBean.address)) {
            viewHolder.item_track_position.setText(lat + "," + lng);
        } else {
            viewHolder.item_track_position.setText(trackHistoryBean.address);
        }
        return view;
    }


    /**
     * Only stores the index and calls notifyDataSetChanged; getItemView then applies the
     * highlight, and an out-of-range index highlights nothing.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }


    private class ViewHolder {
        private TextView item_track_time;
        private ImageView item_track_state;
        private TextView item_track_duration;
        private TextView item_track_mile;
        private TextView item_track_speed;
        private TextView item_track_position;
        private LinearLayout item_ll_track_speed;
        private LinearLayout item_ll_track_mile;

        public ViewHolder(View view) {
            item_track_time = (TextView) view.findViewById(R.id.item_track_time);
            item_track_state = (ImageView) view.findViewById(R.id.item_track_state);
            item_track_duration = (TextView) view.findViewById(R.id.item_track_duration);
            item_track_mile = (TextView) view.findViewById(R.id.item_track_mile);
            item_track_speed = (TextView) view.findViewById(R.id.item_track_speed);
            item_track_position = (TextView) view.findViewById(R.id.item_track_position);

            item_ll_track_speed = (LinearLayout) view.findViewById(R.id.item_ll_track_speed);
            item_ll_track_mile = (LinearLayout) view.findViewById(R.id.item_ll_track_mile);
        }
    }
}
