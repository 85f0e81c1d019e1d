/*
 * Background service that keeps one WebSocket open to the alarm server at the host and port set in
 * the app. On creation it connects on a worker thread. Once the socket opens it sends the login
 * command, and each text frame goes to WebSocketHttp for parsing, address lookup and notification.
 * A heartbeat runnable on the service's Handler sends a keep-alive text every ten seconds. When a
 * send is refused, it cancels the socket and reconnects, and the reconnect starts the heartbeat
 * again.
 */
package net.renvonia.cmsv6.websocket;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import net.renvonia.cmsv6.app.GViewerApp;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketService extends Service {
    private final String TAG = "WebSocketService";
    private WebSocket mWebSocket;
    /**
     * 10000 ms, used both as the heartbeat check interval and as the delay for reposting the
     * runnable.
     */
    private static final long HEART_BEAT_RATE = 10 * 1000;
    private Handler mHandler = new Handler(); // 子线程不能直接new Handler()
    /**
     * Time of the last heartbeat check. It starts at 0, so the first run sends at once.
     */
    private long sendTime = 0L;

    // 发送心跳包
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is reposted every interval, so this check normally passes and only
            // holds back a run that comes early.
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                if (mWebSocket != null) {
                    // OkHttp's send returns false once the socket is closing, closed or failed, or
                    // when its outgoing queue is full.
                    boolean isSuccess = mWebSocket.send("android-heart");//send a mesage
                    if (!isSuccess) {//长连接断开
                        Log.e(TAG, "-------------长连接已断开-------------");
                        mHandler.removeCallbacks(heartBeatRunnable);
                        // The dead socket is dropped at once, before a new one is built on a fresh
                        // thread.
                        mWebSocket.cancel();
                        new InitSocketThread().start();
                        return; // initSocket 重新开启心跳检测
                    } else {
                        Log.e(TAG, "-------------发送心跳包-------------");
                    }
                } else {
                    Log.e(TAG, "WebSocket is null");
                }
                sendTime = System.currentTimeMillis();
            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    class InitSocketThread extends Thread {
        @Override
        public void run() {
            super.run();
            initSocket();

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mWebSocket != null) {
            mWebSocket.close(1000, null);
        }
        new InitSocketThread().start();
        Log.e(TAG, "onCreate------------*************-------------");

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * 每调用一次Service时，这个方法会被调用一次.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand------------*************-------------");
        return START_STICKY;
    }

    /**
     * 初始化Websocket连接
     */
    private void initSocket() {
        String ip = GViewerApp.app().getWsIP();
        if (TextUtils.isEmpty(ip))
            return;
        String wsUrl = "ws://" + ip + ":" + GViewerApp.app().getWsPort() + "/";

        Log.e(TAG, "wsUrl：" + wsUrl);
        // A read timeout of 0 disables it, so a quiet socket is not closed between frames.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(wsUrl).build();
        mWebSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                Log.e(TAG, "onOpen:" + response.message());
                // Points the field at the socket that actually opened; the login message below is
                // sent through it.
                mWebSocket = webSocket;//赋值
                //连接成功后，发送连接消息
                String message = WebSocketHttp.getLoginParam(TAG);
                if (TextUtils.isEmpty(message)) return;


                mWebSocket.send(message);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                Log.e(TAG, "onMessage:" + text);
                parseWebSocketMsg(text);

            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                Log.e(TAG, "onClosing:" + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.e(TAG, "onClosing:" + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                Log.e(TAG, "onFailure:" + t);
            }
        });
        // The connect call has already been queued, so shutting down the executor lets it finish
        // while refusing new calls. Each client here serves one socket only.
        client.dispatcher().executorService().shutdown();

        // The heartbeat starts one interval after the connect begins, not after onOpen. A send
        // before the socket opens is queued rather than refused.
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
    }


    /**
     * A null record means the frame was not a handled alarm. Otherwise the record goes to
     * requestAddress, which may block this callback thread while the Google geocoder runs.
     */
    private void parseWebSocketMsg(String str) {
        if(TextUtils.isEmpty(str))
            return;

        WsAlarmPushInfo alarmPushInfo = WebSocketHttp.parseMsg(str);
        if(alarmPushInfo == null){
            Log.e(TAG,"alarmPushInfo == null");
            return;
        }
        String msg = alarmPushInfo.plateIdNo+","+alarmPushInfo.dateTime+",("+alarmPushInfo.lat+","+alarmPushInfo.lng+")";
        Log.e(TAG,"接收消息:"+alarmPushInfo.alarmTypeName+" "+msg);

        WebSocketHttp.requestAddress(alarmPushInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The heartbeat is removed first, so it cannot start a reconnect after destruction. 1000
        // is the normal closure code.
        mHandler.removeCallbacks(heartBeatRunnable);
        if (mWebSocket != null) {
            mWebSocket.close(1000, null);
        }
    }


}
