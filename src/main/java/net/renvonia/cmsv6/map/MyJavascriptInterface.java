package net.renvonia.cmsv6.map;

import android.webkit.JavascriptInterface;

/**
 * 地图网页的 JavaScript 接口对象，以 getInterface() 的名字注册到 WebView。
 * 网页加载完地图后可调用 android.onLoadMapSuc() 通知客户端；
 * 客户端同时也会轮询 isLoadMapSuc()（见 MapWebView）。
 */
public class MyJavascriptInterface {

    private static final String INTERFACE_NAME = "android";

    private MapWebView mMapWebView;

    public MyJavascriptInterface(MapWebView mapWebView) {
        mMapWebView = mapWebView;
    }

    public String getInterface() {
        return INTERFACE_NAME;
    }

    /**
     * 地图页面加载完毕，下次定时检测时 MapWebView 回调 onLoadMapSuc()
     */
    @JavascriptInterface
    public void onLoadMapSuc() {
        mMapWebView.mIsLoadMapSuc = true;
    }
}
