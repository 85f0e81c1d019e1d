/*
 * Serializable record of one pushed alarm: where and when it happened, its type, the device and
 * its coordinates, all held in public fields.
 */
package net.renvonia.cmsv6.bean;

import java.io.Serializable;

public class AlarmPushNowInfo implements Serializable {

    private static final long serialVersionUID = 3433725786874027354L;

    public String plateIDNO;// 设备ID或车牌号
    public String address;// 报警地址描述
    public long alarmtime;// 报警时间
    public int alarmtype;// 报警类型
    public String devidno;
    public double lat;// 纬度
    public double lng;// 经度
    public int id;// 设备id
}
