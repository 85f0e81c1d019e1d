package net.renvonia.cmsv6.model.bd808;

/**
 * One vehicle of the signed-in user; it can hold several devices (devIdnos, comma-joined).
 * Field names are the JSON keys of the vehicle list reply. status and address are not in the
 * JSON: the latest status is stored by GViewerApp.setVehicleStatus, the address by GeoAddress.
 */
public class VehicleInfo {
	private String vehiIDNO;
	private String vehiName;
	private int devType;		// 1 车辆, 2 人员, 3 DVR ...
	private String devIdnos;	// 逗号分隔的设备号
	private String videoDevIdno;
	private int chnCount;
	private String chnName;		// 逗号分隔的通道名称
	private Integer icon;
	private String driverName;
	private String driverTele;
	private String vehiCompany;

	private transient DeviceStatusInfo status;
	private transient String address;

	public String getVehiIDNO() {
		return vehiIDNO;
	}

	public String getVehiName() {
		return vehiName;
	}

	public int getDevType() {
		return devType;
	}

	public String getDevIdnos() {
		return devIdnos;
	}

	public String getVideoDevIdno() {
		return videoDevIdno;
	}

	public int getChnCount() {
		return chnCount;
	}

	public Integer getIcon() {
		return icon;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDriverTele() {
		return driverTele;
	}

	public String getVehiCompany() {
		return vehiCompany;
	}

	public DeviceStatusInfo getStatus() {
		return status;
	}

	public void setStatus(DeviceStatusInfo status) {
		this.status = status;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/** 设备编号数组 (devIdnos 按逗号拆分) */
	public String[] getDevIdnoArray() {
		if (devIdnos == null || devIdnos.isEmpty()) {
			return new String[0];
		}
		return devIdnos.split(",");
	}

	/** 车辆是否包含该设备 */
	public boolean hasDevice(String devIdno) {
		if (devIdno == null) {
			return false;
		}
		for (String dev : getDevIdnoArray()) {
			if (dev.trim().equals(devIdno)) {
				return true;
			}
		}
		return false;
	}

	/** 通道名称; 没有配置名称的通道显示 "CH" + 序号 (从 1 开始) */
	public String getChannelName(int channel) {
		if (chnName != null) {
			String[] names = chnName.split(",");
			if (channel >= 0 && channel < names.length && !names[channel].isEmpty()) {
				return names[channel];
			}
		}
		return "CH" + (channel + 1);
	}

	public boolean isOnline() {
		return status != null && status.getOnline() != null && status.getOnline() == 1;
	}

	public boolean isGpsValid() {
		return status != null && status.isGpsValid();
	}
}
