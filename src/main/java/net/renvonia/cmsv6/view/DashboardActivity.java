/*
 * Shows driving statistics for one device over a date range. On start it reads the device id from
 * the intent, builds the views and a bottom date-range dialog, and requests statistics for the
 * calendar's current day. The HTTP listener parses the reply into the statisticsBean field and
 * posts message 101; handleMessage reacts to 101 by calling showView, which fills the text, ring
 * and seek-bar views. Both date pickers write into the one shared mDateCalendar. The dialog's
 * search button checks that the dates are in order before requesting again.
 */
package net.renvonia.cmsv6.view;

import android.app.Dialog;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenranor.iCarView.R;
import com.lee.wheel.widget.SelectTimeDialog;

import java.util.Calendar;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseActivity;
import net.renvonia.cmsv6.bean.StatisticsBean;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.util.DataUtils;
import net.renvonia.cmsv6.view.ui.CustomSeekBar;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.cmsv6.view.ui.StartYuanView;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.ToastUtil;

import org.json.JSONObject;

/**
 * 仪表盘
 */
public class DashboardActivity extends AppBaseActivity implements View.OnClickListener {
    private static final String TAG = "DashboardActivity";
    private ImageView ivViewBack;
    private TextView tvViewTitle;
    private RelativeLayout rlSearchDashboard;
    private ProgressDialog progressDialog;
    private TextView tvDistance;
    private TextView tvEnvironmentalFrequency;
    private TextView tvSafeFrequency;
    private TextView tvAlarmFrequency;
    private StartYuanView viewCommon;
    private StartYuanView viewSafe;
    private StartYuanView viewProtection;
    private CustomSeekBar seekFatigueDrivingAlarm;
    private CustomSeekBar seekDistractedAlarm;
    private CustomSeekBar seekSmokeAlarm;
    private CustomSeekBar seekPhoneAlarm;
    private CustomSeekBar seekDriverAbnormalityAlarm;
    private CustomSeekBar seekQuickTurnAlarm;
    private CustomSeekBar seekQuickDecelerationAlarm;
    private CustomSeekBar seekCutoffAlarm;
    private CustomSeekBar seekOverSpeedAlarm;
    private CustomSeekBar seekQuickAccelerationAlarm;
    private GViewerApp mGViewerApp;
    private String devIdno;
    private Calendar mDateCalendar;
    private LinearLayout llStartTime;
    private LinearLayout llEndTime;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private RelativeLayout rlSearchTime;

    /**
     * Holds the last parsed reply and is read by showView. Every path in onSuccess gives it a bean
     * before message 101 is sent. A missing or unparsable "statistics" object gives a fresh empty
     * StatisticsBean instead of a null.
     */
    private StatisticsBean statisticsBean;

    //底部弹出对话框
    private Dialog bottomDialog;

    /**
     * The order matters: initData must run first. initDialog calls getCurrentDate, which needs
     * mDateCalendar, and requestData needs mGViewerApp and devIdno.
     */
    @Override
    protected void init() {
        initData();
        initViews();
        requestData(getCurrentDate(), getCurrentDate());
    }

    /**
     * Formats the shared calendar, not the system clock. After a pick it returns the picked day,
     * which is how onSelectTime fills its text field.
     */
    public String getCurrentDate() {
        return DateUtil.dateSwitchDateString(mDateCalendar.getTime(), "yyyy-MM-dd");
    }

    /**
     * If the intent lacks the "devIdno" extra, devIdno stays null and is passed to
     * AppConfigs.getDashboard unchanged.
     */
    private void initData() {
        mGViewerApp = (GViewerApp) getApplication();
        if (getIntent() != null) {
            devIdno = getIntent().getStringExtra("devIdno");
        }
        mDateCalendar = Calendar.getInstance();

    }


    private void initViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        ivViewBack = (ImageView) findViewById(R.id.iv_view_back);
        tvViewTitle = (TextView) findViewById(R.id.tv_view_title);

        tvDistance = (TextView) findViewById(R.id.tv_distance);
        tvEnvironmentalFrequency = (TextView) findViewById(R.id.tv_environmental_frequency);
        tvSafeFrequency = (TextView) findViewById(R.id.tv_safe_frequency);
        tvAlarmFrequency = (TextView) findViewById(R.id.tv_alarm_frequency);

        viewCommon = (StartYuanView) findViewById(R.id.view_common);
        viewSafe = (StartYuanView) findViewById(R.id.view_safe);
        viewProtection = (StartYuanView) findViewById(R.id.view_protection);

