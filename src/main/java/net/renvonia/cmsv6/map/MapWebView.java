/*
 * Drives a map page inside a WebView. setupWebView loads either a page from the server at m_strIP
 * or a bundled Baidu page, then starts a Timer that ticks every 300 ms. Each tick posts a message
 * to StatusHandler, which asks the page isLoadMapSuc() until CommonValueCallback sets
 * mIsLoadMapSuc; it then stops the timer and notifies the MapViewListener. Vehicle methods send
 * javascript: URLs that call page functions, and the two update methods drop calls until the page
 * has loaded. The static helpers turn a status's integer coordinates in millionths of a degree, or
 * its map coordinate strings, into decimal GeoPoint strings.
 */
package net.renvonia.cmsv6.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.util.GpsUtil;
import net.renvonia.common.util.JavascriptBuilder;

public class MapWebView {

    public static final String MAP_CN_URL = "/client/Map/google-mobile/gmap_cn.html?tool=0";
    public static final String MAP_URL = "/client/Map/google-mobile/gmap.html?tool=0";
    public static final String MAP_BAIDU_URL = "file:///android_asset/baidu/baidu.html";

    public final static int MSG_TIMER_LOAD = 1;

    /**
     * In milliseconds, used as both the first delay and the period of the load-check timer.
     */
    public final static int DELAY_TIMER_LOAD = 300;

    private static final Logger logger = LoggerFactory.getLogger();


    private WebView mWebView;
    private Activity mActivity;
    private MapViewListener mListener;

    private Timer mTimer;
    /**
     * Set only by CommonValueCallback once the page reports it is ready. updateVehicle and
     * updateTrackHistory ignore calls while it is false.
     */
    public Boolean mIsLoadMapSuc = false;
    /**
     * Created with the constructing thread's Looper, so ticks from the Timer's own thread are
     * handled, and the WebView touched, on that thread.
     */
    private Handler mHandler = new StatusHandler();

    private Boolean mIsGpsFix = false;

    private String m_strIP;
    private GViewerApp mGViewerApp;

    private CommonValueCallback mCommonValueCallback = new CommonValueCallback();

    public interface MapViewListener {
        void onLoadMapSuc();
    }

    public MapWebView(WebView webView, Activity activity, MapViewListener listener,
                      String strIP) {
        mWebView = webView;

        mActivity = activity;
        mListener = listener;
        m_strIP = strIP;
        mGViewerApp = (GViewerApp) mActivity.getApplication();

    }

    public Context getContext() {
        return mActivity.getBaseContext();
    }

    @JavascriptInterface
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void setupWebView() {
        //加载页面时先标记地图未加载完毕
        mIsLoadMapSuc = false;

        mWebView.setWebChromeClient(new MyWebChromeClient());
        mCommonValueCallback = new CommonValueCallback();
        // 启用支持 JavaScript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 允许 JavaScript 自动打开窗口
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // 设置编码
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        MyJavascriptInterface mji = new MyJavascriptInterface(this);
        // The bridge object is exposed to page scripts under the name getInterface returns.
        mWebView.addJavascriptInterface(mji, mji.getInterface());

        String strURL = "http://" + m_strIP;
        if (!mGViewerApp.isMapBaidu()) {

            // 系统地区为中国时，使用 google_cn 地图
            Configuration config = mActivity.getResources().getConfiguration();
            // The region comes from the device locale, not from the server, and only country code
            // CN selects the mainland page.
            if (config.locale.getCountry().equals("CN")) {
                strURL += MAP_CN_URL;
                mWebView.loadUrl(strURL);
                mIsGpsFix = true;
            }
            // 其他地区使用 google 地图
            else {
                strURL += MAP_URL;
                mWebView.loadUrl(strURL);
            }
            Log.e("TAG", "setupWebView: strURL = " + strURL);
        } else {    // 使用百度地图
            // The bundled page is loaded from app assets, so m_strIP is not used in this branch.
            strURL = MAP_BAIDU_URL;
            mIsGpsFix = true;
            mWebView.loadUrl(strURL);
        }

        // 定时检测地图是否加载完毕
        runTimerLoad();
    }

    public void freeMapView() {
        // Only the polling timer is stopped; the WebView and its page are left as they are.
        cancelTimerLoad();
        logger.log(Level.INFO, "freeMapView");
    }


    public void runTimerLoad() {
        // Any earlier timer is cancelled first so repeated setups never leave two polling timers
        // running. A new Timer is created each time because a cancelled Timer cannot schedule
        // again.
        cancelTimerLoad();
        mTimer = new Timer();
        StatusTask task = new StatusTask();
        mTimer.schedule(task, DELAY_TIMER_LOAD, DELAY_TIMER_LOAD);
    }

    public void cancelTimerLoad() {
        if (mTimer != null)
            mTimer.cancel();
        mTimer = null;
    }

