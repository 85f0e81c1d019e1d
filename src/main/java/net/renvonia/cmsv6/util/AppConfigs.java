package net.renvonia.cmsv6.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Relative paths (with their query) of the platform's REST calls; callers prepend
 * GViewerApp.getServerAddress().
 */
public class AppConfigs {

	/** 当前登录用户的 id (登录应答的 clientid) */
	public static int useid;

	/** 报警类型树 */
	public static String getAlarmList() {
		return "AlarmAction_alarmTree.action";
	}

	/** 用户已保存的推送报警类型 */
	public static String getAlarmPush() {
		return "AlarmAction_getAlarmPush.action?userId=" + useid;
	}

	/** 保存推送报警类型, armString 为逗号分隔的报警类型 */
	public static String setAlarmPush(String armString) {
		return "AlarmAction_setAlarmPush.action?userId=" + useid + "&armString=" + encode(armString);
	}

	/** 最近的推送报警 */
	public static String getAlarmForNow() {
		return "AlarmAction_alarmForApp.action?userId=" + useid;
	}

	/** 报警证据 (图片与视频) */
	public static String doWatchEviUrl(String attachfiledir) {
		return "AlarmAction_evidence.action?attachfiledir=" + encode(attachfiledir);
	}

	/**
	 * 报警列表; begTime 和 endTime 由调用者拼好 (日期 %20 时间), 原样发送
	 */
	public static String getAlarmListUrl(String devIdno, String begTime, String endTime, int currentPage) {
		return "AlarmAction_alarmList.action?userId=" + useid
				+ "&devIdno=" + encode(devIdno)
				+ "&begintime=" + begTime
				+ "&endtime=" + endTime
				+ "&currentPage=" + currentPage
				+ "&pageRecords=10";
	}

	/** 处理报警 */
	public static String doAlarmHandleUrl(String id, int userId) {
		return "AlarmAction_handleAlarm.action?id=" + encode(id) + "&userId=" + userId;
	}

	/** 驾驶统计, 日期为 yyyy-MM-dd */
	public static String getDashboard(String startDate, String endDate, String devIdno) {
		return "StatisticsAction_dashboard.action?begintime=" + encode(startDate)
				+ "&endtime=" + encode(endDate)
				+ "&devIdno=" + encode(devIdno);
	}

	/** 一天的行驶与停车分段 */
	public static String getTrackHistoryUrl(String devIdno, String date) {
		return "TrackAction_history.action?devIdno=" + encode(devIdno) + "&date=" + encode(date);
	}

	/** 上传司机照片 (multipart) */
	public static String getUploadImgUrl() {
		return "DriverAction_uploadImage.action";
	}

	/** 更新司机头像信息 (form POST) */
	public static String getUploadImgInfoUrl() {
		return "DriverAction_updatePortrait.action";
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
