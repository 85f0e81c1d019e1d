/*
 * Shows one alarm passed in the launching Intent under "alarmBean" and loads the image and video
 * evidence URLs stored for it. init() runs initViews, which reads the bean, fills the text fields
 * and attaches two adapters over the URL lists, before requestData, so the lists and group views
 * exist when the reply arrives. The HTTP listener appends URLs to those lists and sends numeric
 * codes through mHandler; handleMessage then either refreshes both adapters (205) or hides groups
 * (206 both, 207 images, 208 videos). Tapping a row opens WatchEviActivity with that row's URL.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;
import java.util.Date;

import net.renvonia.cmsv6.adapter.EvidenceAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseActivity;
import net.renvonia.cmsv6.bean.AlarmBean;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.view.ui.NoScrollListView;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmInfoActivity extends AppBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "AlarmInfoActivity";

	private ImageView ivViewBack;

	// 主标题
	private TextView tvViewTitle;

	private TextView tvAlarmPlate;
	private TextView tvAlarmType;
	private TextView tvAlarmLevel;
	private TextView tvAlarmStatus;

	private TextView tvVehicleSpeed;
	private TextView tvVehicleCreateTime;

	// 告警位置
	private TextView tvAlarmPosition;
	private RelativeLayout rlAlarmPosition;

	private NoScrollListView listViewImg;
	private LinearLayout llImgGroup;

	private NoScrollListView listViewVideo;
	private LinearLayout llVideoGroup;

	private ProgressDialog progressDialog;
	private GViewerApp mGViewerApp;

	private EvidenceAdapter picAdapter;
	private EvidenceAdapter videoAdapter;

	private ArrayList<String> picEntityList = new ArrayList<String>();
	private ArrayList<String> videoEntityList = new ArrayList<String>();

	private String attachfiledir;
	private AlarmBean alarmBean;

	/**
	 * Order matters: requestData reads attachfiledir and hides the group layouts, and both are set
	 * up inside initViews.
	 */
	@Override
	protected void init() {
		initViews();
		requestData();
	}

	@Override
	protected int getViewResId() {
		return R.layout.activity_alarm_info;
	}

	/**
	 * The launching Intent must carry an AlarmBean under "alarmBean", because its attachment
	 * directory and initValue's fields are read from it without a null check.
	 */
	private void initViews() {
		mGViewerApp = (GViewerApp) getApplication();

		if (getIntent() != null) {
			alarmBean = (AlarmBean) getIntent().getSerializableExtra("alarmBean");
			this.attachfiledir = alarmBean.getAttachfiledir();
		}

		ivViewBack = (ImageView) findViewById(R.id.iv_view_back);
		tvViewTitle = (TextView) findViewById(R.id.tv_view_title);

		tvAlarmPlate = (TextView) findViewById(R.id.tv_alarm_plate);
		tvAlarmType = (TextView) findViewById(R.id.tv_alarm_type);
		tvAlarmLevel = (TextView) findViewById(R.id.tv_alarm_level);
		tvAlarmStatus = (TextView) findViewById(R.id.tv_alarm_status);

		tvVehicleSpeed = (TextView) findViewById(R.id.tv_vehicle_speed);
		tvVehicleCreateTime = (TextView) findViewById(R.id.tv_vehicle_create_time);

		// 告警位置
		tvAlarmPosition = (TextView) findViewById(R.id.tv_alarm_position);
		rlAlarmPosition = (RelativeLayout) findViewById(R.id.rl_alarm_position);

		listViewImg = (NoScrollListView) findViewById(R.id.listView_img);
		llImgGroup = (LinearLayout) findViewById(R.id.ll_img_group);

		listViewVideo = (NoScrollListView) findViewById(R.id.listView_video);
		llVideoGroup = (LinearLayout) findViewById(R.id.ll_video_group);

		tvViewTitle.setText(R.string.title_activity_view_alarm);

		initValue();

		progressDialog = new ProgressDialog(this);

		// The adapters wrap the same list objects the listener appends to, so notifyDataSetChanged
		// alone is enough to show newly added URLs.
		picAdapter = new EvidenceAdapter(this, picEntityList);
		videoAdapter = new EvidenceAdapter(this, videoEntityList);
		listViewImg.setAdapter(picAdapter);
		listViewVideo.setAdapter(videoAdapter);

	}

	/**
	 * Null or empty bean fields show as blank text. The creation time must be a decimal string and
	 * is used as epoch milliseconds, since Long.valueOf throws on anything else. A speed of "60"
	 * is shown as "60Km/h", and an empty speed shows nothing.
	 */
	private void initValue(){
		tvAlarmPlate.setText(getStringValue(alarmBean.getPlateIDNO()));
		tvAlarmType.setText(getStringValue(alarmBean.getAlarmtype()));
		tvAlarmLevel.setText(getStringValue(alarmBean.getAlarmlevel()));
		tvAlarmStatus.setText(getStringValue(alarmBean.getStatus()));

		tvAlarmPosition.setText(getStringValue(alarmBean.getPosition()));

		String createtime = alarmBean.getCreatetime();
		if(!TextUtils.isEmpty(createtime)) {
			Long timestamp  = Long.valueOf(createtime);
			String createDate = DateUtil.dateSwitchString(new Date(timestamp));
			tvVehicleCreateTime.setText(createDate);
		}
		String speed = TextUtils.isEmpty(alarmBean.getVehiclespeed()) ? "" : (alarmBean.getVehiclespeed()+"Km/h");
		tvVehicleSpeed.setText(speed);
	}

	/**
	 * TextUtils.isEmpty is true for both null and "", so both map to "".
	 */
	private String getStringValue(String value) {
		return TextUtils.isEmpty(value)?"" : value;
	}

	@Override
	protected void widgetListener() {
		super.widgetListener();
		ivViewBack.setOnClickListener(this);
		listViewImg.setOnItemClickListener(this);
		listViewVideo.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_view_back:
				finish();
				break;

			default:
				break;
		}
	}

	/**
	 * Without an attachment directory no request is sent and no dialog is shown; both evidence
	 * groups are hidden at once.
	 */
	private void requestData() {
		if(TextUtils.isEmpty(attachfiledir)) {
			llImgGroup.setVisibility(View.GONE);
			llVideoGroup.setVisibility(View.GONE);
			return;
		}

		showProgressDialog("");
		// The request URL is the server address followed by the path AppConfigs builds from the
		// attachment directory.
		final String url = mGViewerApp.getServerAddress() + AppConfigs.doWatchEviUrl(this.attachfiledir);
		AsyncHttpClient.sendRequest(this, url,
				null, mEvidenceListener);
	}

	/**
	 * Only a "result" of "0" fills the lists; a missing result, any other value, or an exception
	 * while parsing sends 206, which hides both groups. If the activity is finishing, nothing is
	 * sent.
	 */
	private AbstractAsyncResponseListener mEvidenceListener = new AbstractAsyncResponseListener() {

		@Override
		protected void onSuccess(JSONObject response) {

			try {
				if (!isFinishing()) {
					Log.e(TAG , "onSuccess: " + response.toString());
					if (response.has("result")) {
						String strResult = response.getString("result");
						if (StringUtils.isNotEmpty(strResult)
								&& strResult.equals("0")) {

							// An absent key hides its group and is read as an empty list.
							if(!response.has("image")) mHandler.sendEmptyMessage(207);

							if(!response.has("video")) mHandler.sendEmptyMessage(208);

							JSONArray imageArray = response.has("image") ? response.getJSONArray("image") : new JSONArray();
							if(imageArray == null || imageArray.length() == 0) {
								mHandler.sendEmptyMessage(207);
							}
							for (int i = 0; i < imageArray.length(); i++) {
								// A non-string entry throws ClassCastException, which the catch
								// below turns into 206; URLs added before that entry stay in the
								// list.
								String imgUrl = (String) imageArray.get(i);
								picEntityList.add(imgUrl);
							}

							JSONArray videoArray= response.has("video") ? response.getJSONArray("video") : new JSONArray();
							if(videoArray == null || videoArray.length() == 0) {
								mHandler.sendEmptyMessage(208);
							}
							for (int k = 0; k < videoArray.length(); k++) {
								String videoUrl = (String) videoArray.get(k);
								videoEntityList.add(videoUrl);
							}

							// 205 is sent after any 207 or 208, so the adapters refresh after the
							// empty groups are hidden. A missing key can send its hide code twice,
							// which only repeats the same visibility change.
							mHandler.sendEmptyMessage(205);
						} else {
							mHandler.sendEmptyMessage(206);
						}
					} else {
						mHandler.sendEmptyMessage(206);
					}
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(206);
				e.printStackTrace();
			}
		}

		@Override
		protected void onFailure(Throwable error) {
			if (!isFinishing()) {
				mHandler.sendEmptyMessage(206);
			}
		}
	};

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

	/**
	 * The dialog is dismissed for every code, including codes this switch ignores, before the base
	 * class also sees the message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		dismissProgressDialog();
		switch (msg.what) {
			case 205:
				picAdapter.notifyDataSetChanged();
				videoAdapter.notifyDataSetChanged();
				break;
			case 206:
				llImgGroup.setVisibility(View.GONE);
				llVideoGroup.setVisibility(View.GONE);
				break;
			case 207:
				llImgGroup.setVisibility(View.GONE);
				break;
			case 208:
				llVideoGroup.setVisibility(View.GONE);
				break;
			default:
				break;
		}

		return super.handleMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.listView_img:
				start2WatchEviActivity(position, picEntityList);
				break;
			case R.id.listView_video:
				start2WatchEviActivity(position, videoEntityList);
				break;
			default:
				break;
		}
	}

	/**
	 * The position indexes the list that backs the tapped list view; an empty URL opens nothing.
	 */
	private void start2WatchEviActivity(int position, ArrayList<String> list) {
		String evidenceUrl = list.get(position);
		if(StringUtils.isEmpty(evidenceUrl)) return;
		Intent intent = new Intent(mContext, WatchEviActivity.class);
		intent.putExtra("evidence_url", evidenceUrl);
		startActivity(intent);
	}

	/**
	 * removeCallbacksAndMessages(null) drops every pending message and callback, so no reply can
	 * reach handleMessage after the views are gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(205);
		mHandler.removeMessages(206);
		mHandler.removeMessages(207);
		mHandler.removeMessages(208);
		mHandler.removeCallbacksAndMessages(null);
	}
}