        seekFatigueDrivingAlarm = (CustomSeekBar) findViewById(R.id.seek_fatigue_driving_alarm);
        seekDistractedAlarm = (CustomSeekBar) findViewById(R.id.seek_distracted_alarm);
        seekSmokeAlarm = (CustomSeekBar) findViewById(R.id.seek_smoke_alarm);
        seekPhoneAlarm = (CustomSeekBar) findViewById(R.id.seek_phone_alarm);
        seekDriverAbnormalityAlarm = (CustomSeekBar) findViewById(R.id.seek_driver_abnormality_alarm);
        seekQuickTurnAlarm = (CustomSeekBar) findViewById(R.id.seek_quick_turn_alarm);
        seekQuickDecelerationAlarm = (CustomSeekBar) findViewById(R.id.seek_quick_deceleration_alarm);
        seekCutoffAlarm = (CustomSeekBar) findViewById(R.id.seek_cutoff_alarm);
        seekOverSpeedAlarm = (CustomSeekBar) findViewById(R.id.seek_over_speed_alarm);
        seekQuickAccelerationAlarm = (CustomSeekBar) findViewById(R.id.seek_quick_acceleration_alarm);
        rlSearchDashboard = (RelativeLayout) findViewById(R.id.rl_search_dashboard);
        tvViewTitle.setText(getString(R.string.string_dashboard));

