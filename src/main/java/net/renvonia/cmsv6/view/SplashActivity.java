/*
 * Runs the sign-in as a chain of asynchronous requests, each started by the listener of the one
 * before: login, then the vehicle list, then the latest status when there are vehicles, then the
 * alarm type tree. Replies are parsed with org.json and Gson and stored in GViewerApp, which every
 * step reads for the server address and map type. Each listener returns at once if the activity is
 * already finishing, and onDestroy cancels requests sent with this activity, so a late reply
 * cannot restart the chain. copyStatusLite converts the short status form used with an 808 server
 * into DeviceStatusInfo.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranor.iCarViewUS.R;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.AlarmTree;
import net.renvonia.cmsv6.bean.WebUserBean;
import net.renvonia.cmsv6.model.DeviceStatusLite;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.util.BuildConfig;
import net.renvonia.cmsv6.websocket.WebSocketService;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.JsonUtil;
import net.renvonia.common.util.StringUtil;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录: 用 GViewerApp 中的服务器、账号和密码登录, 然后依次加载车辆、车辆最新状态和报警类型树,
 * 启动报警 WebSocket 服务, 返回 RESULT_OK.
 * 登录或加载车辆失败时提示原因, 返回 RESULT_CANCELED (不带 Intent, 登录界面保留).
 * 车辆状态与报警类型树加载失败不影响登录.
 */
