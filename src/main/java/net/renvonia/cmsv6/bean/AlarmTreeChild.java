/*
 * Serializable second-level alarm tree entry: a type code, a name and a selection flag that starts
 * unselected.
 */
package net.renvonia.cmsv6.bean;

import java.io.Serializable;

// 报警记录 第二级列表结构
public class AlarmTreeChild implements Serializable
{
    private static final long serialVersionUID = 3433725786874027354L;
    public int type;
    public String name;// 第二级报警名称
    public boolean check = false;// 当前第二级是否选择
}
