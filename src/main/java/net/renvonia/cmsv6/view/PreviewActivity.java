/*
 * Shows the live video of one vehicle and drives it from a bar of buttons for play, previous and
 * next view, sound, talkback, recording, snapshot and a pan-tilt panel. Every action is handed to
 * the VideoGroupLayout, and updatePlayBar reads the group's state back to mark the buttons.
 * onResume picks the vehicle to show and showVehicle swaps it in. onPause stops all playback and
 * sound and hides the pan-tilt panel, so each visit starts idle. Pan-tilt moves run in short steps
 * that the handler ends with a delayed stop command, and a broadcast receiver hides the bars in
 * landscape.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenranor.iCarViewUS.R;
import com.renvonia.gviewer.NetClient;

import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.BuildConfig;
import net.renvonia.common.util.ToastUtil;

/**
 * 视频预览：显示所选车辆的各通道视频和操作栏
 */
public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "PreviewActivity";
    /** 云台每次转动的时长 */
    private static final long PTZ_STEP_TIME = 500L;
    /**
     * Speed sent with every move command from ptzStep; the stop command in mPtzStop sends 0
     * instead.
     */
    private static final int PTZ_SPEED = 128;

    private GViewerApp gViewerApp;
    private VideoGroupLayout mVideoGroup;
    private RelativeLayout mTitleBar;
    private TextView mTvTitle;
    private LinearLayout mPlayBar;
    private LinearLayout mPtzPanel;
    private TextView mBtnPlay;
    private TextView mBtnSound;
    private TextView mBtnTalkback;
    private TextView mBtnRecord;
    private TextView mBtnPtz;
    private VehicleInfo mVehicle;
    /**
     * Created during field initialisation on the main thread, so mPtzStop runs on the UI thread,
     * and the same handler is used to cancel a pending stop.
     */
    private Handler mHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks in ptzStep and onPause can find and cancel the stop
     * that is still pending.
     */
    private Runnable mPtzStop = new Runnable() {
        @Override
        public void run() {
            mVideoGroup.ptzControl(NetClient.PTZ_STOP, 0);
        }
    };

    /**
     * 横竖屏切换 (MainActivity 发出)：横屏时隐藏标题和操作栏
     */
    private BroadcastReceiver mFullPreviewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as portrait, so any value other than landscape leaves both
            // bars visible.
            int orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
            Log.i(TAG, "onReceive: orientation = " + orientation);
            int visibility = orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE;
            mTitleBar.setVisibility(visibility);
            mPlayBar.setVisibility(visibility);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        gViewerApp = (GViewerApp) getApplication();

        mTitleBar = (RelativeLayout) findViewById(R.id.preview_title_bar);
        mTvTitle = (TextView) findViewById(R.id.preview_tv_title);
        mPlayBar = (LinearLayout) findViewById(R.id.preview_play_bar);
        mPtzPanel = (LinearLayout) findViewById(R.id.preview_ptz_panel);
        mBtnPlay = (TextView) findViewById(R.id.preview_btn_play);
        mBtnSound = (TextView) findViewById(R.id.preview_btn_sound);
        mBtnTalkback = (TextView) findViewById(R.id.preview_btn_talkback);
        mBtnRecord = (TextView) findViewById(R.id.preview_btn_record);
        mBtnPtz = (TextView) findViewById(R.id.preview_btn_ptz);

        mVideoGroup = (VideoGroupLayout) findViewById(R.id.preview_video_group);
        // The video group gets the application and this activity before the click listeners are
        // set, so no button press reaches the group without them.
        mVideoGroup.setGViewApp(gViewerApp);
        mVideoGroup.setPerviewActivity(this);

        // Every clickable view lands in onClick, which tells them apart by id; an id added here
        // needs a case there or it falls to the empty default.
        int[] ids = {R.id.preview_tv_select, R.id.preview_btn_play, R.id.preview_btn_prev, R.id.preview_btn_next,
                R.id.preview_btn_sound, R.id.preview_btn_talkback, R.id.preview_btn_record,
                R.id.preview_btn_snapshot, R.id.preview_btn_ptz, R.id.preview_ptz_left, R.id.preview_ptz_right,
                R.id.preview_ptz_up, R.id.preview_ptz_down, R.id.preview_ptz_zoom_in, R.id.preview_ptz_zoom_out};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        BuildConfig.registerReceiver(this, mFullPreviewReceiver, new IntentFilter("yjw_full_preview"));
        // Needs the buttons and the video group looked up above; it sets the first button state
        // from the group's state.
        updatePlayBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoGroup.onResume();
        // 先看 MainActivity.switchPreview 传来的车辆，再看车辆列表选中的车辆，都没有时显示第一辆车
        String devIdno = getDevIdnoIntent();
        // Because the intent extra is removed after reading, a later resume with the same intent
        // does not force that vehicle again.
        if (devIdno.equals("")) {
            devIdno = gViewerApp.getSelectDevIdno();
            // Cleared after reading, so the list selection is applied only on this resume.
            gViewerApp.setSelectDevIdno("");
        }
        VehicleInfo vehicle = null;
        if (!devIdno.equals("")) {
            vehicle = gViewerApp.findVehicleWithVehiIdno(devIdno);
        }
        // The first vehicle is a fallback only when nothing is shown yet; if a lookup fails while
        // a vehicle is shown, that vehicle stays. An empty list leaves vehicle null and nothing
        // changes.
        if (vehicle == null && mVehicle == null) {
            List<VehicleInfo> vehicles = gViewerApp.getVehiList();
            if (vehicles.size() > 0) {
                vehicle = vehicles.get(0);
            }
        }
        // Compared by reference: finding the vehicle already shown does not restart its video.
        if (vehicle != null && vehicle != mVehicle) {
            showVehicle(vehicle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoGroup.onPause();
        // 离开页面时停止播放
        mHandler.removeCallbacks(mPtzStop);
        // The pending pan-tilt stop was just cancelled, so mPtzStop cannot run after the page has
        // left the screen.
        mVideoGroup.stopAllAV();
        mVideoGroup.closeSound();
        mPtzPanel.setVisibility(View.GONE);
        // Refreshes the buttons after playback, sound and the panel were turned off above.
        updatePlayBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFullPreviewReceiver);
    }

    /**
     * Returns "" when the extra is absent, and removes the extra after reading it.
     */
    protected String getDevIdnoIntent() {
        String devIdno = "";
        Intent intent = getIntent();
        if (intent.hasExtra(MainActivity.DEV_INDO)) {
            devIdno = intent.getStringExtra(MainActivity.DEV_INDO);
            intent.removeExtra(MainActivity.DEV_INDO);
        }
        return devIdno == null ? "" : devIdno;
    }

    private void showVehicle(VehicleInfo vehicle) {
        // Playback of the previous vehicle stops before mVehicle and the group's mode and device
        // change to the new one.
        mVideoGroup.stopAllAV();
        mVehicle = vehicle;
        mTvTitle.setText(vehicle.getVehiName());
        mVideoGroup.setNMode(vehicle);
        mVideoGroup.setViewDev(vehicle);
        // The pan-tilt panel is hidden on every vehicle change, so it must be opened again for the
        // new vehicle's focused view.
        mPtzPanel.setVisibility(View.GONE);
        updatePlayBar();
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * 刷新操作栏各按钮的状态
     */
    public void updatePlayBar() {
        // State is read from the video group on each call rather than kept here, so the bar shows
        // what the group reports at that moment.
        boolean viewing = mVideoGroup.isViewing();
        mBtnPlay.setText(viewing ? R.string.preview_stop : R.string.preview_play);
        mBtnPlay.setSelected(viewing);
        mBtnSound.setSelected(mVideoGroup.isSounding());
        mBtnTalkback.setSelected(mVideoGroup.isTalkback());
        mBtnRecord.setSelected(mVideoGroup.isRecording());
        // The PTZ button's selected state mirrors the panel's visibility, so code that shows or
        // hides the panel calls this afterwards.
        mBtnPtz.setSelected(mPtzPanel.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_tv_select: {
                // Opens the vehicle list in selection mode with request code 2.
                Intent i = new Intent();
                i.putExtra("select", true);
                i.setClass(this, DeviceListActivity.class);
                startActivityForResult(i, 2);
            }
            break;
            case R.id.preview_btn_play:
                mVideoGroup.playView();
                break;
            case R.id.preview_btn_prev:
                mVideoGroup.movePrevView();
                break;
            case R.id.preview_btn_next:
                mVideoGroup.moveNextView();
                break;
            case R.id.preview_btn_sound:
                mVideoGroup.sound();
                break;
            case R.id.preview_btn_talkback:
                // Talkback needs a vehicle; the other buttons are passed to the video group even
                // when none is shown.
                if (mVehicle == null) {
                    ToastUtil.showToast(this, R.string.preview_no_vehicle);
                } else {
                    mVideoGroup.talkback();
                }
                break;
            case R.id.preview_btn_record:
                mVideoGroup.record();
                break;
            case R.id.preview_btn_snapshot:
                mVideoGroup.capturePng();
                break;
            case R.id.preview_btn_ptz:
                // Hiding always works. Showing needs the focused view to be playing; otherwise a
                // tip is shown and the panel stays hidden.
                if (mPtzPanel.getVisibility() == View.VISIBLE) {
                    mPtzPanel.setVisibility(View.GONE);
                } else if (mVideoGroup.isFocusViewing()) {
                    mPtzPanel.setVisibility(View.VISIBLE);
                } else {
                    ToastUtil.showToast(this, R.string.preview_focus_not_viewing_tip);
                }
                updatePlayBar();
                break;
            case R.id.preview_ptz_left:
                ptzStep(NetClient.PTZ_LEFT);
                break;
            case R.id.preview_ptz_right:
                ptzStep(NetClient.PTZ_RIGHT);
                break;
            case R.id.preview_ptz_up:
                ptzStep(NetClient.PTZ_UP);
                break;
            case R.id.preview_ptz_down:
                ptzStep(NetClient.PTZ_DOWN);
                break;
            case R.id.preview_ptz_zoom_in:
                ptzStep(NetClient.PTZ_ZOOM_IN);
                break;
            case R.id.preview_ptz_zoom_out:
                ptzStep(NetClient.PTZ_ZOOM_OUT);
                break;
            default:
                break;
        }
    }

    /**
     * 云台转动一步：发送命令，稍后发送停止
     */
    private void ptzStep(int command) {
        // Any pending stop is cancelled first, so taps in a row extend the move: a tap at 0 ms and
        // another at 300 ms send two move commands and one stop at 800 ms.
        mHandler.removeCallbacks(mPtzStop);
        mVideoGroup.ptzControl(command, PTZ_SPEED);
        mHandler.postDelayed(mPtzStop, PTZ_STEP_TIME);
    }
}
