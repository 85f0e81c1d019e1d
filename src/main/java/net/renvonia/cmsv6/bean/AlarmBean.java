package net.renvonia.cmsv6.bean;

import java.io.Serializable;

/**
 * One alarm of the alarm list. Gson fills it from an element of the reply's "list" array, so the
 * field names are the JSON keys. Passed to AlarmInfoActivity as the Serializable extra "alarmBean".
 */
public class AlarmBean implements Serializable {

    private static final long serialVersionUID = -2735426158360926541L;

    private String id;
    private String handleflag;// "2" 已处理, 其它未处理
    private String attachfiledir;// 证据文件目录
    private String plateIDNO;// 车牌号
    private String alarmtype;// 报警类型名称
    private String alarmlevel;
    private String status;
    private String position;// 报警位置
    private String createtime;// 毫秒时间戳
    private String vehiclespeed;

    public String getId() {
        return id;
    }

    public void setHandleflag(String handleflag) {
        this.handleflag = handleflag;
    }

    /**
     * Handled alarms carry handleflag "2".
     */
    public boolean isHandled() {
        return "2".equals(handleflag);
    }

    public String getAttachfiledir() {
        return attachfiledir;
    }

    public String getPlateIDNO() {
        return plateIDNO;
    }

    public String getAlarmtype() {
        return alarmtype;
    }

    public String getAlarmlevel() {
        return alarmlevel;
    }

    public String getStatus() {
        return status;
    }

    public String getPosition() {
        return position;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getVehiclespeed() {
        return vehiclespeed;
    }
}
