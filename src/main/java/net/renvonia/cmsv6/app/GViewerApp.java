/*
 * Makes the one Application instance reachable through the static app(), which is set in onCreate
 * and returns null before that. The login input, session results and selections passed between
 * screens are plain fields with getters and setters and no synchronization. Vehicle helpers search
 * mVehiList by vehicle number or device number. Address lookups are queued on the GeoAddress
 * created in onCreate and started with runGeoAddress.
 */
package net.renvonia.cmsv6.app;

import android.app.Application;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.renvonia.cmsv6.bean.AlarmTree;
import net.renvonia.cmsv6.bean.WebUserBean;
import net.renvonia.cmsv6.map.GeoAddress;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.SettingActivity;

/**
 * The application: holds the settings of the login screen and what the sign-in
 * (SplashActivity) loaded: the user, privileges, vehicles with their latest status, video
 * and WebSocket servers, the alarm type tree.
 */
public class GViewerApp extends Application {
	/** 地图类型: 1 Google 网页地图, 2 百度网页地图, 3 Google 地图控件 */
	public static final int MAP_TYPE_GOOGLE_WEB = 1;
	public static final int MAP_TYPE_BAIDU = 2;
	public static final int MAP_TYPE_GOOGLE = 3;

	/**
	 * Static so that app() works without a Context.
	 */
	private static GViewerApp mApp;

	/** 用户权限 */
	public List<Integer> priList = new ArrayList<Integer>();

	// 登录界面输入与设置
	private String mServer;
	private String mAccount;
	private String mPassword;
	private String mCountry;
	private String mLanguage;
	private boolean mIsCn = false;
	private boolean mIsGeoAddress = true;
	private boolean mIsGpsFix = true;
	private int mSpeedUnit = SettingActivity.SPEED_UNIT_KM;
	private int mNMode = SettingActivity.NMODE_SUB;
	/**
	 * The default is the Google map control, so isMapBaidu stays false until setMapType(2).
	 */
	private int mMapType = MAP_TYPE_GOOGLE;

	// 登录结果
	private String mServerAddress;
	private WebUserBean mWebUser;
	private int mWsPort;
	private boolean mIs808Server = false;
	/**
	 * Starts empty rather than null, so isHasVehicle and the loops work before sign-in.
	 * setVehiList stores the caller's list itself, and a null there would make those calls throw.
	 */
	private List<VehicleInfo> mVehiList = new ArrayList<VehicleInfo>();
	private String mVideoLanIp;
	private String mVideoWanIp;
	private int mVideoPort;
	private String mLogoUrl;
	private List<AlarmTree> mAlarmTreeList = new ArrayList<AlarmTree>();

	// 界面之间传递的选择
	private String mSelectDevIdno = "";
	private String mTrackDevice;
	/**
	 * Captured when the app object is created, so "today" means the launch date unless
	 * setTrackDate replaces it.
	 */
	private Calendar mTrackDate = Calendar.getInstance();

	private MainActivity mMainActivity;
	private GeoAddress mGeoAddress;

	public static GViewerApp app() {
		return mApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		mGeoAddress = new GeoAddress(this);
	}

	/** 是否有该权限, 如 "621" 视频预览, "622" 声音, "627" 录像 */
	public boolean checkPrivi(String priviCode) {
		// The code is parsed with Integer.valueOf, so "621" matches the Integer 621 in priList. A
		// non-numeric code throws NumberFormatException.
		return priList.contains(Integer.valueOf(priviCode));
	}

	public void setPriList(List<Integer> list) {
		// Stores the given list itself, not a copy.
		priList = list;
	}

	public String getServer() {
		return mServer;
	}

	public void setServer(String server) {
		mServer = server;
	}

	/** "http://" + 服务器 + "/", 由登录设置 */
	public String getServerAddress() {
		return mServerAddress;
	}

