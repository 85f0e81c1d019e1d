/*
 * Shows the current list of pushed alarms and fills in a readable address for each one. A request
 * fetches the alarms, replaces the shared list the adapter shows, then posts message 101, which
 * starts a chain of reverse-geocoding lookups run one alarm at a time. The field position marks
 * which alarm is waiting for its address; each result, or the alarm's coordinates when no address
 * came back, is stored and the next lookup is started. The adapter is refreshed when the chain
 * ends, and the refresh icon reruns the whole load.
 */
package net.renvonia.cmsv6.view;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenranor.iCarView.R;

import java.util.ArrayList;

import net.renvonia.cmsv6.adapter.AlarmPushNowAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseActivity;
import net.renvonia.cmsv6.bean.AlarmPushNowInfo;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.view.refresh.PullToRefreshView;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.cmsv6.websocket.WebSocketHttp;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实时报警页面    AlarmPushNowActivity
 */
public class AlarmPushNowActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String TAG = "AlarmPushNowActivity";
    private PullToRefreshView pullRefreshView;
    private ListView lvViewData;
    private ImageView ivReturn;
    private TextView tvViewTitle;
    private ImageView ivViewRefresh;
    private AlarmPushNowAdapter mAlarmListAdapter;
    /**
     * Same instance the adapter was given, so clearing and refilling it here changes what the list
     * shows after the next notify.
     */
    private ArrayList<AlarmPushNowInfo> alarmInfos = new ArrayList<AlarmPushNowInfo>();
    private GViewerApp mGViewerApp;
    private View viewNoMsg;
    private ProgressDialog progressDialog;

    @Override
    protected int getViewResId() {
        return R.layout.activity_alarm_push_now;
    }

    @Override
    protected void init() {
        initView();
    }

    private void initView() {
        mGViewerApp = (GViewerApp) getApplication();
        tvViewTitle = (TextView) findViewById(R.id.tv_view_title);
        ivReturn = (ImageView) findViewById(R.id.iv_view_back);
        pullRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
        lvViewData = (ListView) findViewById(R.id.lv_view_data);
        viewNoMsg = findViewById(R.id.view_no_msg);
        ivViewRefresh = (ImageView) findViewById(R.id.iv_view_refresh);

        progressDialog = new ProgressDialog(this);
        // Pull gestures are turned off, so loads come only from the initial call and the refresh
        // icon.
        pullRefreshView.setLoadMoreEnable(false);
        pullRefreshView.setPullRefreshEnable(false);
        tvViewTitle.setText(R.string.title_activity_alarm_list);
        mAlarmListAdapter = new AlarmPushNowAdapter(mContext, alarmInfos);
        lvViewData.setAdapter(mAlarmListAdapter);
        requestAlarmList();
    }


    /**
     * 请求报警列表
     */
    private void requestAlarmList() {
        showProgressDialog("");
        // Drops the address lookups still pending from the previous load, so one chain runs at a time.
        AsyncHttpClient.cancelRequest(this);
        String url = mGViewerApp.getServerAddress() + AppConfigs.getAlarmForNow();
        AsyncHttpClient.sendRequest(this, url, null, mAlarmListListener);
    }

    @Override
    protected void widgetListener() {
        super.widgetListener();
        ivReturn.setOnClickListener(this);
        ivViewRefresh.setOnClickListener(this);
    }

    private void showProgressDialog(String msg) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setTv(msg);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_view_back:     //返回
                finish();
                break;
            case R.id.iv_view_refresh:  //刷新
                requestAlarmList();
                break;
        }
    }

    private AbstractAsyncResponseListener mAlarmListListener = new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject response) {
            // Called first on every response, so the pull view's header and footer states are
            // reset whether or not the data is usable.
            handleResultSuccess();
            try {
                if (!isFinishing()) {
                    Log.e(TAG, "mAlarmListListener  onSuccess: " + response.toString());
                    Gson gson = new Gson();
                    if (!response.has("result")) {
                        alarmListFail();
                        return;
                    }

                    String result = response.getString("result");
                    // A missing or non-"0" result, a missing alarm key or an empty array all go to
                    // alarmListFail, which hides the list but leaves the earlier alarms in
                    // alarmInfos.
                    if (StringUtils.isEmpty(result) || !result.equals("0")) {
                        alarmListFail();
                        return;
                    }

                    if (!response.has("alarmforAppPushList")) {
                        alarmListFail();
                        return;
                    }

                    JSONArray jsonArray = response.getJSONArray("alarmforAppPushList");
                    if (jsonArray.length() == 0) {
                        alarmListFail();
                        return;
                    }
                    // Clearing before refilling makes a refresh replace the old alarms instead of
                    // appending to them.
                    if (alarmInfos.size() != 0) {
                        alarmInfos.clear();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        AlarmPushNowInfo alarmInfo = gson.fromJson(jsonObject.toString(), AlarmPushNowInfo.class);
                        alarmInfos.add(alarmInfo);
                    }
                    alarmListSuccess();
                }
            } catch (Exception e) {
                alarmListFail();
                e.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable error) {
            if (!isFinishing()) {
                alarmListFail();
            }
        }
    };

    /**
     * 处理刷新和加载状态
     */
    private void handleResultSuccess() {
        pullRefreshView.onHeaderRefreshFinish();
        pullRefreshView.onFooterLoadFinish();
    }

    private void alarmListFail() {
        dismissProgressDialog();
        viewNoMsg.setVisibility(View.VISIBLE);
        pullRefreshView.setVisibility(View.GONE);
        mAlarmListAdapter.notifyDataSetChanged();
    }

    private void alarmListSuccess() {
        dismissProgressDialog();
        viewNoMsg.setVisibility(View.GONE);
        pullRefreshView.setVisibility(View.VISIBLE);
        mAlarmListAdapter.notifyDataSetChanged();
        // The address chain starts from the handler's message loop rather than inside this
        // callback.
        mHandler.sendEmptyMessage(101);
    }


    private AbstractAsyncResponseListener mAlarmLocation = new AbstractAsyncResponseListener() {

        @Override
        protected void onSuccess(JSONObject response) {
            // Defaults to empty, so a status other than "OK" or a parse error still calls
            // updateLoc, which then falls back to coordinates and moves on.
            String locationDec = "";
            try {
                String status = response.getString("status");
                if (status.equalsIgnoreCase("OK")) {
                    JSONObject result = response.getJSONObject("result");
                    locationDec = result.getString("formatted_address");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateLoc(locationDec);
        }

        @Override
        protected void onFailure(Throwable error) {
            updateLoc("");
        }
    };

    /**
     * Index into alarmInfos of the alarm whose address lookup is in flight; reset to 0 by message
     * 101 and advanced only by updateLoc.
     */
    private volatile int position;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                position = 0;
                // Starts with the first alarm only; the remaining ones are requested one by one
                // from updateLoc.
                if (position < alarmInfos.size()) {
                    requestCurAddress(alarmInfos.get(position).lat, alarmInfos.get(position).lng);
                }
                break;
        }
        return super.handleMessage(msg);
    }


    public void requestCurAddress(double lat, double lon) {

        // With Google maps the lookup returns the address directly and updateLoc runs at once;
        // with Baidu the answer comes through mAlarmLocation; with any other map type nothing is
        // sent and the chain stops at the current alarm.
        if (!GViewerApp.app().isMapBaidu()) {
            if (GViewerApp.app().getMapType() == GViewerApp.MAP_TYPE_GOOGLE) {
                String formatted_address = WebSocketHttp.getGoogleAddress(lat, lon);
                updateLoc(formatted_address);
            }
        } else {
            //调用百度接口
            String reqUrl = "http://api.map.baidu.com/geocoder?output=json&location=" + lat + "," + lon + "&ak=YOUR_BAIDU_AK";
            // Latitude is placed before longitude in the location parameter, and the JSON reply is
            // parsed by mAlarmLocation for status and formatted_address.
            AsyncHttpClient.sendRequest(this, reqUrl, null, mAlarmLocation);
        }

    }

    public void updateLoc(String formatted_address) {
        // A result that arrives when position is already past the list end is not stored; the list
        // is only redrawn.
        if (position >= alarmInfos.size()) {
            mAlarmListAdapter.notifyDataSetChanged();
            return;
        }
        if (TextUtils.isEmpty(formatted_address)) {
            // Example: an alarm at lat 22.5, lng 114.0 with no address gets "22.5,114.0" as its
            // address text.
            formatted_address = alarmInfos.get(position).lat + "," + alarmInfos.get(position).lng;
        }
        alarmInfos.get(position).address = formatted_address;
        // Moves to the next alarm; the adapter is notified only once, after the last address is
        // stored, so addresses appear together.
        position++;
        if (position >= alarmInfos.size()) {
            mAlarmListAdapter.notifyDataSetChanged();
        } else {
            requestCurAddress(alarmInfos.get(position).lat, alarmInfos.get(position).lng);
        }
    }
}
