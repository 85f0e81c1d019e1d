/*
 * Plain record of one parsed alarm: type name, time text, plate and coordinates.
 */
package net.renvonia.cmsv6.websocket;

import java.io.Serializable;

public class WsAlarmPushInfo implements Serializable {
    public String alarmTypeName;
    public String dateTime;
    public String plateIdNo;
    public double lat;
    public double lng;
}
