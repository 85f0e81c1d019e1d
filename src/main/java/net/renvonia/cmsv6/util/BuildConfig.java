package net.renvonia.cmsv6.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fenranor.iCarView.R;

import net.renvonia.cmsv6.app.GViewerApp;

/**
 * @apiNote: 打包参数控制
 */

public class BuildConfig {

    // 打包应用名称
    public interface PackageName {
        String pkg_mule = "com.fenranor.mobileMule";
        String pkg_bolide = "com.fenranor.iCarViewUS";
        String pkg_standard = "com.fenranor.iCarView";// 标准
        String pkg_man = "com.fenranor.iCarViewMan";
        String pkg_jmk = "com.fenranor.iCarViewJMK";
    }

    /**
     * 获取应用包名
     *
     * @param context
     * @return
     */
    public static String getPackageName(Context context) {
        String packageName = PhoneUtil.getPackageName(context);
        if (TextUtils.isEmpty(packageName)) {
            packageName = "com.fenranor.iCarView";
        }
        return packageName;
    }

    /**
     * 设置启动画面背景
     *
     * @param context
     * @param linearLayout
     */
    public static void setSplashBackground(Context context, LinearLayout linearLayout) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_mule.equals(packageName)) {
            linearLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_login_rvs));
        } else if (PackageName.pkg_bolide.equals(packageName)) {
            linearLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_login_bolide));
        } else if (PackageName.pkg_man.equals(packageName)) {
            linearLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_login_man));
        } else if (PackageName.pkg_jmk.equals(packageName)) {
            linearLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_login_jmk));
        } else {
            linearLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_login));
        }
    }

    /**
     * 设置切换按钮背景
     *
     * @param context
     * @param toggleButton
     */
    public static void setToggleButtonBg(Context context, ToggleButton toggleButton) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            toggleButton.setBackground(context.getResources().getDrawable(R.drawable.btn_toggle_bg_bolide));
        } else {
            toggleButton.setBackground(context.getResources().getDrawable(R.drawable.btn_toggle_bg));
        }
    }

    /**
     * 设置文件默认图片
     *
     * @param context
     * @param imageView
     */
    public static void setFileDef(Context context, ImageView imageView) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            imageView.setBackground(context.getResources().getDrawable(R.drawable.file_default_bolide));
        } else {
            imageView.setBackground(context.getResources().getDrawable(R.drawable.file_default));
        }
    }

    /**
     * 展开合并资源设置 - 合并
     *
     * @param context
     * @param imageView
     */
    public static void setExpandedResource(Context context, ImageView imageView) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            imageView.setImageResource(R.drawable.btn_coalesce_bolide);
        } else {
            imageView.setImageResource(R.drawable.btn_coalesce);
        }
    }


    /**
     * 展开合并资源设置 - 展开
     *
     * @param context
     * @param imageView
     */
    public static void setCoalesceResource(Context context, ImageView imageView) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            imageView.setImageResource(R.drawable.btn_expand_bolide);
        } else {
            imageView.setImageResource(R.drawable.btn_expand);
        }
    }

    /**
     * 设置状态栏左上角返回按钮
     *
     * @param context
     * @param button
     */
    public static void setTopLeftBg(Context context, Button button) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            button.setBackgroundResource(R.drawable.btn_top_left_bolide);
        } else {
            button.setBackgroundResource(R.drawable.btn_top_left);
        }
    }

    /**
     * 设置状态栏左上角返回按钮夜晚状态
     *
     * @param context
     * @param button
     */
    public static void setTopLeftNightBg(Context context, Button button) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            button.setBackgroundResource(R.drawable.btn_top_left_night_bolide);
        } else {
            button.setBackgroundResource(R.drawable.btn_top_left_night);
        }
    }

    /**
     * 设置状态栏右上角按钮
     *
     * @param context
     * @param button
     */
    public static void setTopRightBg(Context context, Button button) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            button.setBackgroundResource(R.drawable.btn_top_right_bolide);
        } else {
            button.setBackgroundResource(R.drawable.btn_top_right);
        }
    }

    /**
     * 设置状态栏右上角按钮夜晚状态
     *
     * @param context
     * @param button
     */
    public static void setTopRightNightBg(Context context, Button button) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            button.setBackgroundResource(R.drawable.btn_top_right_night_bolide);
        } else {
            button.setBackgroundResource(R.drawable.btn_top_right_night);
        }
    }

    /**
     * 设置媒体类型排版图片
     *
     * @param context
     * @param button
     */
    public static void setMediaBg(Context context, Button button, int code, int code_bolide) {
        String packageName = getPackageName(context);
        if (PackageName.pkg_bolide.equals(packageName)) {
            button.setBackgroundResource(code_bolide);
        } else {
            button.setBackgroundResource(code);
        }
    }

    public interface purview {
        int map = 691;
        int video = 692;
        int playback = 693;
        int track = 694;
        int privacyChannel = 695;
        int history = 696;
    }

    /**
     * @apiNote 是否需要执行隐私条约
     */
    public static boolean isPrivacy(Context context) {
        String packageName = PhoneUtil.getPackageName(context);
        if (!TextUtils.isEmpty(packageName)) {
            return GViewerApp.app().priList.contains(BuildConfig.purview.privacyChannel);
        } else {
            return true;
        }
    }

    /**
     * 注册广播
     *
     * @param activity
     * @param receiver
     * @param filter
     */
    public static void registerReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }
}
