/*
 * Turns a device's raw status fields into display text and icons: bit-flag words, speed in tenths
 * of km/h, mileage in meters and heading in degrees. The speed and mileage strings read the app's
 * speed-unit setting to choose metric or imperial. parseStatusInfo builds comma-joined alarm and
 * status texts through appendText. Both parseStatusImage overloads derive a state index with
 * getState. getImage then returns that index directly for the web map, or uses it with the device
 * type to pick a drawable from dev_1_image.
 */
package net.renvonia.cmsv6.util;

import android.app.Application;

import com.fenranor.iCarViewUS.R;

import java.util.Locale;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.view.SettingActivity;

/**
 * GPS 状态的文字与图标。
 * <p>
 * status1 位：bit0 GPS 有效，bit1 ACC 开。status2 位（报警）：bit0 紧急报警，bit1 超速，
 * bit2 疲劳驾驶，bit3 低电压。速度为 km/h x10（605 = 60.5 km/h），里程为米，方向为度。
 * <p>
 * 状态序号（网页地图的图标号，也是 dev_1_image 的第二维）：0 在线（静止），1 离线，
 * 2 行驶，3 停车，4 GPS 无效。网页地图另用 5 起点、6 终点。
 */
public class GpsUtil {

    /**
     * Masks tested with & against the status words; a set bit means the condition holds.
     */
    private static final int STATUS1_GPS_VALID = 0x01;
    private static final int STATUS1_ACC_ON = 0x02;

    private static final int STATUS2_EMERGENCY = 0x01;
    private static final int STATUS2_OVERSPEED = 0x02;
    private static final int STATUS2_FATIGUE = 0x04;
    private static final int STATUS2_LOW_VOLTAGE = 0x08;

    /**
     * These indexes are the second index into dev_1_image and also the web-map icon number
     * returned when isMap is true, so their order must match every row of dev_1_image.
     */
    private static final int STATE_ONLINE = 0;
    private static final int STATE_OFFLINE = 1;
    private static final int STATE_MOVING = 2;
    private static final int STATE_PARKED = 3;
    private static final int STATE_GPS_INVALID = 4;

    /**
     * 1 英里 = 1.61 公里（与轨迹历史列表一致）
     */
    private static final double KM_PER_MILE = 1.61;

    /**
     * 设备图标表 [设备类别][状态序号]：类别 0 车辆，1 人员，2 DVR
     */
    public static int[][] dev_1_image = {
            {R.drawable.vehicle_online, R.drawable.vehicle_offline, R.drawable.vehicle_moving,
                    R.drawable.vehicle_parked, R.drawable.vehicle_gps_invalid},
            {R.drawable.person_online, R.drawable.person_offline, R.drawable.person_moving,
                    R.drawable.person_parked, R.drawable.person_gps_invalid},
            {R.drawable.dvr_online, R.drawable.dvr_offline, R.drawable.dvr_moving,
                    R.drawable.dvr_parked, R.drawable.dvr_gps_invalid},
    };

    /**
     * Ordered clockwise from north in 45-degree steps; getHuangXiangString indexes this array
     * directly, so index 0 must be north and the order must not change.
     */
    private static final int[] HUANG_XIANG_STRINGS = {
            R.string.gps_dir_north, R.string.gps_dir_northeast, R.string.gps_dir_east,
            R.string.gps_dir_southeast, R.string.gps_dir_south, R.string.gps_dir_southwest,
            R.string.gps_dir_west, R.string.gps_dir_northwest
    };

    /**
     * A null status word counts as invalid.
     */
    public static boolean isGpsValid(Integer status1) {
        return status1 != null && (status1 & STATUS1_GPS_VALID) != 0;
    }

    /**
     * 速度文字，按速度单位显示 km/h 或 mph；GPS 无效时后面加上提示
     */
    public static String getSpeedString(GViewerApp app, Integer speed, Integer status1) {
        // A null speed shows as 0. For example, 605 becomes 60.5 km/h, or 60.5 / 1.61 ≈ 37.6 mph.
        // Locale.US keeps the decimal separator a dot on every device locale.
        double kmh = (speed == null ? 0 : speed) / 10.0;
        String text;
        // Any unit value other than SPEED_UNIT_KM falls through to miles per hour.
        if (app.getSpeedUnit() == SettingActivity.SPEED_UNIT_KM) {
            text = String.format(Locale.US, "%.1f ", kmh) + app.getString(R.string.gps_unit_kmh);
        } else {
            text = String.format(Locale.US, "%.1f ", kmh / KM_PER_MILE) + app.getString(R.string.gps_unit_mph);
        }
        // A null status1 adds no GPS note here, even though isGpsValid on its own would treat null
        // as invalid.
        if (status1 != null && !isGpsValid(status1)) {
            text += " " + app.getString(R.string.gps_status_invalid);
        }
        return text;
    }

    /**
     * 里程（米）转为公里或英里的文字
     */
    public static String getLiChengString(GViewerApp app, Integer liCheng) {
        // For example, 12345 m gives 12.3 km, or 12.345 / 1.61 ≈ 7.7 miles; a null mileage shows
        // as 0.0.
        double km = (liCheng == null ? 0 : liCheng) / 1000.0;
        if (app.getSpeedUnit() == SettingActivity.SPEED_UNIT_KM) {
            return String.format(Locale.US, "%.1f ", km) + app.getString(R.string.gps_unit_km);
        }
        return String.format(Locale.US, "%.1f ", km / KM_PER_MILE) + app.getString(R.string.gps_unit_mile);
    }

