package net.renvonia.cmsv6.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// 报警记录 树级结构，一级结构
public class AlarmTree implements Serializable
{
    private static final long serialVersionUID = 3433725786874027354L;
    public String name;// 第一级名称
    /**
     * Empty until assigned, so a group that the server sends without children has none.
     */
    public List<AlarmTreeChild> children = new ArrayList<AlarmTreeChild>();// 第二级报警列表
}
