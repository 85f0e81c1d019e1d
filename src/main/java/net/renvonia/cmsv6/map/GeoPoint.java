/*
 * Pairs the two coordinate strings exactly as given, with no parsing or range check.
 */
package net.renvonia.cmsv6.map;

/**
 * 地图上的一个点：经度、纬度为十进制度数的文本（如 "113.943210"），经度在前。
 */
public class GeoPoint {

    /**
     * 经度
     */
    public String jingDu;

    /**
     * 纬度
     */
    public String weiDu;

    public GeoPoint(String jingDu, String weiDu) {
        this.jingDu = jingDu;
        this.weiDu = weiDu;
    }
}