    /**
     * 方向（度）按 45 度划分为 8 个方向，如 0 北、90 东、200 南
     */
    public static String getHuangXiangString(GViewerApp app, Integer huangXiang) {
        if (huangXiang == null) {
            return "";
        }
        // Folds negative and oversized values into 0..359. For example, -90 becomes 270 and 450
        // becomes 90.
        int degree = ((huangXiang % 360) + 360) % 360;
        // Adding 22 centers each 45-degree sector on its direction. For example, 200 gives 222 /
        // 45 = 4 (south) and 23 gives 1 (northeast). The % 8 maps 338..359 back to index 0
        // (north).
        int index = ((degree + 22) / 45) % 8;
        return app.getString(HUANG_XIANG_STRINGS[index]);
    }

    /**
     * @return [0] 报警文字（多个以 "," 分隔，无报警为 ""），[1] 状态文字
     */
    public static String[] parseStatusInfo(Application app, Integer status1, Integer status2,
                                           Integer parkTime, Integer speed) {
        // Null words become 0, which gives no alarms and a status of GPS invalid with ACC off.
        int s1 = status1 == null ? 0 : status1;
        int s2 = status2 == null ? 0 : status2;

        StringBuilder alarm = new StringBuilder();
        // Alarms always appear in this fixed order. For example, s2 = 0x06 gives the overspeed
        // text, then the fatigue text.
        appendText(alarm, app, (s2 & STATUS2_EMERGENCY) != 0, R.string.gps_alarm_emergency);
        appendText(alarm, app, (s2 & STATUS2_OVERSPEED) != 0, R.string.gps_alarm_overspeed);
        appendText(alarm, app, (s2 & STATUS2_FATIGUE) != 0, R.string.gps_alarm_fatigue);
        appendText(alarm, app, (s2 & STATUS2_LOW_VOLTAGE) != 0, R.string.gps_alarm_low_voltage);

        StringBuilder status = new StringBuilder();
        // An ACC entry is always added, and it comes after the GPS-invalid note when bit0 of s1 is
        // clear.
        appendText(status, app, (s1 & STATUS1_GPS_VALID) == 0, R.string.gps_status_invalid);
        appendText(status, app, true,
                (s1 & STATUS1_ACC_ON) != 0 ? R.string.gps_status_acc_on : R.string.gps_status_acc_off);
        // Parking takes priority: with a positive parkTime the speed is not checked. The comma is
        // added without a length check because the ACC text is always present before it.
        if (parkTime != null && parkTime > 0) {
            status.append(",").append(app.getString(R.string.gps_status_parked, getParkTimeString(parkTime)));
        } else if (speed != null && speed > 0) {
            status.append(",").append(app.getString(R.string.gps_status_driving));
        }
        return new String[]{alarm.toString(), status.toString()};
    }

    /**
     * Appends the string for resId only when condition is true, with a comma before it unless sb
     * is still empty.
     */
    private static void appendText(StringBuilder sb, Application app, boolean condition, int resId) {
        if (condition) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(app.getString(resId));
        }
    }

    /**
     * 停车时长（秒），如 3725 为 "1h2min"，45 为 "45s"
     */
    private static String getParkTimeString(int parkTime) {
        // For example, 3725 s gives hour 1 and minute 125 / 60 = 2, so "1h2min"; leftover seconds
        // are dropped once the time reaches a minute.
        int hour = parkTime / 3600;
        int minute = (parkTime % 3600) / 60;
        if (hour > 0) {
            return hour + "h" + minute + "min";
        } else if (minute > 0) {
            return minute + "min";
        }
        return parkTime + "s";
    }

    /**
     * 车辆当前状态的图标
     *
     * @param icon      车辆图标号（网页地图另由 setVehiIcon 设置，这里不区分）
     * @param checkGps  true 时 GPS 无效显示 GPS 无效图标
     * @param isMap     true 返回网页地图的状态序号，false 返回图标资源 id
     */
    public static int parseStatusImage(Application app, VehicleInfo vi, Integer icon,
                                       boolean checkGps, boolean isMap) {
        // Reads the vehicle's own device type and status; icon is passed through but getImage does
        // not use it.
        return parseStatusImage(app, vi.getDevType(), vi.getStatus(), icon, checkGps, isMap);
    }

    /**
     * 某个状态（如轨迹点）的图标
     */
    public static int parseStatusImage(Application app, int devType, DeviceStatusInfo status, Integer icon,
                                       boolean checkGps, boolean isMap) {
        return getImage(devType, getState(status, checkGps), isMap);
    }

    /**
     * Checks run in priority order: offline (null status or online not equal to 1), then GPS
     * invalid (only when checkGps), moving (speed > 0), parked (parkTime > 0), and otherwise
     * online. For example, an online device with speed 0 and parkTime 300 is STATE_PARKED.
     */
    private static int getState(DeviceStatusInfo status, boolean checkGps) {
        if (status == null || status.getOnline() == null || status.getOnline() != 1) {
            return STATE_OFFLINE;
        }
        if (checkGps && !status.isGpsValid()) {
            return STATE_GPS_INVALID;
        }
        if (status.getSpeed() != null && status.getSpeed() > 0) {
            return STATE_MOVING;
        }
        if (status.getParkTime() != null && status.getParkTime() > 0) {
            return STATE_PARKED;
        }
        return STATE_ONLINE;
    }

    /**
     * 设备类型 1、6、7 为车辆，2 为人员，其他为 DVR（与车辆详情一致）
     */
    private static int getImage(int devType, int state, boolean isMap) {
        // For the web map the state index is itself the icon number, so devType is ignored.
        if (isMap) {
            return state;
        }
        int kind;
        // Picks the dev_1_image row: 0 vehicle, 1 person, 2 DVR for every other type.
        if (devType == 1 || devType == 6 || devType == 7) {
            kind = 0;
        } else if (devType == 2) {
            kind = 1;
        } else {
            kind = 2;
        }
        return dev_1_image[kind][state];
    }
}
