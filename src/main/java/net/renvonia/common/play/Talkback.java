/*
 * Keeps at most one talkback session per instance: startTalkback closes any open handle before
 * opening a new one, and a zero handle means no session is open.
 */
package net.renvonia.common.play;

import android.util.Log;

import com.renvonia.gviewer.NetClient;

/**
 * 语音对讲：通过 NetClient 开始/结束与设备的对讲
 */
public class Talkback {
    private static final String TAG = "Talkback";
    private long mHandle = 0;

    public void startTalkback(String devIdno, int channel) {
        stopTalkback();
        mHandle = NetClient.StartTalkback(devIdno, channel);
        if (mHandle == 0) {
            Log.e(TAG, "startTalkback: failed " + devIdno);
        }
    }

    public void stopTalkback() {
        if (mHandle != 0) {
            NetClient.StopTalkback(mHandle);
            mHandle = 0;
        }
    }
}
