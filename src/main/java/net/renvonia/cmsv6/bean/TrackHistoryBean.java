/*
 * Gson writes the private fields directly, so renaming one stops that JSON key from being read.
 * Keys missing from the reply leave the object fields null and the int fields 0. address is public
 * with no accessor and is written after parsing.
 */
package net.renvonia.cmsv6.bean;

import net.renvonia.cmsv6.adapter.Position;

import java.util.List;

/**
 * 轨迹历史的一段（行驶或停车），由 Gson 从 TrackAction_history.action 的 list 元素解析，
 * 字段名即 JSON 键名。
 */
public class TrackHistoryBean {

    /**
     * 开始、结束时间 "yyyy-MM-dd HH:mm:ss"
     */
    private String startTime;
    private String endTime;

    /**
     * 1 行驶，2 停车
     */
    private int state;

    /**
     * 里程（米）
     */
    private int mileage;

    /**
     * 最高速度（km/h）
     */
    private int maxSpeed;

    /**
     * 起点（停车时为停车位置），可能为空
     */
    private Position position;

    /**
     * 行驶的轨迹点
     */
    private List<Position> points;

    /**
     * 地址，由地址解析填写
     */
    public String address;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMileage() {
        return mileage;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**
     * Null when the reply has no start position, so check before reading coordinates.
     */
    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Null, not an empty list, when the reply has no points key.
     */
    public List<Position> getPoints() {
        return points;
    }
}
