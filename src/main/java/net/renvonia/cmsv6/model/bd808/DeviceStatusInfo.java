package net.renvonia.cmsv6.model.bd808;

import net.renvonia.cmsv6.util.GpsUtil;

/**
 * One GPS status of a device, or one point of a track. Field names are the JSON keys of the
 * status and track replies. Coordinates jingDu/weiDu are 1e-6 degrees; mapJingDu/mapWeiDu are
 * the map-corrected decimal degrees as text.
 */
public class DeviceStatusInfo {
	private String devIdno;
	private Integer jingDu;			// 经度
	private Integer weiDu;			// 纬度
	private String mapJingDu;
	private String mapWeiDu;
	private Integer huangXiang;		// 方向 (度)
	private Integer speed;			// km/h x10
	private Integer status1;		// bit0 GPS 有效, bit1 ACC 开
	private Integer status2;
	private Integer parkTime;		// 秒
	private Integer liCheng;		// 里程 (米)
	private String gpsTime;
	private Integer online;			// 1 在线, 0 离线

	private String gpsTimeStr;

	public DeviceStatusInfo() {
	}

	public String getDevIdno() {
		return devIdno;
	}

	public void setDevIdno(String devIdno) {
		this.devIdno = devIdno;
	}

	public Integer getJingDu() {
		return jingDu;
	}

	public void setJingDu(Integer jingDu) {
		this.jingDu = jingDu;
	}

	public Integer getWeiDu() {
		return weiDu;
	}

	public void setWeiDu(Integer weiDu) {
		this.weiDu = weiDu;
	}

	public String getMapJingDu() {
		return mapJingDu;
	}

	public void setMapJingDu(String mapJingDu) {
		this.mapJingDu = mapJingDu;
	}

	public String getMapWeiDu() {
		return mapWeiDu;
	}

	public void setMapWeiDu(String mapWeiDu) {
		this.mapWeiDu = mapWeiDu;
	}

	public Integer getHuangXiang() {
		return huangXiang;
	}

	public void setHuangXiang(Integer huangXiang) {
		this.huangXiang = huangXiang;
	}

	public Integer getSpeed() {
		return speed;
	}

	public void setSpeed(Integer speed) {
		this.speed = speed;
	}

	public Integer getStatus1() {
		return status1;
	}

	public void setStatus1(Integer status1) {
		this.status1 = status1;
	}

	public Integer getStatus2() {
		return status2;
	}

	public void setStatus2(Integer status2) {
		this.status2 = status2;
	}

	public Integer getParkTime() {
		return parkTime;
	}

	public void setParkTime(Integer parkTime) {
		this.parkTime = parkTime;
	}

	public Integer getLiCheng() {
		return liCheng;
	}

	public void setLiCheng(Integer liCheng) {
		this.liCheng = liCheng;
	}

	public String getGpsTime() {
		return gpsTime;
	}

	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}

	public Integer getOnline() {
		return online;
	}

	public void setOnline(Integer online) {
		this.online = online;
	}

	public String getGpsTimeStr() {
		return gpsTimeStr;
	}

	public void setGpsTimeStr(String gpsTimeStr) {
		this.gpsTimeStr = gpsTimeStr;
	}

	/**
	 * 由 gpsTime 生成显示用的时间 "yyyy-MM-dd HH:mm:ss" (去掉秒后面的小数部分)
	 */
	public void formatGpsTime() {
		if (gpsTime == null) {
			gpsTimeStr = "";
		} else if (gpsTime.length() > 19) {
			gpsTimeStr = gpsTime.substring(0, 19);
		} else {
			gpsTimeStr = gpsTime;
		}
	}

	/** GPS 是否有效 (status1 bit0) */
	public boolean isGpsValid() {
		return GpsUtil.isGpsValid(status1);
	}
}
