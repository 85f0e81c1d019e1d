package net.renvonia.cmsv6.bean;

/**
 * Plain holder with public fields and no methods; the result codes are listed below.
 */
public class WebUserBean {
    public int result;// 0：成功 1：用户不存在 2：密码错误 3：未登陆 4：无权限
    public int aid;
    public String account;
    public int clientid;
    public int isAdmin;// 是否超级管理员，1：是，0：否
    public String wsServerIp;
    public String name;
}
