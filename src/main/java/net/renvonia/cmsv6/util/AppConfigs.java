package net.renvonia.cmsv6.util;

import net.renvonia.common.util.QueryBuilder;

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
		return new QueryBuilder("AlarmAction_setAlarmPush.action?userId=" + useid).append("armString", armString).toString();
	}

	/** 最近的推送报警 */
	public static String getAlarmForNow() {
		return "AlarmAction_alarmForApp.action?userId=" + useid;
	}

	/** 报警证据 (图片与视频) */
	public static String doWatchEviUrl(String attachfiledir) {
		return new QueryBuilder("AlarmAction_evidence.action?userId=" + useid).append("attachfiledir", attachfiledir).toString();
	}

	/**
	 * 报警列表; begTime 和 endTime 由调用者拼好 (日期 %20 时间), 原样发送
	 */
	public static String getAlarmListUrl(String devIdno, String begTime, String endTime, int currentPage) {
		return new QueryBuilder("AlarmAction_alarmList.action?userId=" + useid)
				.append("devIdno", devIdno)
				.append("&begintime=" + begTime + "&endtime=" + endTime)
				.append("&currentPage=" + currentPage + "&pageRecords=10").toString();
	}

	/** 处理报警 */
	public static String doAlarmHandleUrl(String id, int userId) {
		return new QueryBuilder("AlarmAction_handleAlarm.action?userId=" + userId).append("id", id).toString();
	}

	/** 驾驶统计, 日期为 yyyy-MM-dd */
	public static String getDashboard(String startDate, String endDate, String devIdno) {
		return new QueryBuilder("StatisticsAction_dashboard.action?begintime=" + startDate + "&endtime=" + endDate)
				.append("devIdno", devIdno).toString();
	}

	/** 一天的行驶与停车分段 */
	public static String getTrackHistoryUrl(String devIdno, String date) {
		return new QueryBuilder("TrackAction_history.action?date=" + date).append("devIdno", devIdno).toString();
	}

	/** 上传司机照片 (multipart) */
	public static String getUploadImgUrl() {
		return "DriverAction_uploadImage.action";
	}

	/** 更新司机头像信息 (form POST) */
	public static String getUploadImgInfoUrl() {
		return "DriverAction_updatePortrait.action";
	}
}
