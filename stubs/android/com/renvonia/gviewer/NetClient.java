/*
 * Stand-in for the platform maker's native video network client (a JNI library that connects to
 * the video directory server, decodes the devices' audio/video streams and sends talkback, record
 * and PTZ requests). That library cannot be had, so this class only keeps the calls the project
 * makes: instead of decoding a stream it makes frames (a solid colour per channel with the channel
 * number and a frame count drawn on it); sound and record calls are remembered, talkback and PTZ
 * calls are accepted. A record file holds a one-line summary instead of media.
 */
package com.renvonia.gviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NetClient {
    /** PTZ commands of PtzControl */
    public static final int PTZ_LEFT = 0;
    public static final int PTZ_RIGHT = 1;
    public static final int PTZ_UP = 2;
    public static final int PTZ_DOWN = 3;
    public static final int PTZ_ZOOM_IN = 4;
    public static final int PTZ_ZOOM_OUT = 5;
    public static final int PTZ_STOP = 6;

    private static final int FRAME_WIDTH = 352;
    private static final int FRAME_HEIGHT = 288;
    private static final int[] CHANNEL_COLORS = {
            0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFFEF6C00,
            0xFF6A1B9A, 0xFF00838F, 0xFF4E342E, 0xFF37474F };

    private static final class Stream {
        String devIdno;
        int chn;
        long frames;
        boolean sound;
        long recordFrom;
        FileWriter recordOut;
    }

    private static long sNextHandle = 1;
    private static final Map<Long, Stream> sStreams = new HashMap<>();

    public static synchronized void Initialize() {
    }

    public static synchronized void UnInitialize() {
        for (Long handle : sStreams.keySet().toArray(new Long[0])) {
            CloseStream(handle);
        }
    }

    public static synchronized void SetDirSvr(String lanIp, String wanIp, int port, int isLan) {
    }

    /** 打开实时视频，返回句柄，0 表示失败 */
    public static synchronized long OpenRealStream(String devIdno, int chn, int mode) {
        return open(devIdno, chn);
    }

    /** 打开录像回放，返回句柄，0 表示失败 */
    public static synchronized long OpenPlayback(String devIdno, int chn, String file) {
        return open(devIdno, chn);
    }

    private static long open(String devIdno, int chn) {
        if (devIdno == null || devIdno.length() == 0 || chn < 0) {
            return 0;
        }
        Stream s = new Stream();
        s.devIdno = devIdno;
        s.chn = chn;
        long handle = sNextHandle++;
        sStreams.put(handle, s);
        return handle;
    }

    public static synchronized void CloseStream(long handle) {
        StopRecord(handle);
        sStreams.remove(handle);
    }

    /** 取下一帧图像，句柄无效时返回 null */
    public static synchronized Bitmap GetFrame(long handle) {
        Stream s = sStreams.get(handle);
        if (s == null) {
            return null;
        }
        s.frames++;
        Bitmap bmp = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(CHANNEL_COLORS[s.chn % CHANNEL_COLORS.length]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(48);
        canvas.drawText("CH" + (s.chn + 1), FRAME_WIDTH / 2f, FRAME_HEIGHT / 2f, paint);
        paint.setTextSize(32);
        canvas.drawText(String.valueOf(s.frames), FRAME_WIDTH / 2f, FRAME_HEIGHT / 2f + 48, paint);
        return bmp;
    }

    public static synchronized int PlaySound(long handle) {
        Stream s = sStreams.get(handle);
        if (s == null) {
            return -1;
        }
        s.sound = true;
        return 0;
    }

    public static synchronized void StopSound(long handle) {
        Stream s = sStreams.get(handle);
        if (s != null) {
            s.sound = false;
        }
    }

    public static synchronized boolean IsSounding(long handle) {
        Stream s = sStreams.get(handle);
        return s != null && s.sound;
    }

    /** 开始录像到 path，返回 0 表示成功 */
    public static synchronized int StartRecord(long handle, String path) {
        Stream s = sStreams.get(handle);
        if (s == null) {
            return -1;
        }
        if (s.recordOut != null) {
            return 0;
        }
        try {
            s.recordOut = new FileWriter(path);
            s.recordFrom = s.frames;
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public static synchronized void StopRecord(long handle) {
        Stream s = sStreams.get(handle);
        if (s == null || s.recordOut == null) {
            return;
        }
        try {
            s.recordOut.write("devIdno=" + s.devIdno + " chn=" + s.chn + " frames=" + (s.frames - s.recordFrom) + "\n");
            s.recordOut.close();
        } catch (IOException e) {
            // 文件已建好，摘要写不进去也算录像结束
        }
        s.recordOut = null;
    }

    public static synchronized boolean IsRecording(long handle) {
        Stream s = sStreams.get(handle);
        return s != null && s.recordOut != null;
    }

    /** 开始对讲，返回句柄，0 表示失败 */
    public static synchronized long StartTalkback(String devIdno, int chn) {
        if (devIdno == null || devIdno.length() == 0) {
            return 0;
        }
        return sNextHandle++;
    }

    public static synchronized void StopTalkback(long handle) {
    }

    public static synchronized int PtzControl(String devIdno, int chn, int command, int speed) {
        if (devIdno == null || devIdno.length() == 0) {
            return -1;
        }
        return 0;
    }
}
