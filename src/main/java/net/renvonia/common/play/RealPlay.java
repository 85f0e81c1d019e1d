/*
 * Plays one channel of a device into a VideoView. StartAV opens a stream handle through NetClient,
 * a recorded file if setPlayFile gave one and otherwise live video with mnMode. It then starts a
 * worker thread that fetches a frame every 100 ms and posts it to the main thread, where showFrame
 * draws it, keeps it for snapshots and fires onBeginPlay once per start. mHandle is the shared
 * state: the worker and showFrame stop acting as soon as it no longer equals the handle they
 * started with, which is how StopAV ends them. playSound, startRecord and savePngFile do nothing
 * unless a stream is open.
 */
package net.renvonia.common.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvonia.gviewer.NetClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 一个视频通道的播放控制，绑定一个 VideoView。
 * 通过 NetClient 打开通道的实时视频（或录像文件），在工作线程取帧，在主线程画到 VideoView。
 */
public class RealPlay {
    private static final String TAG = "RealPlay";
    /** 取帧间隔 */
    private static final long FRAME_INTERVAL = 100L;

    public interface PlayListener {
        void onBeginPlay();
        void onClick(VideoView v, int index);
        void onDbClick(VideoView v, int index);
        void onMoveLeft(VideoView v, int index);
        void onMoveRight(VideoView v, int index);
        void onPtzCtrl(VideoView v, int index);
    }

    private Context mContext;
    private PlayListener mListener;
    private VideoView mVideoView;
    /**
     * Bound to the main looper, so frames posted by the worker are drawn on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private String mDevIdno = "";
    private int mChannel = 0;
    /**
     * Passed unchanged to OpenRealStream; it plays no part when a file is played back.
     */
    private int mnMode = 1;
    private String mPlayFile = null; // 不为空时播放该录像文件

    /**
     * Volatile because the worker thread reads it on every pass. 0 means no stream is open.
     */
    private volatile long mHandle = 0;
    private boolean mIsViewing = false;
    private boolean mIsBegin = false;
    /**
     * Volatile because the worker sets it and the main thread clears it; this keeps at most one
     * frame waiting in the Handler queue.
     */
    private volatile boolean mFramePending = false;
    private Thread mThread;
    private Bitmap mCurBitmap;

    public RealPlay(Context context) {
        mContext = context;
    }

    public void setPlayerListener(PlayListener listener) {
        mListener = listener;
    }