public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";

	private GViewerApp mGViewerApp;
	private TextView mTvStatus;
	/**
	 * Shared by the listeners for the user, vehicle and alarm tree replies; status replies go
	 * through JsonUtil instead.
	 */
	private Gson mGson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		LinearLayout layout = (LinearLayout) findViewById(R.id.splash_layout);
		BuildConfig.setSplashBackground(this, layout);
		mTvStatus = (TextView) findViewById(R.id.splash_tv_status);

		mGViewerApp = (GViewerApp) getApplication();
		login();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests were sent with this activity as their first argument, so cancelling by it drops
		// any step still in flight.
		AsyncHttpClient.cancelRequest(this);
	}

	/**
	 * 808 服务器的精简状态转换为 DeviceStatusInfo
	 */
	public static DeviceStatusInfo copyStatusLite(DeviceStatusLite lite) {
		// A null input gives null; the status listener skips null results.
		if (lite == null) {
			return null;
		}
		DeviceStatusInfo status = new DeviceStatusInfo();
		// This is a field-by-field copy from the short names to the full ones, for example lng to
		// JingDu and mlng to MapJingDu. A field added to one class must be added here too.
		status.setDevIdno(lite.getId());
		status.setJingDu(lite.getLng());
		status.setWeiDu(lite.getLat());
		status.setMapJingDu(lite.getMlng());
		status.setMapWeiDu(lite.getMlat());
		status.setHuangXiang(lite.getHx());
		status.setSpeed(lite.getSp());
		status.setStatus1(lite.getS1());
		status.setStatus2(lite.getS2());
		status.setParkTime(lite.getPk());
		status.setLiCheng(lite.getLc());
		status.setGpsTime(lite.getGt());
		status.setOnline(lite.getOl());
		return status;
	}

	/** 登录请求 */
	private void login() {
		mGViewerApp.setServerAddress("http://" + mGViewerApp.getServer() + "/");
		String url = mGViewerApp.getServerAddress() + "MobileAction_login.action";
		UrlEncodedFormEntity entity;
		try {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("account", mGViewerApp.getAccount()));
			params.add(new BasicNameValuePair("password", mGViewerApp.getPassword()));
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The encoding failure path ends sign-in the same way as a bad reply.
			loginFailed(getString(R.string.splash_error_reply));
			return;
		}
		AsyncHttpClient.sendRequest(this, url, entity, new LoginResponseListener());
	}

	/** 当前用户的车辆 */
	private void requestVehicles() {
		mTvStatus.setText(R.string.splash_loading_vehicles);
		// Uses the client id that LoginResponseListener stored in AppConfigs.useid, so this must
		// run only after a successful login reply.
		String url = mGViewerApp.getServerAddress() + "MobileAction_vehicles.action?userId=" + AppConfigs.useid;
		AsyncHttpClient.sendRequest(this, url, null, new VehiclesResponseListener());
	}

	/** 车辆最新状态, 与监控界面的状态请求相同 */
	private void requestStatus() {
		mTvStatus.setText(R.string.splash_loading_status);
		int mapType = mGViewerApp.getMapType();
		String url;
		// 808 servers and other servers use different status actions; only the non-808 form also
		// puts updateTime in the query.
		if (mGViewerApp.is808Server()) {
			url = mGViewerApp.getServerAddress() + "StandardPositionAction_statusEx.action"
					+ "?toMap=" + mapType;
		} else {
			url = mGViewerApp.getServerAddress() + "PositionAction_status.action"
					+ "?toMap=" + mapType + "&updateTime=0";
		}
		UrlEncodedFormEntity entity;
		try {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("devIdnos", StringUtil.joinStringArray(mGViewerApp.getDevIdnos(), ",")));
			// In the form body MAP_TYPE_GOOGLE is sent as MAP_TYPE_GOOGLE_WEB, while the query
			// string above keeps the raw map type; other types pass unchanged.
			params.add(new BasicNameValuePair("toMap", (mapType == GViewerApp.MAP_TYPE_GOOGLE ? GViewerApp.MAP_TYPE_GOOGLE_WEB : mapType) + ""));
			params.add(new BasicNameValuePair("updateTime", "0"));
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Status is optional, so an encoding failure skips straight to the alarm tree instead
			// of failing sign-in.
			requestAlarmTree();
			return;
		}
		AsyncHttpClient.sendRequest(this, url, entity, new StatusResponseListener());
	}

	/** 报警类型树 (推送报警的名称) */
	private void requestAlarmTree() {
		mTvStatus.setText(R.string.splash_loading_alarm_types);
		String url = mGViewerApp.getServerAddress() + AppConfigs.getAlarmList();
		AsyncHttpClient.sendRequest(this, url, null, new AlarmTreeResponseListener());
	}

	/** 登录完成 */
	private void loginSuccess() {
		// The service starts only after every step has finished or been skipped.
		startService(new Intent(this, WebSocketService.class));
		setResult(RESULT_OK);
		finish();
	}

	/** 登录失败: 提示原因, 不带数据返回, 登录界面保留 */
	private void loginFailed(String reason) {
		Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/** WebUserBean 的结果码: 1 用户不存在 2 密码错误 3 未登录 4 无权限 */
	private String getResultText(int result) {
		switch (result) {
		case 1:
			return getString(R.string.splash_error_no_user);
		case 2:
			return getString(R.string.splash_error_password);
		case 3:
			return getString(R.string.splash_error_not_login);
		case 4:
			return getString(R.string.splash_error_no_privilege);
		default:
			// Codes outside 1 to 4, for example 7, are shown through the format string with the
			// number itself.
			return getString(R.string.splash_error_result, result);
		}
	}

	final class LoginResponseListener extends AbstractAsyncResponseListener {
		@Override
		protected void onSuccess(JSONObject response) {
			// A reply that arrives after finish() is ignored, so a failed step is never followed
			// by later steps.
			if (isFinishing()) {
				return;
			}
			try {
				// Only 0 means success; any other code becomes a message through getResultText and
				// ends the chain.
				int result = response.getInt("result");
				if (result != 0) {
					loginFailed(getResultText(result));
					return;
				}
				WebUserBean user = mGson.fromJson(response.toString(), WebUserBean.class);
				mGViewerApp.setWebUser(user);
				// requestVehicles reads this id, so it must be set before the next step starts.
				AppConfigs.useid = user.clientid;

				List<Integer> priList = new ArrayList<Integer>();
				// Privileges are optional: a missing array gives an empty list rather than a
				// failure.
				JSONArray privileges = response.optJSONArray("privileges");
				if (privileges != null) {
					for (int i = 0; i < privileges.length(); i++) {
						priList.add(privileges.getInt(i));
					}
				}
				mGViewerApp.setPriList(priList);
				// Missing fields take the org.json defaults: false, empty strings and 0.
				mGViewerApp.set808Server(response.optBoolean("server808", false));
				mGViewerApp.setVideoLanIp(response.optString("videoLanIp"));
				mGViewerApp.setVideoWanIp(response.optString("videoWanIp"));
				mGViewerApp.setVideoPort(response.optInt("videoPort"));
				mGViewerApp.setWsPort(response.optInt("wsPort"));
				mGViewerApp.setLogoUrl(response.optString("logoUrl"));
			} catch (Exception e) {
				// Any parse error here, including a missing result, ends sign-in with the reply
				// error.
				Log.e(TAG, "login reply: " + e);
				loginFailed(getString(R.string.splash_error_reply));
				return;
			}
			requestVehicles();
		}

		@Override
		protected void onFailure(Throwable error) {
			if (!isFinishing()) {
				loginFailed(getString(R.string.splash_error_network));
			}
		}
	}

	final class VehiclesResponseListener extends AbstractAsyncResponseListener {
		@Override
		protected void onSuccess(JSONObject response) {
			if (isFinishing()) {
				return;
			}
			// The list is filled completely before it reaches GViewerApp, so one bad entry fails
			// sign-in without replacing the stored list.
			List<VehicleInfo> vehiList = new ArrayList<VehicleInfo>();
			try {
				if (response.getInt("result") != 0) {
					loginFailed(getString(R.string.splash_error_vehicles));
					return;
				}
				JSONArray vehicles = response.getJSONArray("vehicles");
				for (int i = 0; i < vehicles.length(); i++) {
					vehiList.add(mGson.fromJson(vehicles.getJSONObject(i).toString(), VehicleInfo.class));
				}
			} catch (Exception e) {
				Log.e(TAG, "vehicles reply: " + e);
				loginFailed(getString(R.string.splash_error_vehicles));
				return;
			}
			mGViewerApp.setVehiList(vehiList);
			// With no vehicles there is nothing to ask status for, so the chain goes straight to
			// the alarm tree.
			if (mGViewerApp.isHasVehicle()) {
				requestStatus();
			} else {
				requestAlarmTree();
			}
		}

		@Override
		protected void onFailure(Throwable error) {
			if (!isFinishing()) {
				loginFailed(getString(R.string.splash_error_network));
			}
		}
	}

	final class StatusResponseListener extends AbstractAsyncResponseListener {
		@Override
		protected void onSuccess(JSONObject response) {
			if (isFinishing()) {
				return;
			}
			try {
				// A non-zero result is skipped quietly; status data is optional and the chain goes
				// on.
				if (response.getInt("result") == 0) {
					JSONArray statuss = response.getJSONArray("status");
					for (int i = 0; i < statuss.length(); i++) {
						JSONObject statusObj = statuss.getJSONObject(i);
						DeviceStatusInfo status;
						// The server kind stored at login decides the JSON shape: 808 replies hold
						// the short form and go through copyStatusLite.
						if (mGViewerApp.is808Server()) {
							status = copyStatusLite((DeviceStatusLite) JsonUtil.fromJsonToJava(SplashActivity.this, statusObj, DeviceStatusLite.class));
						} else {
							status = (DeviceStatusInfo) JsonUtil.fromJsonToJava(SplashActivity.this, statusObj, DeviceStatusInfo.class);
						}
						if (status != null) {
							// formatGpsTime runs before the status is stored in GViewerApp.
							status.formatGpsTime();
							mGViewerApp.setVehicleStatus(status);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "status reply: " + e);
			}
			// Reached after both success and a parse error.
			requestAlarmTree();
		}

		@Override
		protected void onFailure(Throwable error) {
			if (!isFinishing()) {
				// A network failure of the status step does not stop sign-in either.
				requestAlarmTree();
			}
		}
	}

	final class AlarmTreeResponseListener extends AbstractAsyncResponseListener {
		@Override
		protected void onSuccess(JSONObject response) {
			if (isFinishing()) {
				return;
			}
			try {
				JSONArray trees = response.optJSONArray("alarmTreeList");
				if (trees != null) {
					List<AlarmTree> alarmTreeList = new ArrayList<AlarmTree>();
					for (int i = 0; i < trees.length(); i++) {
						alarmTreeList.add(mGson.fromJson(trees.getJSONObject(i).toString(), AlarmTree.class));
					}
					// The list is added only after the whole loop, so a parse error drops the
					// partial list; an empty or missing tree adds nothing.
					if (alarmTreeList.size() != 0) {
						mGViewerApp.addAlarmTreeList(alarmTreeList);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "alarm tree reply: " + e);
			}
			loginSuccess();
		}

		@Override
		protected void onFailure(Throwable error) {
			if (!isFinishing()) {
				// Sign-in succeeds even without alarm names.
				loginSuccess();
			}
		}
	}
}
