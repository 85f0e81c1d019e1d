/*
 * Lets the user pick which alarm types are pushed to them. On init it fetches the alarm tree from
 * the server, fills a list shared with the adapter and hands it to the app object. Only after that
 * succeeds does it fetch the user's current push codes and tick the matching children. Tapping the
 * title's right text joins every ticked child's type into a comma-separated string and sends it as
 * the new setting. The requests run one after another and share one progress dialog.
 */
package net.renvonia.cmsv6.view;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenranor.iCarView.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.adapter.AlarmPushAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseActivity;
import net.renvonia.cmsv6.bean.AlarmTree;
import net.renvonia.cmsv6.bean.AlarmTreeChild;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报警条件    AlarmPushActivity
 */
public class AlarmPushActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String TAG = "AlarmPushActivity";
    private View viewNoMsg;
    private ImageView ivViewBack;
    private TextView tvViewTitle;
    private ListView lvViewData;
    private AlarmPushAdapter mAlarmPushAdapter;
    private TextView tvTitleRight;
    private GViewerApp mGViewerApp;
    /**
     * Same list instance the adapter gets at creation, so items added by the tree listener show up
     * after notifyDataSetChanged without resetting the adapter.
     */
    private List<AlarmTree> alarmTreeList = new ArrayList<>();
    private ProgressDialog progressDialog;

    @Override
    protected int getViewResId() {
        return R.layout.activity_alarm_push;
    }

    @Override
    protected void init() {
        initViews();
        // Only the tree list is requested here; the push-code request is chained from
        // alarmListSuccess because ticking needs the tree already loaded.
        requestAlarmList();
    }

    private void initViews() {
        mGViewerApp = (GViewerApp) getApplication();
        viewNoMsg = findViewById(R.id.view_no_msg);
        ivViewBack = (ImageView) findViewById(R.id.iv_view_back);
        tvViewTitle = (TextView) findViewById(R.id.tv_view_title);
        lvViewData = (ListView) findViewById(R.id.lv_view_data);
        tvTitleRight = (TextView) findViewById(R.id.tv_txt_right);
        progressDialog = new ProgressDialog(this);
        tvViewTitle.setText(getString(R.string.title_alarm_Push));
        tvTitleRight.setVisibility(View.VISIBLE);
        mAlarmPushAdapter = new AlarmPushAdapter(mContext, alarmTreeList);
        lvViewData.setAdapter(mAlarmPushAdapter);
    }

    @Override
    protected void widgetListener() {
        super.widgetListener();
        ivViewBack.setOnClickListener(this);
        tvTitleRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_view_back:     //返回
                finish();
                break;
            case R.id.tv_txt_right:     //保存
                List<AlarmTree> alarmTree = mAlarmPushAdapter.getList();
                String armString = "";
                // Walks every child of every tree in order; a child's type is appended with a
                // leading comma only when its check flag is set.
                for (AlarmTree tree : alarmTree) {
                    for (AlarmTreeChild child : tree.children) {
                        if (child.check) {
                            armString = armString + "," + child.type;
                        }
                    }
                }
                // Example: ticked types 3 and 7 build ",3,7", and substring(1) drops the leading
                // comma to give "3,7"; with nothing ticked the string stays empty and an empty
                // string is still sent.
                if (!TextUtils.isEmpty(armString)) {
                    armString = armString.substring(1);
                }
                setAlarmPush(armString);
                break;
        }
    }

    /**
     * 请求报警码列表
     */
    private void requestAlarmList() {
        showProgressDialog("");
        String url = mGViewerApp.getServerAddress() + AppConfigs.getAlarmList();
        AsyncHttpClient.sendRequest(this, url, null, mAlarmTreeListener);
    }

    /**
     * 获取用户推送码
     */
    private void requestAlarmPush() {
        showProgressDialog("");
        String url = mGViewerApp.getServerAddress() + AppConfigs.getAlarmPush();
        AsyncHttpClient.sendRequest(this, url, null, mAlarmPushListener);
    }

    private void setAlarmPush(String pushString) {
        showProgressDialog("");
        String url = mGViewerApp.getServerAddress() + AppConfigs.setAlarmPush(pushString);
        AsyncHttpClient.sendRequest(this, url, null, setAlarmHandle);
    }

    private AbstractAsyncResponseListener mAlarmTreeListener = new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject response) {
            try {
                // Skips all UI work once the activity is finishing, since the response can arrive
                // after the user has left.
                if (!isFinishing()) {
                    Log.e(TAG, "AlarmList-onSuccess: " + response.toString());
                    Gson gson = new Gson();
                    // A missing key or an empty array both count as failure and show the no-data
                    // view instead of the list.
                    if (!response.has("alarmTreeList")) {
                        alarmListFail();
                        return;
                    }
                    JSONArray jsonArray = response.getJSONArray("alarmTreeList");
                    if (jsonArray == null || jsonArray.length() == 0) {
                        alarmListFail();
                        return;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each element is converted to an AlarmTree through its JSON text and
                        // appended; a malformed element throws and the catch treats the whole load
                        // as failed.
                        AlarmTree alarmTree = gson.fromJson(jsonObject.toString(), AlarmTree.class);
                        alarmTreeList.add(alarmTree);
                    }
                    // The loaded trees are also passed to the app-wide object via
                    // addAlarmTreeList, but only when at least one was parsed.
                    if (alarmTreeList.size() != 0) {
                        GViewerApp.app().addAlarmTreeList(alarmTreeList);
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

    private AbstractAsyncResponseListener mAlarmPushListener = new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject response) {
            try {
                Log.e(TAG, "AlarmPush-onSuccess: " + response.toString());
                // Each check below ends the request with just the dialog dismissed: no result key,
                // a result other than "0", an empty armString or no parts after splitting all
                // leave every child unticked.
                if (!response.has("result")) {
                    dismissProgressDialog();
                    return;
                }
                String result = response.getString("result");
                if (TextUtils.isEmpty(result) || !result.equals("0")) {
                    dismissProgressDialog();
                    return;
                }
                String armString = response.getString("armString");
                if (TextUtils.isEmpty(armString)) {
                    dismissProgressDialog();
                    return;
                }
                // Example: armString "3,7" splits into "3" and "7", each compared against child
                // types as text.
                String[] split = armString.split(",");
                if (split.length == 0) {
                    dismissProgressDialog();
                    return;
                }
                for (String s : split) {
                    // only the first matching child across all trees is checked
                    treeLoop:
                    for (AlarmTree alarmTree : alarmTreeList) {
                        for (AlarmTreeChild child : alarmTree.children) {
                            // child.type is turned into a string by concatenation, so the match is
                            // on its text form, e.g. type 7 matches "7" but not " 7".
                            if (s.equals("" + child.type)) {
                                child.check = true;
                                break treeLoop;
                            }
                        }
                    }
                }
                // The adapter is refreshed once after all codes are applied so the ticks appear
                // together.
                mAlarmPushAdapter.notifyDataSetChanged();
                dismissProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
                dismissProgressDialog();
            }
        }

        @Override
        protected void onFailure(Throwable error) {
            dismissProgressDialog();
        }
    };

    private AbstractAsyncResponseListener setAlarmHandle = new AbstractAsyncResponseListener() {

        @Override
        protected void onSuccess(JSONObject response) {
            try {
                Log.e(TAG, "setAlarmHandle  onSuccess: " + response.toString());
                // Only a result of "0" counts as a saved setting; anything else shows the
                // save-failure toast.
                if (!response.has("result")) {
                    handleAlarmFail();
                    return;
                }
                String result = response.getString("result");
                if (TextUtils.isEmpty(result) || !result.equals("0")) {
                    handleAlarmFail();
                    return;
                }
                handleAlarmSuccess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable error) {
            handleAlarmFail();
        }
    };

    /**
     * Shows only when not already showing, so back-to-back requests never stack a second dialog;
     * the message text is set each time.
     */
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

    /**
     * Shows the empty view in place of the list and still notifies the adapter, so whatever the
     * list holds is redrawn.
     */
    private void alarmListFail() {
        dismissProgressDialog();
        viewNoMsg.setVisibility(View.VISIBLE);
        lvViewData.setVisibility(View.GONE);
        mAlarmPushAdapter.notifyDataSetChanged();
    }

    /**
     * Reveals the list, then starts the push-code request, which reopens the progress dialog that
     * was just dismissed.
     */
    private void alarmListSuccess() {
        dismissProgressDialog();
        viewNoMsg.setVisibility(View.GONE);
        lvViewData.setVisibility(View.VISIBLE);
        mAlarmPushAdapter.notifyDataSetChanged();
        requestAlarmPush();
    }

    private void handleAlarmFail() {
        dismissProgressDialog();
        ToastUtil.showToast(mContext, getString(R.string.string_save_failure));
    }

    private void handleAlarmSuccess() {
        dismissProgressDialog();
        ToastUtil.showToast(mContext, getString(R.string.string_save_success));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages(null) drops every pending message and callback on mHandler,
        // covering the four codes removed just above as well, so nothing queued on it runs after
        // the screen is destroyed.
        mHandler.removeMessages(205);
        mHandler.removeMessages(206);
        mHandler.removeMessages(207);
        mHandler.removeMessages(208);
        mHandler.removeCallbacksAndMessages(null);
    }
}