    PlayListener getPlayListener() {
        return mListener;
    }

    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
        mVideoView.setRealPlay(this);
    }

    public void setnMode(int nMode) {
        mnMode = nMode;
    }

    /**
     * setVideoView must be called first, because the channel name is passed straight to
     * mVideoView.
     */
    public void setViewInfo(String vehiName, String devIdno, int channel, String chnName) {
        mDevIdno = devIdno;
        mChannel = channel;
        mVideoView.setChannelName(chnName);
    }

    /**
     * 设置要回放的录像文件，null 为实时视频
     */
    public void setPlayFile(String file) {
        mPlayFile = file;
    }

    public void setIsMaxPlay(boolean isMaxPlay) {
        mVideoView.setIsMaxPlay(isMaxPlay);
    }

    public boolean isViewing() {
        return mIsViewing;
    }

    /**
     * 开始播放
     * @param sound 是否同时播放声音
     */
    public void StartAV(boolean sound) {
        // Does nothing while a stream is already open or the device id is empty; switching channel
        // or file requires StopAV first.
        if (mIsViewing || mDevIdno == null || mDevIdno.equals("")) {
            return;
        }
        long handle;
        if (mPlayFile != null) {
            handle = NetClient.OpenPlayback(mDevIdno, mChannel, mPlayFile);
        } else {
            handle = NetClient.OpenRealStream(mDevIdno, mChannel, mnMode);
        }
        // A handle of 0 is treated as a failed open, and all state stays as it was.
        if (handle == 0) {
            Log.e(TAG, "StartAV: open failed " + mDevIdno + " chn " + mChannel);
            return;
        }
        mHandle = handle;
        mIsViewing = true;
        // Reset so that onBeginPlay fires again when this new stream draws its first frame.
        mIsBegin = false;
        mFramePending = false;
        // The thread name carries the device and the channel index, e.g. device "A1", channel 0
        // gives "RealPlay-A1-0".
        mThread = new Thread(new FrameRunnable(handle), TAG + "-" + mDevIdno + "-" + mChannel);
        mThread.start();
        if (sound) {
            playSound();
        }
    }

    public void StopAV() {
        if (!mIsViewing) {
            return;
        }
        long handle = mHandle;
        // mHandle is cleared before the stream is closed, so the worker loop ends and showFrame
        // discards any frame already posted.
        mHandle = 0;
        mIsViewing = false;
        NetClient.StopSound(handle);
        NetClient.CloseStream(handle); // 正在录像的话录像也随之结束
        if (mThread != null) {
            // The interrupt wakes the worker from its sleep so that it exits promptly; StopAV does
            // not wait for the thread to finish.
            mThread.interrupt();
            mThread = null;
        }
        // With the bitmap cleared, savePngFile returns false until a new stream draws a frame.
        mCurBitmap = null;
        mVideoView.setImageBitmap(null);
    }

    public boolean isSounding() {
        return NetClient.IsSounding(mHandle);
    }

    public void playSound() {
        if (mIsViewing) {
            NetClient.PlaySound(mHandle);
        }
    }

    public void stopSound() {
        NetClient.StopSound(mHandle);
    }

    public boolean isRecording() {
        return NetClient.IsRecording(mHandle);
    }

    /**
     * 开始录像，文件存到 gStorage/record
     * @return 正在录像返回 true
     */
    public boolean startRecord() {
        if (!mIsViewing) {
            return false;
        }
        // A recording already running counts as success, and no second file is started.
        if (isRecording()) {
            return true;
        }
        File dir = getStorageDir("record");
        if (dir == null) {
            return false;
        }
        File file = new File(dir, getFileName() + ".rec");
        // A return value of 0 from StartRecord is taken as success.
        return NetClient.StartRecord(mHandle, file.getAbsolutePath()) == 0;
    }

    /**
     * 停止录像
     * @return 保存了录像文件返回 true
     */
    public boolean stopRecord() {
        if (!isRecording()) {
            return false;
        }
        NetClient.StopRecord(mHandle);
        return true;
    }

    /**
     * 抓拍当前画面，存到 gStorage/snapshot
     * @return 保存成功返回 true
     */
    public boolean savePngFile() {
        // Needs a frame already drawn, so right after StartAV and before the first frame it
        // returns false.
        if (!mIsViewing || mCurBitmap == null) {
            return false;
        }
        File dir = getStorageDir("snapshot");
        if (dir == null) {
            return false;
        }
        File file = new File(dir, getFileName() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 is ignored; the result is whether the
            // compression succeeded.
            return mCurBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "savePngFile: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void ptzControl(int operation, int speed) {
        if (mDevIdno == null || mDevIdno.equals("")) {
            return;
        }
        NetClient.PtzControl(mDevIdno, mChannel, operation, speed);
    }

    /**
     * 应用存储目录下的 gStorage/<name>
     */
    private File getStorageDir(String name) {
        // getExternalFilesDir returns null when external storage is unavailable, and internal app
        // storage is used instead.
        File root = mContext.getExternalFilesDir(null);
        if (root == null) {
            root = mContext.getFilesDir();
        }
        File dir = new File(root, "gStorage/" + name);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "getStorageDir: cannot create " + dir);
            return null;
        }
        return dir;
    }

    private String getFileName() {
        // The channel is written one-based, so index 0 gives "_1_"; the millisecond stamp keeps
        // names distinct for captures made within the same second.
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        return mDevIdno + "_" + (mChannel + 1) + "_" + time;
    }

    /**
     * 主线程显示一帧
     */
    private void showFrame(long handle, Bitmap bmp) {
        // Cleared before the handle check, even for a stale frame, so a worker still running can
        // fetch again.
        mFramePending = false;
        if (handle != mHandle) {
            return; // 已停止或重新打开
        }
        mCurBitmap = bmp;
        mVideoView.setImageBitmap(bmp);
        if (!mIsBegin) {
            mIsBegin = true;
            if (mListener != null) {
                mListener.onBeginPlay();
            }
        }
    }

    /**
     * 工作线程：从 NetClient 取帧，交给主线程画。上一帧还没画完就丢掉这一帧。
     */
    private final class FrameRunnable implements Runnable {
        private final long mStreamHandle;

        FrameRunnable(long handle) {
            mStreamHandle = handle;
        }

        @Override
        public void run() {
            // Runs until StopAV or a later StartAV changes mHandle away from the handle this
            // worker was created with.
            while (mHandle == mStreamHandle) {
                // While a posted frame is still waiting to be drawn, no new frame is fetched on
                // this pass.
                if (!mFramePending) {
                    final Bitmap bmp = NetClient.GetFrame(mStreamHandle);
                    // Rechecked after GetFrame, because StopAV may have run while the call was in
                    // progress.
                    if (bmp != null && mHandle == mStreamHandle) {
                        mFramePending = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showFrame(mStreamHandle, bmp);
                            }
                        });
                    }
                }
                try {
                    Thread.sleep(FRAME_INTERVAL);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
