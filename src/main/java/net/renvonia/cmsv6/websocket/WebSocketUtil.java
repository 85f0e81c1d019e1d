/*
 * Maps alarm type numbers to display names from the app's alarm tree and posts alarm
 * notifications. For platalarms, the decimal type is compared with each child's decimal type. For
 * peripheral events, a key is built from an event prefix plus the low byte of the type in hex, and
 * compared with the child's type in hex. createNotification sets up a sounding channel on Android
 * 8 and later, builds a notification that opens AlarmPushNowActivity, and posts it under a
 * rotating id so alarms do not replace each other.
 */
package net.renvonia.cmsv6.websocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fenranor.iCarView.R;

import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.AlarmTree;
import net.renvonia.cmsv6.bean.AlarmTreeChild;
import net.renvonia.cmsv6.view.AlarmPushNowActivity;

public class WebSocketUtil {
    /**
     * The break leaves only the inner loop, so later groups are still scanned and the last
     * matching child wins. It returns "unknown" when nothing matches.
     */
    public static String getAlarmTypeName(int alarmType){
        String alarmTypeStr = "unknown";
        List<AlarmTree> alarmTreeList = GViewerApp.app().getAlarmTreeList();
        for(int j = 0;j < alarmTreeList.size(); j++){
            for(AlarmTreeChild child : alarmTreeList.get(j).children){
                if(alarmType == child.type){
                    alarmTypeStr = child.name;
                    break;
                }
            }
        }
        return alarmTypeStr;

    }


    /**
     * Uses the same last-match scan, but returns an empty string when nothing matches, and
     * parseMsg treats that as a drop. For example, peripheralAdasAlarm with type 5 builds the key
     * "6405", which matches a child whose type is 25605, since toHexString(25605) is "6405".
     * platalarms with type 11 matches a child whose type is 11.
     */
    public static String getAlarmTypeName(String event,int alarmType){
        String alarmTypeStr = "";
        List<AlarmTree> alarmTreeList = GViewerApp.app().getAlarmTreeList();
        for(int j = 0;j < alarmTreeList.size(); j++){
            for(AlarmTreeChild child : alarmTreeList.get(j).children){
                String typeStr = "";
                if(event.equals("platalarms")){
                    typeStr = ""+child.type;
                }else{
                    typeStr = Integer.toHexString(child.type);
                }
                if(getHexAlarmType(event,alarmType).equals(typeStr)){
                    alarmTypeStr = child.name;
                    break;
                }
            }
        }
        return alarmTypeStr;

    }

    /**
     * For platalarms the key is the plain decimal type. Otherwise it is a fixed two-character
     * prefix for the event plus two hex digits. An event not listed here gets no prefix, which
     * leaves only the two digits.
     */
    public static String getHexAlarmType(String event,int type){
        if(event.equals("platalarms")){
            return ""+type;
        }
        String str = "";
        if(event.equals("peripheralAdasAlarm")){
            str = "64";
        }else if(event.equals("peripheralDsmAlarm")){
            str = "65";
        }else if(event.equals("peripheralBsdAlarm")){
            str = "67";
        }else if(event.equals("peripheralAggressiveDriving")){
            str = "70";
        }
        return str+getBcdByte(type);

    }
    /**
     * Keeps only the low 8 bits and returns two lowercase hex digits. For example, 5 gives "05",
     * 171 gives "ab", 300 gives "2c" because 300 & 255 is 44, and -1 gives "ff". The lowercase
     * output matches Integer.toHexString on the child types.
     */
    public static String getBcdByte(int n){
        String hex = Integer.toHexString(n & 255);
        if (hex.length() == 1) {
            // Adding the int 0 to a String gives "0" followed by the digit, so "5" becomes "05".
            hex = 0 + hex;
        }
        return hex;
    }

    /**
     * Android 12 and later require a mutability flag on PendingIntent, so FLAG_IMMUTABLE is added
     * there. Request code 0 with FLAG_UPDATE_CURRENT makes all alarm notifications share one
     * PendingIntent that opens AlarmPushNowActivity.
     */
    public  static void createNotification(GViewerApp context, String title, String content){
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent mPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, AlarmPushNowActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        }else{
            mPendingIntent = PendingIntent.getActivity(context, 0,new Intent(context, AlarmPushNowActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String CHANNEL_ID = "channel_id";
            String CHANNEL_NAME = "channel_name";
            String CHANNEL_DESCRIPTION = "CHANNEL_DESCRIPTION";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_DESCRIPTION);

            // 创建AudioAttributes对象以设置通知声音的属性
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // 获取默认通知声音URI
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // 设置通知频道的声音和属性
            channel.setSound(defaultSoundUri, audioAttributes);

            // Creating a channel whose id already exists is allowed on every call. The system
            // keeps the existing channel's sound and importance, so changing them here does not
            // reach a channel that was already created.
            notifyMgr.createNotificationChannel(channel);

            // 创建通知

            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    // 设置通知的级别
                    .setPriority(Notification.PRIORITY_MAX)
                    // 设置通知的默认行为（如震动、声音等）
                    .setDefaults(Notification.DEFAULT_ALL)
                    // 设置通知的标题
                    .setContentTitle(title)
                    // 设置通知的内容
                    .setContentText(content)
                    // 设置点击通知后自动取消
                    .setAutoCancel(true)
                    // 设置通知的可见性
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    // 设置通知的小图标
                    .setSmallIcon(R.drawable.ic_launcher)
                    // 设置通知的发送时间
                    .setWhen(System.currentTimeMillis())
                    // 设置点击通知后执行的操作
                    .setContentIntent(mPendingIntent)
                    .build();

        }else{
            notification = new Notification.Builder(context)
                    // 设置通知的级别
                    .setPriority(Notification.PRIORITY_MAX)
                    // 设置通知的默认行为（如震动、声音等）
                    .setDefaults(Notification.DEFAULT_ALL)
                    // 设置通知的可见性
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    // 设置通知的标题
                    .setContentTitle(title)
                    // 设置通知的内容
                    .setContentText(content)
                    // 设置点击通知后自动取消
                    .setAutoCancel(true)
                    // 设置通知的小图标
                    .setSmallIcon(R.drawable.ic_launcher)
                    // 设置通知的发送时间
                    .setWhen(System.currentTimeMillis())
                    // 设置点击通知后执行的操作
                    .setContentIntent(mPendingIntent)
                    .build();
        }

        // 追加默认通知声音
        notification.defaults |= Notification.DEFAULT_SOUND;
        // 将通知传递给系统
        notifyMgr.notify(getNotifyId(), notification);
        Log.e("createNotification","------notify--------");
    }
    /**
     * Notification id counter. Ids run from 1 to 10000, and the 10001st notification reuses id 1,
     * which replaces that notification if it is still shown.
     */
    private static int notifyId = 1;
    private static int getNotifyId(){
        if(notifyId>10000){
            notifyId = 1;
        }
        return notifyId++;
    }
}
