package net.renvonia.cmsv6.bean;

import java.io.Serializable;

/**
 * A driver's record, handed to DriverInfoActivity as the Serializable extra "info". Dates are epoch
 * milliseconds.
 */
public class DriverBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private int ID;// 司机id
    private String name;// 司机姓名
    private String cardNO;// 居民身份证号
    private String telephone;// 联系电话
    private String birthplace;// 出生地
    private String address;// 地址
    private String licence;// 驾驶证号码
    private String orgName;// 所属组织
    private long effective;// 生效日期，毫秒
    private long expiration;// 到期日期，毫秒
    private String plateIDNO;// 车牌号
    private String region;// 区域

    public int getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getCardNO() {
        return cardNO;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getBirthplace() {
        return birthplace;
    }

    public String getAddress() {
        return address;
    }

    public String getLicence() {
        return licence;
    }

    public String getOrgName() {
        return orgName;
    }

    public long getEffective() {
        return effective;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getPlateIDNO() {
        return plateIDNO;
    }

    public String getRegion() {
        return region;
    }
}