	public void setServerAddress(String serverAddress) {
		mServerAddress = serverAddress;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public boolean isCn() {
		return mIsCn;
	}

	public void setCn(boolean cn) {
		mIsCn = cn;
	}

	public boolean isGeoAddress() {
		return mIsGeoAddress;
	}

	public void setGeoAddress(boolean geoAddress) {
		mIsGeoAddress = geoAddress;
	}

	public boolean getGpsFix() {
		return mIsGpsFix;
	}

	public void setGpsFix(boolean gpsFix) {
		mIsGpsFix = gpsFix;
	}

	/** 0 公里, 其它 英里 */
	public int getSpeedUnit() {
		return mSpeedUnit;
	}

	public void setSpeedUnit(int speedUnit) {
		mSpeedUnit = speedUnit;
	}

	public int getnmode() {
		return mNMode;
	}

	public void setnmode(int nmode) {
		mNMode = nmode;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMapType(int mapType) {
		mMapType = mapType;
	}

	/** 地图类型 2 为百度地图 */
	public boolean isMapBaidu() {
		return mMapType == MAP_TYPE_BAIDU;
	}

	public boolean is808Server() {
		return mIs808Server;
	}

	public void set808Server(boolean is808Server) {
		mIs808Server = is808Server;
	}

	public void setWebUser(WebUserBean webUser) {
		mWebUser = webUser;
	}

	public String getWsIP() {
		// Each WebSocket getter falls back to "" or 0 until setWebUser has received a user.
		return mWebUser != null ? mWebUser.wsServerIp : "";
	}

	public int getWsPort() {
		return mWsPort;
	}

	public void setWsPort(int wsPort) {
		mWsPort = wsPort;
	}

	public String getWsAccount() {
		return mWebUser != null ? mWebUser.account : "";
	}

	public int getWsAid() {
		return mWebUser != null ? mWebUser.aid : 0;
	}

	public int getWsUserId() {
		return mWebUser != null ? mWebUser.clientid : 0;
	}

	public int getIsAdmin() {
		return mWebUser != null ? mWebUser.isAdmin : 0;
	}

	/** 当前用户 id (AppConfigs.useid) */
	public int getUseid() {
		// Read from the static AppConfigs, not from the web user.
		return AppConfigs.useid;
	}

	public List<VehicleInfo> getVehiList() {
		return mVehiList;
	}

	public void setVehiList(List<VehicleInfo> vehiList) {
		mVehiList = vehiList;
	}

	public boolean isHasVehicle() {
		return !mVehiList.isEmpty();
	}

	/** 返回 null 表示没有找到 */
	public VehicleInfo findVehicleWithVehiIdno(String vehiIdno) {
		if (vehiIdno == null) {
			return null;
		}
		for (VehicleInfo vehi : mVehiList) {
			// Called on the argument, so vehicles with a null id simply do not match. The first
			// match wins.
			if (vehiIdno.equals(vehi.getVehiIDNO())) {
				return vehi;
			}
		}
		return null;
	}

	/** 所有车辆的设备号 */
	public String[] getDevIdnos() {
		List<String> devIdnos = new ArrayList<String>();
		for (VehicleInfo vehi : mVehiList) {
			for (String devIdno : vehi.getDevIdnoArray()) {
				// Empty entries are dropped; for example, "A1,,B2" yields A1 and B2. Entries are
				// not trimmed here, unlike in hasDevice.
				if (!devIdno.isEmpty()) {
					devIdnos.add(devIdno);
				}
			}
		}
		return devIdnos.toArray(new String[devIdnos.size()]);
	}

	/** 保存设备的最新状态到包含该设备的车辆 */
	public void setVehicleStatus(DeviceStatusInfo status) {
		// Does not stop at the first match: every vehicle holding the device gets the same status
		// object.
		for (VehicleInfo vehi : mVehiList) {
			if (vehi.hasDevice(status.getDevIdno())) {
				vehi.setStatus(status);
			}
		}
	}

	/** 解析所有 GPS 有效车辆的地址 */
	public void geoAllVehiAddress() {
		// With address lookup off, no request is queued at all.
		if (!mIsGeoAddress) {
			return;
		}
		for (VehicleInfo vehi : mVehiList) {
			if (vehi.isGpsValid()) {
				mGeoAddress.geoVehiAddress(vehi.getVehiIDNO(), vehi.isOnline());
			}
		}
		// Requests are queued one per GPS-valid vehicle first, then started by this single call.
		mGeoAddress.runGeoAddress();
	}

	/** 解析一辆车的地址 */
	public void geoVehiAddress(String vehiIdno, boolean online) {
		if (!mIsGeoAddress) {
			return;
		}
		mGeoAddress.geoVehiAddress(vehiIdno, online);
		mGeoAddress.runGeoAddress();
	}

	public String getSelectDevIdno() {
		return mSelectDevIdno;
	}

	public void setSelectDevIdno(String selectDevIdno) {
		mSelectDevIdno = selectDevIdno != null ? selectDevIdno : "";
	}

	public String getTrackDevice() {
		return mTrackDevice;
	}

	public void setTrackDevice(String trackDevice) {
		mTrackDevice = trackDevice;
	}

	/** 轨迹/报警查询的日期, 默认今天 */
	public Calendar getTrackDate() {
		return mTrackDate;
	}

	public void setTrackDate(Calendar trackDate) {
		mTrackDate = trackDate;
	}

	public String getVideoLanIp() {
		return mVideoLanIp;
	}

	public void setVideoLanIp(String videoLanIp) {
		mVideoLanIp = videoLanIp;
	}

	public String getVideoWanIp() {
		return mVideoWanIp;
	}

	public void setVideoWanIp(String videoWanIp) {
		mVideoWanIp = videoWanIp;
	}

	public int getVideoPort() {
		return mVideoPort;
	}

	public void setVideoPort(int videoPort) {
		mVideoPort = videoPort;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		mLogoUrl = logoUrl;
	}

	/** 服务器 logo 的本地目录 */
	public String getLogoPath() {
		// Lives under the app-private files directory, giving <files>/logo/logo.png for
		// getLogoFile.
		return getFilesDir() + "/logo";
	}

	/** 服务器 logo 的本地文件 */
	public String getLogoFile() {
		return getLogoPath() + "/logo.png";
	}

	public void setMainActivity(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	public List<AlarmTree> getAlarmTreeList() {
		return mAlarmTreeList;
	}

	/** 保存报警类型树 (替换原有内容) */
	public void addAlarmTreeList(List<AlarmTree> alarmTreeList) {
		// Copies the given list, so later changes to the caller's list do not reach the stored
		// tree. A null argument throws NullPointerException.
		mAlarmTreeList = new ArrayList<AlarmTree>(alarmTreeList);
	}
}
