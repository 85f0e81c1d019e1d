package net.renvonia.cmsv6.model;

/**
 * The compact status of the 808 server (status of StandardPositionAction_statusEx.action,
 * infos of StandardTrackAction_queryEx.action). Field names are the JSON keys;
 * SplashActivity.copyStatusLite turns it into a DeviceStatusInfo.
 */
public class DeviceStatusLite {
	private String id;		// 设备号
	private Integer lng;	// 经度 1e-6
	private Integer lat;	// 纬度 1e-6
	private String mlng;	// 地图经度
	private String mlat;	// 地图纬度
	private Integer hx;		// 方向
	private Integer sp;		// 速度
	private Integer s1;		// 状态1
	private Integer s2;		// 状态2
	private Integer pk;		// 停车时长
	private Integer lc;		// 里程
	private String gt;		// GPS 时间
	private Integer ol;		// 在线

	public String getId() {
		return id;
	}

	public Integer getLng() {
		return lng;
	}

	public Integer getLat() {
		return lat;
	}

	public String getMlng() {
		return mlng;
	}

	public String getMlat() {
		return mlat;
	}

	public Integer getHx() {
		return hx;
	}

	public Integer getSp() {
		return sp;
	}

	public Integer getS1() {
		return s1;
	}

	public Integer getS2() {
		return s2;
	}

	public Integer getPk() {
		return pk;
	}

	public Integer getLc() {
		return lc;
	}

	public String getGt() {
		return gt;
	}

	public Integer getOl() {
		return ol;
	}
}