    final class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i("MonitorActivity",
                    "handleMessage: 消息处理  msg.what = " + msg.what + " mIsLoadMapSuc = " + mIsLoadMapSuc);
            // 检测地图页面是否加载完成!
            if (msg.what == MSG_TIMER_LOAD) {
                if (!mIsLoadMapSuc) {
                    // evaluateJavascript, which hands the result to mCommonValueCallback, exists
                    // only from API 19. On older versions the script is run through loadUrl and no
                    // result comes back to this class.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        mWebView.evaluateJavascript("isLoadMapSuc()", mCommonValueCallback);
                    else
                        mWebView.loadUrl("javascript:isLoadMapSuc()");
                } else {
                    // Polling stops on the first tick after the flag turns true, and the listener
                    // is then told the map is ready.
                    cancelTimerLoad();
                    if (mListener != null)
                        mListener.onLoadMapSuc();
                }
            }
            super.handleMessage(msg);
        }
    }

    final class StatusTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so it only posts a message instead of touching the
            // WebView.
            Message message = new Message();
            message.what = MSG_TIMER_LOAD;
            // Add the message task to the queue
            mHandler.sendMessage(message);
        }

    }

    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            return super.onJsAlert(view, url, message, result);
        }
    }

    // 转义单引号字符串中的特殊字符
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


    public void insertVehicle(String vehiIdno, String vehicleName, Integer vehicleIcon) {

        // Three separate scripts run in order, so the marker is created before its name and icon
        // are set. A null ID or name is concatenated as the text null.
        String strCode = "javascript:insertVehicle('" + escapeJs(vehiIdno) + "')";
        mWebView.loadUrl(strCode);

        strCode = "javascript:setVehiName('" + escapeJs(vehiIdno) + "','" + escapeJs(vehicleName) + "')";
        mWebView.loadUrl(strCode);

        // The icon is inserted unquoted, as a number.
        strCode = "javascript:setVehiIcon('" + escapeJs(vehiIdno) + "', " + vehicleIcon + ")";
        mWebView.loadUrl(strCode);

    }

    public void setVehiMenu(String vehiIdno, Integer id, String name, Boolean poi) {
        // poi is passed to the page as 1 or 0.
        String strCode = "javascript:setVehiMenu('" + escapeJs(vehiIdno) + "'," + id + ",'" + escapeJs(name) + "'," + (poi ? 1 : 0) + ")";
        mWebView.loadUrl(strCode);
    }


    public void updateVehicle(
            String vehiIdno, int vehiIcon,
            DeviceStatusInfo status,
            boolean bSelected
    ) {
        if (!mIsLoadMapSuc) {
            return;
        }
        if (status == null || !status.isGpsValid()) {                            // 传入DeviceStatusInfo  ，gps位置有效，合法性校验
            return;
        }

        //方向按 45 度划分为 8 个方向
        int nVehiAngle = status.getHuangXiang() / 45;
        // 余数大于 22 度时归到下一个方向
        if ((status.getHuangXiang() % 45) > 22)
            nVehiAngle++;

        // Heading index from the rounding above: 100° gives 2 with remainder 10, so 2; 70° gives 1
        // with remainder 25, so 2; 338° gives 7 with remainder 23, so 8. Headings 0–359 therefore
        // map to 0–8.
        GeoPoint geoPoint = getGeoPoint(status);
        String strState = GpsUtil.getSpeedString(mGViewerApp, status.getSpeed(), status.getStatus1());
        loadUpdateVehicle(vehiIdno, geoPoint, nVehiAngle, vehiIcon, strState, status.getGpsTimeStr(), bSelected);
    }

    /**
     * 轨迹历史的标注：与 updateVehicle 调用同一个页面函数，但不校验 GPS 状态
     * （历史记录的点只带地图坐标和时间）；网页地图未加载（如谷歌地图模式）时不处理
     */
    public void updateTrackHistory(String vehiIdno, int icon, DeviceStatusInfo status, boolean showStatus) {
        if (!mIsLoadMapSuc || status == null) {
            return;
        }

        // A missing heading draws the marker at index 0; otherwise the same 45° rounding as
        // updateVehicle applies.
        int nVehiAngle = 0;
        if (status.getHuangXiang() != null) {
            nVehiAngle = status.getHuangXiang() / 45;
            if ((status.getHuangXiang() % 45) > 22)
                nVehiAngle++;
        }

        GeoPoint geoPoint;
        // When a raw integer coordinate is missing, the map coordinate strings are used directly
        // with commas turned into dots, whatever the getGpsFix setting is.
        if (status.getJingDu() == null || status.getWeiDu() == null) {
            geoPoint = new GeoPoint(status.getMapJingDu().replace(',', '.'), status.getMapWeiDu().replace(',', '.'));
        } else {
            geoPoint = getGeoPoint(status);
        }

        String strState = "";
        // Without a speed the state text stays empty, so the popup shows only the time.
        if (status.getSpeed() != null) {
            strState = GpsUtil.getSpeedString(mGViewerApp, status.getSpeed(), status.getStatus1());
        }
        loadUpdateVehicle(vehiIdno, geoPoint, nVehiAngle, icon, strState, status.getGpsTimeStr(), showStatus);
    }

    /** 调用页面的 updateVehicle, bSelected 时再选中该车辆 */
    private void loadUpdateVehicle(String vehiIdno, GeoPoint geoPoint, int nVehiAngle, int vehiIcon,
            String strState, String gpsTimeStr, boolean bSelected) {
        // Arguments in page order: ID, longitude, latitude, heading index, icon, state text, GPS
        // time, and popup HTML with time and state on separate lines.
        JavascriptBuilder jsb = new JavascriptBuilder("javascript:updateVehicle(");
        jsb.appendString(vehiIdno);
        jsb.appendSperator();
        jsb.appendString(geoPoint.jingDu);
        jsb.appendSperator();
        jsb.appendString(geoPoint.weiDu);
        jsb.appendSperator();
        jsb.appendInteger(nVehiAngle);
        jsb.appendSperator();
        jsb.appendInteger(vehiIcon);
        jsb.appendSperator();
        jsb.appendString(strState);
        jsb.appendSperator();
        jsb.appendString(gpsTimeStr);
        jsb.appendSperator();
        jsb.appendString(gpsTimeStr + "</br>" + strState + "</br>");
        jsb.appendEnd();

        mWebView.loadUrl(jsb.toString());

        //选中该车辆
        if (bSelected) {
            // Selection is sent after the update script, so the page selects the marker once it
            // has been updated.
            mWebView.loadUrl("javascript:selectVehicleEx('" + escapeJs(vehiIdno) + "');");

        }

    }

    public void selectVehicle(String vehiIdno) {
        mWebView.loadUrl("javascript:selectVehicleEx('" + escapeJs(vehiIdno) + "');");
    }

    public void deleteVehicle(String vehiIdno) {
        mWebView.loadUrl("javascript:deleteVehicle('" + escapeJs(vehiIdno) + "');");
    }

    public GeoPoint getGeoPoint(DeviceStatusInfo status) {
        // Uses the app-wide getGpsFix flag as read at call time.
        return getGeoPoint(mGViewerApp.getGpsFix(), status.getJingDu(), status.getWeiDu(), status.getMapJingDu(), status.getMapWeiDu());

    }

    /**
     * Static form for callers without a MapWebView, such as GeoAddress's worker, which pass the
     * flag themselves.
     */
    public static GeoPoint getGeoPoint(DeviceStatusInfo status, boolean bGpsFix) {
        return getGeoPoint(bGpsFix, status.getJingDu(), status.getWeiDu(), status.getMapJingDu(), status.getMapWeiDu());
    }

    public static String formatGeoPoint(Integer lnglat) {
        // US formatting with grouping off gives plain digits with no thousands separators.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);
        // The fraction is the last six digits without sign, left-padded to six, so 1234 gives
        // 001234.
        String strResult = nf.format(Math.abs(lnglat % 1000000));
        if (strResult.length() < 6) {
            int n = 6 - strResult.length();
            for (int i = 0; i < n; i++) {
                strResult = "0" + strResult;
            }
        }
        // Integer division truncates toward zero: -113943210 gives -113 and fraction 943210, so
        // "-113.943210"; 113943210 gives "113.943210".
        String strInteger = nf.format(lnglat / 1000000);
        // 整数部分为 0 时保留负号
        if (lnglat < 0 && lnglat / 1000000 == 0)
            strInteger = "-" + strInteger;
        // For -500000 the integer part is 0 and loses its sign, which the check above restores,
        // giving "-0.500000".
        return (strInteger + "." + strResult).replace(',', '.');
    }

    public static GeoPoint getGeoPoint(boolean bGpsFix, Integer nJingDu, Integer nWeiDu, String strMapJingDu, String strMapWeiDu) {
        String strLng = "";
        String strLat = "";
        // Map coordinate strings are used only when the flag is set and both are present,
        // non-empty and not a zero written as 0.0 or 0,0. Otherwise the raw integers are
        // formatted.
        if (bGpsFix && strMapJingDu != null && strMapWeiDu != null && !strMapJingDu.isEmpty() && !strMapWeiDu.isEmpty() &&
                !strMapJingDu.equals("0.0") && !strMapJingDu.equals("0,0") &&
                !strMapWeiDu.equals("0.0") && !strMapWeiDu.equals("0,0")
        ) {
            // Comma decimal separators become dots, as the page calls and geocoder URLs expect.
            strLat = strMapWeiDu.replace(',', '.');
            strLng = strMapJingDu.replace(',', '.');
            return new GeoPoint(strLng, strLat);
        } else {
            return new GeoPoint(formatGeoPoint(nJingDu), formatGeoPoint(nWeiDu));
        }
    }

    final class CommonValueCallback implements ValueCallback<String> {
        @Override
        public void onReceiveValue(String value) {
            // evaluateJavascript passes the result JSON-encoded, so a boolean true arrives as
            // true. A string result would arrive in quotes and not match.
            if (value.equalsIgnoreCase("true"))
                mIsLoadMapSuc = true;
        }
    }


}
