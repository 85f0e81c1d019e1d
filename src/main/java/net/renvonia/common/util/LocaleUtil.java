/*
 * Reads the language and country of the locale in a Context's resource configuration and
 * classifies them. It also switches the app language by rewriting that configuration and the JVM
 * default Locale. The readers fall back to Language.en or Country.US when the configuration or its
 * locale is null. setLayoutDirection and setCtmLanguage combine a reader with setLanguage to force
 * English and left-to-right layout. Country and Language hold the code strings most comparisons
 * here use.
 */
package net.renvonia.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.Locale;

public class LocaleUtil {

    /**
     * True only when the language ends with "zh" and the country equals Country.CN, so zh with TW
     * or no country gives false; any exception is logged and also yields false.
     */
    public static boolean isZh(Context context){
        try {
            Configuration configuration = context.getResources().getConfiguration();
            if(configuration == null){
                return false;
            }
            Locale locale = configuration.locale;
            if(locale == null){
                return false;
            }
            String language = locale.getLanguage();
            String country = locale.getCountry();
            return !TextUtils.isEmpty(language) && language.endsWith("zh") && !TextUtils.isEmpty(country) && country.equals(Country.CN);
        }catch (Exception ex){
            Log.e("LocaleUtil","isZh error："+ex.toString());
        }
        return false;
    }

    public static boolean isPt(Context context){
        // Only the language code is compared, so pt with any country matches.
        String language = getLanguage(context);
        Log.d("LocaleUtil","isPt："+language);
        return !TextUtils.isEmpty(language) && language.equals(Language.pt);
    }

    public static boolean isEn(Context context){
        String language = getLanguage(context);
        Log.d("LocaleUtil","isUS："+language);
        return !TextUtils.isEmpty(language) && language.equals(Language.en);
    }

    public static boolean isEG(Context context){
        String language = getLanguage(context);
        Log.d("LocaleUtil","isEG："+language);
        // Either the Arabic code or iw makes this true.
        return !TextUtils.isEmpty(language) && (language.equals(Language.ar) || language.equals(Language.iw));
    }

    public static String getLanguage(Context context) {
        // "en" comes back only when the configuration or locale is null; otherwise the locale's
        // own code is returned, which may be empty.
        String language = Language.en;
        Configuration configuration = context.getResources().getConfiguration();
        if(configuration == null){
            return language;
        }
        Locale locale = configuration.locale;
        if(locale == null){
            return language;
        }
        return locale.getLanguage();
    }

    public static String getCountry(String TAG,Context context){
        // Country.US replaces a null configuration, null locale or empty country, so the result is
        // never empty.
        String country = Country.US;
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration == null) {
            return country;
        }
        Locale locale = configuration.locale;
        if (locale == null) {
            return country;
        }
        country = locale.getCountry();
        if(TextUtils.isEmpty(country)) {
            return Country.US;
        }
        Log.d(TAG,"getCountry："+country);
        return country;
    }

    public static void setLayoutDirection(String TAG,Activity activity){
        Log.d(TAG,"getCountry："+getCountry(TAG,activity));
        // The test is on country, not language: an EG locale in any language is switched to
        // English with left-to-right layout, and getCountry runs and logs twice.
        if(getCountry(TAG,activity).equals(Country.EG)){
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            setLanguage(activity,Language.en);
        }
    }

    public static void setCtmLanguage(String TAG,Activity activity){
        Log.d(TAG,"Language："+getLanguage(activity));
        // The test is the ar language code regardless of country; the language changes before the
        // decor view's direction is set.
        if(getLanguage(activity).equals(Language.ar)){
            setLanguage(activity,Language.en);
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    public static void setLocale(Context context,  String lang, String country) {
        // Unlike setLanguage, this sets both language and country and goes through
        // Configuration.setLocale.
        Locale locale = new Locale(lang, country);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * 设置app的语言，注意是app的语言，不是系统的语言
     */
    public static void setLanguage(Context context, String localeString) {
        // The configuration object is changed in place and pushed back; the new locale carries
        // only a language, so its country is empty, and display metrics are passed as null.
        Configuration configuration = context.getResources().getConfiguration(); // 获取本地配置
        Locale locale = new Locale(localeString); // 获取指定的locale
        Locale.setDefault(locale); // 设置成默认值
        configuration.locale = locale; // 更新默认值
        context.getResources().updateConfiguration(configuration, null); // 重新更新context的必要配置。
        Log.d("LocaleUtil","setLanguage locale:"+ locale.getLanguage());
    }

    public static boolean isCurOriPortrait(Context context){
        // Starts as portrait, so only ORIENTATION_LANDSCAPE gives false; an undefined orientation
        // or an exception counts as portrait.
        boolean isCurOriPortrait = true;
        try {
            int ori = context.getResources().getConfiguration().orientation;
            if (ori == Configuration.ORIENTATION_LANDSCAPE)// 横屏
                isCurOriPortrait = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCurOriPortrait;
    }


    /**
     * Upper-case country codes matched against Locale.getCountry.
     */
    public static class Country{
        public static String US = "US";
        public static String CN = "CN";
        public static String EG = "EG";//阿拉伯
        public static String PT = "PT";//葡萄牙
    }

    /**
     * Lower-case language codes matched against Locale.getLanguage.
     */
    public static class Language{
        public static String zh = "zh";//中文
        public static String en = "en";//英文
        public static String ar = "ar";//阿拉伯
        public static String iw = "iw";//新希伯来语
        public static String pt = "pt";//葡萄牙
    }
}