        initDialog();
    }



    // 初始化底部对话框View
    private void initDialog() {
        // Creates the dialog only once, so a second call reuses the existing window.
        if (bottomDialog == null) {
            bottomDialog = new Dialog(this, R.style.BottomDialog);
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_content_normal, null);
        bottomDialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Stretches the content to the full display width so the sheet spans the bottom of the
        // screen.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);

        // 设置窗口的重力方向
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);

        // 设置窗口的显示动画
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        llStartTime = (LinearLayout) contentView.findViewById(R.id.ll_start_time);
        llEndTime = (LinearLayout) contentView.findViewById(R.id.ll_end_time);

        tvStartTime = (TextView) contentView.findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) contentView.findViewById(R.id.tv_end_time);
        rlSearchTime = (RelativeLayout) contentView.findViewById(R.id.rl_search_time);

        // Both fields start at the same date, so the default query covers a single day. This
        // matches the initial request in init.
        tvStartTime.setText(getCurrentDate());
        tvEndTime.setText(getCurrentDate());

        llStartTime.setOnClickListener(this);
        llEndTime.setOnClickListener(this);
        rlSearchTime.setOnClickListener(this);


    }

    /**
     * Only the back arrow and the search bar are wired here. The dialog's rows and its search
     * button get their listeners in initDialog.
     */
    @Override
    protected void widgetListener() {
        super.widgetListener();
        ivViewBack.setOnClickListener(this);
        rlSearchDashboard.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_view_back:
                finish();
                break;
            case R.id.rl_search_dashboard:
                showBottomDialog();
                break;
            case R.id.rl_search_time:
                //查询
                String startDate = tvStartTime.getText().toString();
                String endDate = tvEndTime.getText().toString();
                // A positive result means the start date is after the end date. In that case the
                // toast is shown and the dialog stays open; it is dismissed only after a valid
                // range has been sent.
                if (DateUtil.compareStrLongDate(startDate, endDate) > 0) {
                    ToastUtil.showToast(mContext, getString(R.string.select_time_compare));
                    break;
                }
                requestData(startDate, endDate);
                disBottomDialog();
                break;
            case R.id.ll_end_time:
                //结束时间
                showDate(tvEndTime);
                break;
            case R.id.ll_start_time:
                //开始时间
                showDate(tvStartTime);
                break;
        }
    }

    /**
     * Splits the field's text on "-" into three ints (year, month, day) to seed the picker. This
     * relies on the yyyy-MM-dd text that getCurrentDate writes. The listener is bound to the same
     * TextView, so the result goes back into that field.
     */
    protected void showDate(TextView view) {

        int[] initData = DateUtil.getDateTime(view.getText().toString(), "-", 3);
        SelectTimeDialog selectTime = new SelectTimeDialog(DashboardActivity.this,
                new MySelectTimeListener(view), getString(R.string.select_time));
        selectTime.setMode(true);
        //设置初始化时间
        selectTime.setTime(initData[0], initData[1], initData[2]);
        selectTime.showSelectTime();
    }

    // 请求数据
    private void requestData(String startTime, String endTime) {
        // Either date empty means no request and no progress dialog, only a toast.
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            showProgressDialog("");
            String dashboard = AppConfigs.getDashboard(startTime, endTime, devIdno);
            // The full URL is the app's server address followed by the dashboard path built from
            // the two dates and the device id.
            String url = mGViewerApp.getServerAddress() + dashboard;
            Log.e(TAG, "url:" + url);
            AsyncHttpClient.sendRequest(DashboardActivity.this, url, null, mStatisticsListener);
        } else {
            ToastUtil.show(mContext, getString(R.string.string_select_date));
        }
    }

    /**
     * Both callbacks dismiss the progress dialog first, so it closes even when the activity is
     * finishing.
     */
    private AbstractAsyncResponseListener mStatisticsListener = new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(final JSONObject obj) {
            dismissProgressDialog();
            // Skips parsing and UI work once the activity is finishing, so no view is touched
            // after the user leaves.
            if (!isFinishing()) {
                Log.e(TAG, "onSuccess: " + obj.toString());
                //解析数据
                if (!obj.has("statistics")) {
                    Log.e(TAG, "statistics is not exist ");
                    statisticsBean = new StatisticsBean();
                } else {
                    JSONObject statistics = null;
                    try {
                        statistics = obj.getJSONObject("statistics");
                        // The nested object is re-serialised and mapped with Gson. Any exception
                        // here falls back to an empty bean, so showView still has data to read.
                        statisticsBean = new Gson().fromJson(statistics.toString(), StatisticsBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        statisticsBean = new StatisticsBean();
                    }

                    if (statisticsBean != null) {
                        Log.e(TAG, "statistics: " + statisticsBean.toString());
                    }

                }

                // The views are updated through the handler rather than directly. handleMessage
                // picks this up by its code, 101.
                mHandler.sendEmptyMessage(101);
            }
        }

        @Override
        protected void onFailure(final Throwable error) {
            dismissProgressDialog();
            if (!isFinishing()) {
                Log.e(TAG, "onFailure: " + error.toString());
                ToastUtil.showToast(mContext, getString(R.string.string_processing_failure));
            }
        }
    };


    /**
     * Shows the dialog only when it is not already visible, so repeated requests do not stack
     * dialogs.
     */
    private void showProgressDialog(String message) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setTv(message);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending 101 so that showView cannot run against a destroyed activity. The next
        // call then clears every other queued message and callback.
        mHandler.removeMessages(101);
        mHandler.removeCallbacksAndMessages(null);
    }

    //显示底部对话框
    private void showBottomDialog() {
        bottomDialog.show();
    }

    //隐藏底部对话框
    private void disBottomDialog() {
        bottomDialog.dismiss();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Passes every message on to the base class, including 101 after it has been handled here.
        if (msg.what == 101) {
            showView();
        }
        return super.handleMessage(msg);
    }

    private void showView() {
        // Divides mileage by 1000 and keeps one decimal place. For example, 12345 becomes 12.345,
        // which is reduced to one decimal and given the suffix "KM".
        tvDistance.setText(DataUtils.double2Decimal(statisticsBean.getMileage() / 1000.0, 1) + "KM");
        tvEnvironmentalFrequency.setText(String.valueOf(statisticsBean.getEcoNum()));
        tvSafeFrequency.setText(String.valueOf(statisticsBean.getSecurityNum()));
        // The alarm total is the sum of the eco and security counts, not a separate field.
        tvAlarmFrequency.setText(String.valueOf(statisticsBean.getEcoNum() + statisticsBean.getSecurityNum()));
        // Each score is scaled by 10 and rounded for the widgets. For example, 8.56 becomes 85.6,
        // which Math.round turns into 86. The seek bars below use the same scaling.
        viewCommon.startView(Math.round(statisticsBean.getGeneral() * 10));
        viewSafe.startView(Math.round(statisticsBean.getSecurity() * 10));
        viewProtection.startView(Math.round(statisticsBean.getEco() * 10));
        seekFatigueDrivingAlarm.setProgress(Math.round(statisticsBean.getFatigueScore() * 10));
        seekDistractedAlarm.setProgress(Math.round(statisticsBean.getDistractionScore() * 10));
        seekSmokeAlarm.setProgress(Math.round(statisticsBean.getSmokingScore() * 10));
        seekPhoneAlarm.setProgress(Math.round(statisticsBean.getCallScore() * 10));
        seekDriverAbnormalityAlarm.setProgress(Math.round(statisticsBean.getAbnormalityScore() * 10));
        seekQuickTurnAlarm.setProgress(Math.round(statisticsBean.getUrgencyTurnScore() * 10));
        seekQuickDecelerationAlarm.setProgress(Math.round(statisticsBean.getUrgencyBrakeScore() * 10));
        seekCutoffAlarm.setProgress(Math.round(statisticsBean.getParkAcconScore() * 10));
        seekOverSpeedAlarm.setProgress(Math.round(statisticsBean.getSpeedOverScore() * 10));
        seekQuickAccelerationAlarm.setProgress(Math.round(statisticsBean.getUrgencySpeedUpScore() * 10));

    }

    @Override
    protected int getViewResId() {
        return R.layout.activity_dashboard_info;
    }


    /**
     * Remembers which date field opened the picker, so one listener class serves both start and
     * end.
     */
    class MySelectTimeListener implements SelectTimeDialog.SelectTimeListener {

        private View mViewer;

        public MySelectTimeListener(View viewer) {
            mViewer = viewer;
        }

        @Override
        public void onSelectTime(int year, int month, int day) {
            mDateCalendar.set(Calendar.YEAR, year);
            // Calendar months count from zero, so a picked month of 3 is stored as 2.
            // getCurrentDate's "MM" then prints it as 03 again.
            mDateCalendar.set(Calendar.MONTH, month - 1);
            mDateCalendar.set(Calendar.DAY_OF_MONTH, day);

            // View equality here is object identity, so only the exact start or end TextView
            // matches. Because both fields share mDateCalendar, the calendar afterwards holds
            // whichever date was picked last.
            if (mViewer.equals(tvStartTime)) {
                tvStartTime.setText(getCurrentDate());
            } else if (mViewer.equals(tvEndTime)) {
                tvEndTime.setText(getCurrentDate());
            }
        }

    }

}
