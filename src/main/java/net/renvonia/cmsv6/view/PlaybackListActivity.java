/*
 * Lists one vehicle's recorded video files for a chosen day and plays the file the user taps.
 * Search opens TrackSearchActivity, and its reply returns through onActivityResult to requestData.
 * requestData asks the platform for the day's files, and mRecordListener refills mFiles in place.
 * mFiles is the same list FileAdapter reads. mVehicle, set by requestData, provides the channel
 * names for both the rows and playback. stopPlay runs on pause, before each search and before each
 * new file, and pending requests are cancelled in onDestroy.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.base.AppBaseAdapter;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.BuildConfig;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.play.RealPlay;
import net.renvonia.common.play.VideoView;
import net.renvonia.common.util.JsonUtil;
import net.renvonia.common.util.QueryBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录像列表：查询车辆某天的录像文件，点击播放
 */
public class PlaybackListActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "PlaybackListActivity";

    private GViewerApp gViewerApp;
    private TextView mTvTitle;
    private ListView mLvFiles;
    private TextView mTvEmpty;
    private LinearLayout mPlayer;
    private TextView mTvPlaying;
    private RealPlay mRealPlay;
    private FileAdapter mAdapter;
    /**
     * FileAdapter is built on this same list object, so it is only cleared and refilled, never
     * reassigned.
     */
    private List<RecordFile> mFiles = new ArrayList<>();
    /**
     * The vehicle of the last search; the title falls back to the raw id when no matching vehicle
     * is found.
     */
    private VehicleInfo mVehicle;

    /** 平台返回的一个录像文件 */
    static final class RecordFile {
        /**
         * These fields are filled from each object in the reply's "files" array by
         * JsonUtil.fromJsonToJava.
         */
        String file;
        String devIdno;
        int chn;
        String beginTime;
        String endTime;
        long size;
    }

    private AbstractAsyncResponseListener mRecordListener = new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject response) {
            // A reply can arrive after the screen has started closing; isFinishing skips the view
            // updates then.
            if (isFinishing())
                return;
            mFiles.clear();
            // Any result other than 0 counts as failure, including a missing key (read as -1); the
            // list stays cleared.
            if (response.optInt("result", -1) != 0) {
                showEmpty(getString(R.string.playback_load_failed));
                return;
            }
            JSONArray files = response.optJSONArray("files");
            // A missing "files" array ends the loop at once, which leaves an empty list and the
            // no-data text.
            for (int i = 0; files != null && i < files.length(); i++) {
                mFiles.add((RecordFile) JsonUtil.fromJsonToJava(PlaybackListActivity.this, files.optJSONObject(i), RecordFile.class));
            }
            mAdapter.notifyDataSetChanged();
            // The empty view is shown only when the adapter has no items, so this text appears
            // just for an empty reply.
            showEmpty(getString(R.string.string_no_data));
        }

        @Override
        protected void onFailure(Throwable error) {
            if (isFinishing())
                return;
            mFiles.clear();
            mAdapter.notifyDataSetChanged();
            showEmpty(getString(R.string.playback_load_failed));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_list);
        gViewerApp = (GViewerApp) getApplication();

        mTvTitle = (TextView) findViewById(R.id.playback_tv_title);
        mLvFiles = (ListView) findViewById(R.id.playback_lv_files);
        mTvEmpty = (TextView) findViewById(R.id.playback_tv_empty);
        mPlayer = (LinearLayout) findViewById(R.id.playback_player);
        mTvPlaying = (TextView) findViewById(R.id.playback_tv_playing);

        // The video surface is created in code and fills the container; mRealPlay renders into it.
        VideoView videoView = new VideoView(this, 0);
        videoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ((FrameLayout) findViewById(R.id.playback_video_container)).addView(videoView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRealPlay = new RealPlay(this);
        mRealPlay.setVideoView(videoView);

        mAdapter = new FileAdapter();
        mLvFiles.setAdapter(mAdapter);
        mLvFiles.setEmptyView(mTvEmpty);
        mLvFiles.setOnItemClickListener(this);
        findViewById(R.id.playback_iv_search).setOnClickListener(this);
        findViewById(R.id.playback_btn_stop).setOnClickListener(this);
        // The first empty-view text prompts for a search, because nothing is requested until one
        // is made.
        showEmpty(getString(R.string.playback_search_first));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the player panel hides whenever the screen leaves the foreground.
        stopPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests for this activity, the same context passed to sendRequest in
        // requestData.
        AsyncHttpClient.cancelRequest(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playback_iv_search: {
                Intent intent = new Intent(this, TrackSearchActivity.class);
                // The "history" extra of 1 is passed to the search screen; its reply is read for
                // "devIdno" and "date" extras.
                intent.putExtra("history", 1);
                startActivityForResult(intent, 0);
            }
            break;
            case R.id.playback_btn_stop:
                stopPlay();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or missing extras changes nothing, and the current list stays.
        if (resultCode == RESULT_OK && data != null) {
            String devIdno = data.getStringExtra("devIdno");
            String date = data.getStringExtra("date");
            if (devIdno != null && date != null) {
                requestData(devIdno, date);
            }
        }
    }

    /**
     * 向平台查询车辆某天 (yyyy-MM-dd) 的录像
     */
    protected void requestData(String vehiIdno, String date) {
        // Playback stops first because the list it came from is about to be replaced.
        stopPlay();
        mVehicle = gViewerApp.findVehicleWithVehiIdno(vehiIdno);
        String name = mVehicle != null ? mVehicle.getVehiName() : vehiIdno;
        mTvTitle.setText(getString(R.string.playback_title_vehicle, name, date));
        // The old files are cleared before the request, so another vehicle's files are not shown
        // while loading.
        mFiles.clear();
        mAdapter.notifyDataSetChanged();
        showEmpty(getString(R.string.loading));

        String url = new QueryBuilder(gViewerApp.getServerAddress() + "MobileAction_recordList.action?date=" + date)
                .append("devIdno", vehiIdno).toString();
        Log.i(TAG, "requestData: url = " + url);
        AsyncHttpClient.sendRequest(this, url, null, mRecordListener);
    }

    /** 列表为空时显示的文字 (ListView 的 empty view) */
    private void showEmpty(String text) {
        mTvEmpty.setText(text);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecordFile rf = mFiles.get(position);
        stopPlay();
        // Any current stream is stopped first, then the player is pointed at the file's device,
        // channel and path before StartAV.
        mRealPlay.setViewInfo("", rf.devIdno, rf.chn, mVehicle.getChannelName(rf.chn));
        mRealPlay.setPlayFile(rf.file);
        mRealPlay.StartAV(false);
        mTvPlaying.setText(rf.file);
        mPlayer.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the stream and hides the player panel; it also runs from onPause and searches when
     * nothing is playing.
     */
    private void stopPlay() {
        mRealPlay.StopAV();
        mPlayer.setVisibility(View.GONE);
    }

    /**
     * The rows come from mFiles through AppBaseAdapter's list field.
     */
    final class FileAdapter extends AppBaseAdapter<RecordFile> {
        FileAdapter() {
            super(PlaybackListActivity.this, mFiles);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_playback_file, parent, false);
                // The file icon is set only when a row is inflated, because it is the same for
                // every file.
                BuildConfig.setFileDef(PlaybackListActivity.this,
                        (ImageView) convertView.findViewById(R.id.playback_item_iv_file));
            }
            // Every text is reset for each position, so recycled rows show only this file's name,
            // channel, time span and size.
            RecordFile rf = list.get(position);
            ((TextView) convertView.findViewById(R.id.playback_item_tv_file)).setText(rf.file);
            ((TextView) convertView.findViewById(R.id.playback_item_tv_channel))
                    .setText(getString(R.string.playback_channel, mVehicle.getChannelName(rf.chn)));
            ((TextView) convertView.findViewById(R.id.playback_item_tv_time))
                    .setText(getString(R.string.playback_time, rf.beginTime, rf.endTime));
            ((TextView) convertView.findViewById(R.id.playback_item_tv_size))
                    .setText(getString(R.string.playback_size,
                            Formatter.formatFileSize(PlaybackListActivity.this, rf.size)));
            return convertView;
        }
    }
}
