/*
 * Lists the alarms for one device within a time window on the date held by GViewerApp, one page at
 * a time, and lets the user mark an alarm as handled. The search icon opens TrackSearchActivity;
 * its result sets the times and device, resets currentPage to 1 and reloads. requestData builds
 * the URL from those fields, and mAlarmListListener parses each "list" entry with Gson into
 * alarmInfos, the list the adapter shows. Pulling down reloads from page 1 after clearing the
 * list, and pulling up requests the next page and appends to it. The adapter's handle callback
 * sends a handle request, and a successful reply marks the alarm's flag as "2".
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;

import net.renvonia.cmsv6.adapter.AlarmListAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseActivity;
import net.renvonia.cmsv6.bean.AlarmBean;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.view.refresh.PullToRefreshView;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.ToastUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmListActivity extends AppBaseActivity implements View.OnClickListener, AlarmListAdapter.OnClickHandleAlarm, AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterLoadListener {

	private static final String TAG = "AlarmListActivity";

	private TextView tvViewTitle;
	private ImageView ivViewSearch;
	private ImageView ivReturn;
	private PullToRefreshView pullRefreshView;
	private ListView lvViewData;
	private View viewNoMsg;
	private TextView tvBlankTip;
	private ArrayList<AlarmBean> alarmInfos = new ArrayList<AlarmBean>();
	private AlarmListAdapter mAlarmListAdapter;
	private ProgressDialog progressDialog;
	private AlarmBean handleAlarmBean;

	/**
	 * Until a search returns, the window covers the whole day and the device id is empty.
	 */
	private String begTimes = "00:00:00";
	private String endTimes = "23:59:59";
	private String devIdno = "";

	private GViewerApp mGViewerApp;;

	/**
	 * This is the 1-based page last requested. onFooterLoad raises it before sending, and
	 * alarmListFail lowers it again when that later page fails.
	 */
	private int currentPage = 1;


	@Override
	protected void init() {
		initView();
	}

	@Override
	protected int getViewResId() {
		return R.layout.activity_alarm_list;
	}

	private void initView() {
		mGViewerApp = (GViewerApp) getApplication();
		tvViewTitle = (TextView) findViewById(R.id.tv_view_title);
		ivViewSearch = (ImageView) findViewById(R.id.iv_view_search);
		ivReturn = (ImageView) findViewById(R.id.iv_view_back);
		pullRefreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
		lvViewData = (ListView) findViewById(R.id.lv_view_data);
		viewNoMsg = findViewById(R.id.view_no_msg);
		tvBlankTip = (TextView) findViewById(R.id.tv_blank_tip);


		progressDialog = new ProgressDialog(this);

		pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		pullRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));

		tvViewTitle.setText(R.string.title_activity_alarm_list);
		ivViewSearch.setVisibility(View.VISIBLE);
		// Before any search, the blank view asks the user to search first.
		tvBlankTip.setText(R.string.playback_search_first);
		mAlarmListAdapter = new AlarmListAdapter(mContext, alarmInfos);
		lvViewData.setAdapter(mAlarmListAdapter);
	}

	@Override
	protected void widgetListener() {
		super.widgetListener();
		pullRefreshView.setOnHeaderRefreshListener(this);
		pullRefreshView.setOnFooterLoadListener(this);
		ivViewSearch.setOnClickListener(this);
		ivReturn.setOnClickListener(this);

		mAlarmListAdapter.setOnDialogClickListener(this);

		lvViewData.setOnItemClickListener(this);
	}

	private void showProgressDialog(String text) {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.setTv(text);
			progressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_view_back:
				finish();
				break;
			case R.id.iv_view_search:
				Intent intent = new Intent(this, TrackSearchActivity.class);
				intent.putExtra("intent_title_key", getString(R.string.title_activity_alarm_search));
				this.startActivityForResult(intent, 0);
				break;

			default:
				break;
		}
	}


	/**
	 * Any RESULT_OK reply is accepted whatever the request code, and data must then be non-null
	 * for the three extras to be read.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			currentPage = 1;
			begTimes = data.getStringExtra("begTimes");
			endTimes = data.getStringExtra("endTimes");
			devIdno = data.getStringExtra("devIdno");
			choseDeviceCode();
		}
	}

	/**
	 * Code 202 runs the list-failure path and then handleAlarmSuccess; 211 only stops the pull
	 * animations; 100 reloads the current page.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
			case 201:
				alarmListSuccess();
				break;
			case 202:
				alarmListFail();
				handleAlarmSuccess();
				break;
			case 209:
				handleAlarmSuccess();
				break;
			case 210:
				handleAlarmFail();
				break;
			case 211:
				handleResultSuccess();
				break;
			case 100:
				choseDeviceCode();
				break;

			default:
				break;
		}
		return super.handleMessage(msg);
	}

	private void handleResultSuccess() {
		pullRefreshView.onHeaderRefreshFinish();
		pullRefreshView.onFooterLoadFinish();
	}

	private void handleAlarmFail() {
		dismissProgressDialog();
		ToastUtil.showToast(mContext, getString(R.string.string_processing_failure));
	}

	/**
	 * When any row in alarmInfos has the same id as handleAlarmBean, the flag is set to "2" on
	 * handleAlarmBean itself. handleAlarmBean and every row id must be non-null here.
	 */
	private void handleAlarmSuccess() {
		for(AlarmBean bean : alarmInfos) {
			if(bean.getId().equals(handleAlarmBean.getId())) {
				handleAlarmBean.setHandleflag("2");
			}
		}
		dismissProgressDialog();
		mAlarmListAdapter.notifyDataSetChanged();
	}

	/**
	 * Example: with currentPage at 3 and a failed reply, currentPage drops to 2, so the next
	 * footer pull sends 3 again. A failed first page replaces the list with the blank view and a
	 * no-data tip.
	 */
	private void alarmListFail() {
		dismissProgressDialog();
		// A later page that fails keeps the loaded rows on screen and is asked for again next time.
		if (currentPage > 1) {
			currentPage--;
			return;
		}
		viewNoMsg.setVisibility(View.VISIBLE);
		pullRefreshView.setVisibility(View.GONE);
		tvBlankTip.setText(R.string.string_no_data);
		mAlarmListAdapter.notifyDataSetChanged();
	}

	private void alarmListSuccess() {
		dismissProgressDialog();
		viewNoMsg.setVisibility(View.GONE);
		pullRefreshView.setVisibility(View.VISIBLE);
		mAlarmListAdapter.notifyDataSetChanged();
	}

	/**
	 * Callers set currentPage first. Clearing here means the reply's rows replace the old ones and
	 * are not added to them.
	 */
	private void choseDeviceCode() {
		alarmInfos.clear();
		requestData(currentPage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(201);
		mHandler.removeMessages(202);
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The parameter shadows the field of the same name. "%20" is a URL-encoded space joining the
	 * date and the time, so the default start becomes the date, then "%20", then "00:00:00".
	 */
	protected void requestData(int currentPage) {
		showProgressDialog(getString(R.string.loading));

		String date = DateUtil.dateSwitchDateString(mGViewerApp.getTrackDate().getTime());
		String begTime = date + "%20" + begTimes;
		String endTime = date + "%20" + endTimes;
		String url = mGViewerApp.getServerAddress() + AppConfigs.getAlarmListUrl(devIdno,begTime,endTime,currentPage);
		Log.e(TAG, "requestData: url = " + url);
		AsyncHttpClient.sendRequest(this, url,
				null, mAlarmListListener);
	}

	private AbstractAsyncResponseListener mAlarmListListener = new AbstractAsyncResponseListener() {

		@Override
		protected void onSuccess(JSONObject response) {
			// The pull animations are stopped before the reply is parsed, whether the reply
			// succeeds or fails.
			handleResultSuccess();
			try {
				if (!isFinishing()) {
					Log.e(TAG , "mAlarmListListener  onSuccess: " + response.toString());
					Gson jgson = new Gson();
					if (response.has("result")) {
						String strResult = response.getString("result");
						if (StringUtils.isNotEmpty(strResult)
								&& strResult.equals("0")) {
							if(response.has("list")) {
								JSONArray jsonArray = response.getJSONArray("list");

								// An empty first page counts as no data. An empty later page turns
								// off load-more, and any non-empty page turns it back on.
								if(1 == currentPage && jsonArray.length() == 0) {
									alarmListFail();
									return;
								}

								if(currentPage > 1 && jsonArray.length() == 0) {
									pullRefreshView.setLoadMoreEnable(false);
								} else {
									pullRefreshView.setLoadMoreEnable(true);
								}
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject alarmJson = jsonArray.getJSONObject(i);
									AlarmBean info = jgson.fromJson(alarmJson.toString(), AlarmBean.class);
									alarmInfos.add(info);
								}
								alarmListSuccess();
							}else {
								alarmListFail();
							}
						} else {
							alarmListFail();
						}
					} else {
						alarmListFail();
					}
				}
			} catch (Exception e) {
				alarmListFail();
				e.printStackTrace();
			}
		}

		@Override
		protected void onFailure(Throwable error) {
			handleResultSuccess();
			if (!isFinishing()) {
				alarmListFail();
			}
		}
	};

	/**
	 * Only a "result" of "0" marks the alarm as handled. A missing result, any other value, a
	 * parse error or a network failure shows a failure toast, unless the activity is finishing.
	 */
	private AbstractAsyncResponseListener mAlarmHandle = new AbstractAsyncResponseListener() {

		@Override
		protected void onSuccess(JSONObject response) {

			try {
				if (!isFinishing()) {
					Log.e(TAG , "mAlarmHandle " + " onSuccess: " + response.toString());
					String strResult = "";
					if (response.has("result")) {
						strResult = response.getString("result");
						if (strResult.equals("0")) {
							handleAlarmSuccess();
						} else {
							handleAlarmFail();
						}
					} else {
						handleAlarmFail();
					}
				}
			} catch (Exception e) {
				handleAlarmFail();
				e.printStackTrace();
			}
		}

		@Override
		protected void onFailure(Throwable error) {
			if (!isFinishing()) {
				handleAlarmFail();
			}
		}
	};

	/**
	 * The adapter passes an AlarmBean. A null bean or one without an id sends no request.
	 */
	@Override
	public void handle(Object data) {
		AlarmBean bean = (AlarmBean) data;
		if(bean == null) return;
		if(TextUtils.isEmpty(bean.getId())) return;

		alarmHandle(bean);
	}

	/**
	 * The bean is kept in handleAlarmBean so the reply handler knows which alarm to update. The
	 * URL carries the alarm id and the user id from GViewerApp.
	 */
	private void alarmHandle(AlarmBean bean) {
		handleAlarmBean = bean;
		showProgressDialog("");
		AsyncHttpClient.sendRequest(this, mGViewerApp.getServerAddress() + AppConfigs.doAlarmHandleUrl(bean.getId(), mGViewerApp.getUseid()),
				null, mAlarmHandle);

	}

	/**
	 * The bean goes in as a Serializable extra under "alarmBean", the key AlarmInfoActivity reads.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlarmBean bean = alarmInfos.get(position);
		if(bean!=null) {
			Intent intent = new Intent(mContext, AlarmInfoActivity.class);
			intent.putExtra("alarmBean", bean);
			startActivity(intent);
		}
	}

	private void addData() {
		currentPage = 1;
		choseDeviceCode();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		addData();
	}

	/**
	 * Unlike a header refresh, this does not clear alarmInfos, so the new page's rows are added
	 * after the rows already shown.
	 */
	@Override
	public void onFooterLoad(PullToRefreshView view) {
		currentPage++;
		requestData(currentPage);
	}
}
