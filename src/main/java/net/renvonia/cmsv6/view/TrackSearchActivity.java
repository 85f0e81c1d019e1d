/*
 * Lets the user pick a vehicle, a day and a start and end time, and hands them back to the caller
 * as strings. onCreate fills the spinner from GViewerApp's vehicle list and preselects the last
 * track vehicle. It also copies the last track date and shows the times held in the fields, which
 * start at 00:00 and 23:59. The date dialog and two 24-hour time pickers write the fields and
 * refresh the labels. doSearch checks the choice, saves vehicle and date back to GViewerApp so the
 * next search starts from them, and finishes with the result.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenranor.iCarViewUS.R;
import com.lee.wheel.widget.SelectTimeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.ToastUtil;

/**
 * 查询条件：车辆、日期、开始与结束时间（轨迹回放、轨迹历史、报警列表共用）。
 * 确定时设置 GViewerApp 的轨迹车辆与日期，返回 RESULT_OK 及 "begTimes"、"endTimes"（"HH:mm:ss"）、
 * "devIdno"；轨迹历史（extra "history" 为 1）只选车辆和日期，另返回 "date"（"yyyy-MM-dd"）。
 * 标题可由 extra "intent_title_key" 指定。返回键为 RESULT_CANCELED。
 */
public class TrackSearchActivity extends Activity implements View.OnClickListener {

    private GViewerApp gViewerApp;
    private List<VehicleInfo> mVehicleList;
    /**
     * True when the caller passed history 1; it hides the time row and skips the time order check.
     */
    private boolean mIsHistory;

    private Spinner mSpVehicle;
    private TextView mTvDate;
    private TextView mTvBegin;
    private TextView mTvEnd;

    private Calendar mDate;
    /**
     * The default range covers the whole day: "00:00:00" to "23:59:59" once formatted.
     */
    private int mBegHour = 0;
    private int mBegMinute = 0;
    private int mEndHour = 23;
    private int mEndMinute = 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_search);

        gViewerApp = (GViewerApp) getApplication();
        mVehicleList = gViewerApp.getVehiList();
        mIsHistory = getIntent().getIntExtra("history", 0) == 1;

        String title = getIntent().getStringExtra("intent_title_key");
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = (TextView) findViewById(R.id.track_search_tv_title);
            tvTitle.setText(title);
        }

        ImageView ivBack = (ImageView) findViewById(R.id.track_search_iv_back);
        ivBack.setOnClickListener(this);

        // 车辆，默认为上次查询的车辆
        List<String> names = new ArrayList<String>();
        // Index 0 when no vehicle matches the last track device; if several match, the last one
        // wins.
        int select = 0;
        for (int i = 0; i < mVehicleList.size(); i++) {
            VehicleInfo info = mVehicleList.get(i);
            names.add(info.getVehiName());
            if (info.getVehiIDNO().equals(gViewerApp.getTrackDevice())) {
                select = i;
            }
        }
        // Names are added in list order, so a spinner position is also an index into mVehicleList.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpVehicle = (Spinner) findViewById(R.id.track_search_sp_vehicle);
        mSpVehicle.setAdapter(adapter);
        mSpVehicle.setSelection(select);

        // 日期，默认为上次查询的日期（初始为今天）
        mDate = (Calendar) gViewerApp.getTrackDate().clone();
        // mDate above is a copy, so picking a date and then leaving with back leaves GViewerApp's
        // track date as it was.
        mTvDate = (TextView) findViewById(R.id.track_search_tv_date);
        mTvDate.setOnClickListener(this);
        // The labels must be set here, since the dialogs only refresh them after a change.
        updateDate();

        mTvBegin = (TextView) findViewById(R.id.track_search_tv_begin);
        mTvEnd = (TextView) findViewById(R.id.track_search_tv_end);
        mTvBegin.setOnClickListener(this);
        mTvEnd.setOnClickListener(this);
        updateTime();
        // 轨迹历史按天查询，不选时间
        if (mIsHistory) {
            findViewById(R.id.track_search_ll_time).setVisibility(View.GONE);
        }

        findViewById(R.id.track_search_btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.track_search_iv_back:
                finish();
                break;
            case R.id.track_search_tv_date:
                selectDate();
                break;
            case R.id.track_search_tv_begin:
                // The last argument true selects the 24-hour picker, matching the two-digit hours
                // of the labels.
                new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        mBegHour = hour;
                        mBegMinute = minute;
                        updateTime();
                    }
                }, mBegHour, mBegMinute, true).show();
                break;
            case R.id.track_search_tv_end:
                new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        mEndHour = hour;
                        mEndMinute = minute;
                        updateTime();
                    }
                }, mEndHour, mEndMinute, true).show();
                break;
            case R.id.track_search_btn_ok:
                doSearch();
                break;
            default:
                break;
        }
    }

    private void selectDate() {
        SelectTimeDialog dialog = new SelectTimeDialog(this, new SelectTimeDialog.SelectTimeListener() {
            @Override
            public void onSelectTime(int year, int month, int day) {
                // 对话框的月份从 1 开始
                mDate.set(year, month - 1, day);
                updateDate();
            }
        }, getString(R.string.track_search_select_date));
        dialog.setMode(true);
        // Calendar months start at 0, so 1 is added for the dialog and taken off again in the
        // callback: March is 2 in mDate and 3 in the dialog.
        dialog.setTime(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH) + 1, mDate.get(Calendar.DAY_OF_MONTH));
        dialog.showSelectTime();
    }

    private void updateDate() {
        mTvDate.setText(DateUtil.dateSwitchDateString(mDate.getTime()));
    }

    /**
     * 开始时间取整分钟的 00 秒，结束时间取 59 秒，如 08:30 到 17:45 为 "08:30:00" 到 "17:45:59"
     */
    private String getBegTimes() {
        // Locale.US keeps ASCII digits, so the strings compare correctly as text in doSearch.
        return String.format(Locale.US, "%02d:%02d:00", mBegHour, mBegMinute);
    }

    private String getEndTimes() {
        return String.format(Locale.US, "%02d:%02d:59", mEndHour, mEndMinute);
    }

    private void updateTime() {
        mTvBegin.setText(getBegTimes());
        mTvEnd.setText(getEndTimes());
    }

    private void doSearch() {
        // With no vehicles the spinner has no valid position, so this check must come before the
        // list lookup below.
        if (mVehicleList.isEmpty()) {
            ToastUtil.showToast(this, R.string.track_search_no_vehicle);
            return;
        }
        String begTimes = getBegTimes();
        String endTimes = getEndTimes();
        // "HH:mm:ss" 按字符串比较即按时间先后
        if (!mIsHistory && begTimes.compareTo(endTimes) > 0) {
            // For example, begin 18:00 and end 09:15 give "18:00:00" > "09:15:59" and are refused.
            // The same minute on both ends passes, since ":00" sorts before ":59".
            ToastUtil.showToast(this, R.string.track_search_time_compare);
            return;
        }
        String devIdno = mVehicleList.get(mSpVehicle.getSelectedItemPosition()).getVehiIDNO();
        gViewerApp.setTrackDevice(devIdno);
        // Passes mDate itself, the copy made in onCreate, to the app.
        gViewerApp.setTrackDate(mDate);

        Intent intent = new Intent();
        intent.putExtra("devIdno", devIdno);
        intent.putExtra("begTimes", begTimes);
        intent.putExtra("endTimes", endTimes);
        if (mIsHistory) {
            // In history mode begTimes and endTimes are still sent and hold the values of the
            // fields, which the hidden time row cannot change.
            intent.putExtra("date", DateUtil.dateSwitchDateString(mDate.getTime()));
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
