/*
 * Shows one vehicle's recorded route for a chosen day and plays it back point by point, on either
 * a Google map fragment or a web map. A search starts when the search screen returns RESULT_OK; it
 * requests pages of 1000 records over HTTP. Each successful page is parsed on a background thread
 * into mLstJsonTracks, and MESSAGE_SHOW_LINE then makes the main thread append the page to the
 * paired lists mListLatLngPoints and mListValidTracks and request the next page. Meanwhile a Timer
 * posts MESSAGE_PLAY_TRACK on every period, and onPlayTrack advances mPlayPos through the loaded
 * points, drawing new segments and moving the vehicle marker. The play, stop and speed buttons
 * only change flags and the timer period that each tick reads.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.fenranor.iCarViewUS.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.map.GeoPoint;
import net.renvonia.cmsv6.map.MapWebView;
import net.renvonia.cmsv6.model.DeviceStatusLite;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.GpsUtil;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DateUtil;
import net.renvonia.common.util.JavascriptBuilder;
import net.renvonia.common.util.JsonUtil;
import net.renvonia.common.util.QueryBuilder;
import net.renvonia.common.util.ToastUtil;
import net.renvonia.common.view.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides holding the screen, the activity serves as the Google map's info window adapter and
 * camera listener, as the wait dialog's cancel listener, and as click listener for the two
 * map-type buttons.
 */
public class TrackPlayActivity extends AppCompatActivity implements
        WaitDialog.WaitCancelListener, OnMapReadyCallback,
        GoogleMap.InfoWindowAdapter,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener, View.OnClickListener{

    /**
     * Server address taken from the "IP" intent extra and handed to MapWebView.
     */
    public String m_strIP;

    private static final String TAG = "TrackPlayActivity";

    /**
     * Message codes that MyHandler runs on the main thread: a parsed page, a new search, and one
     * playback tick.
     */
    private static final int MESSAGE_SHOW_LINE = 1;
    private static final int MESSAGE_SEARCH_TRACK = 2;
    private static final int MESSAGE_PLAY_TRACK = 3;

    /**
     * Vehicle ids used on the web map; each mMarker field holds one of these while that marker
     * exists and "" otherwise.
     */
    private static final String MARKER_ID_START = "1";
    private static final String MARKER_ID_END = "2";
    private static final String MARKER_ID_PLAY = "3";
    /**
     * Normal playback speed, used both as the first tick's delay and as the period restored by the
     * speed button; 50 ms is the fast period.
     */
    private static final int DELAY_TIMER_PLAY = 500;
    private static int DELAY_TIMER_PERIOD = 500;

    /**
     * Records requested per page, sent as pageRecords.
     */
    private static final int TRACK_PAGE_RECORD = 1000;

    private GViewerApp mGViewerApp;
    private TextView mTvTitle;
    private TextView mTvStatus;
    private LinearLayout mLayoutStatus;
    private ImageView mIvSearch;

    private Button mBtnPlay;
    private Button mBtnStop;
    private Button mBtnSpeed;
    private LinearLayout mLayoutPlay;

    private WebView mWebView;
    private MapWebView mMapView;
    private WaitDialog mWaitDialog;

    /**
     * Created while the activity is constructed on the main thread, so messages posted from the
     * parse thread and the timer thread are handled on the main thread.
     */
    private Handler mHandler = new MyHandler();
    private ParseTrackPointsThread mParseThread = null;
    private Boolean mIsThreadExit = false;
    /**
     * Set when playback ends or Stop is pressed; the next Play press then restarts from the first
     * point instead of unpausing.
     */
    private Boolean mIsStop = false;
    private Boolean mIsPause = false;
    private Boolean mIsSearchFailed = false;
    /**
     * True once no further page is to be requested; playback can only finish after this is set.
     */
    private Boolean mIsSearchFinished =  false;
    /**
     * One-based page number sent with the next request.
     */
    private Integer mCurrentPage = 1;

    /**
     * Index in mListValidTracks of the next point to show.
     */
    private int mPlayPos;
    private Timer mPlayTimer;
    /**
     * Index in mListLatLngPoints of the last point already sent to the web map's track line.
     */
    private int mShowPos;
    private JSONObject mJsonTrack;
    /**
     * mListLatLngPoints and mListValidTracks are filled together in showLinePoints, so the same
     * index names the same point in both.
     */
    private List<GeoPoint> mListLatLngPoints = new ArrayList<GeoPoint>();
    /**
     * Accepted records of the most recent page only; the parse thread clears and refills it.
     */
    private List<DeviceStatusInfo> mLstJsonTracks = new ArrayList<DeviceStatusInfo>();
    private List<DeviceStatusInfo> mListAllTracks = new ArrayList<DeviceStatusInfo>();
    private List<DeviceStatusInfo> mListValidTracks = new ArrayList<DeviceStatusInfo>();
    private PlayTask mPlayTask;

    private String mMarkerStart = "";
    private String mMarkerEnd = "";
    private String mMarkerPlay = "";
    /**
     * Id of the track line on the web map, or null while none exists.
     */
    private Integer mTrackId = null;

    private TrackAsyncResponseListener mTrackListener = new TrackAsyncResponseListener();

    /**
     * Time-of-day bounds for the search, replaced by the extras the search screen returns.
     */
    private String begTimes = "00:00:00";
    private String endTimes = "23:59:59";

    private VehicleInfo mTrackDevice;
    /**
     * Number of records in a row that the jump filter has skipped.
     */
    private Integer m_nInvalidCounter = 0;

    /**
     * Raw coordinates of the last record that passed the jump filter; 0 means no record has been
     * accepted since the search started.
     */
    private Integer m_nLastLng = 0;
    private Integer m_nLastLat = 0;
    /**
     * Set when a page arrives before the Google map is ready, so onMapReady draws the route then.
     */
    private boolean isDrawRoute = false;

    private Button btn_track_map_normal;
    private Button btn_track_map_satellite;
    private LinearLayout ll_track_map_type;
    private GoogleMap googleMap;
    private int mMapType;
    private String mTrackDate;
    private SupportMapFragment mapFragment;
    private float googleMapZoom = 14;
    /**
     * Latitude by which Google markers are drawn south of their point, derived from the zoom;
     * googleMapZoom is declared earlier, so at 14 this is 0.00001 + 1/1000 = 0.00101.
     */
    private float markerOffset = 0.00001f + (getMultiple()*getMultiple()*getMultiple())/1000f;
    private Marker firstMarker = null;//起点标注
    private Marker currentMarker = null;//当前车辆标注
    private LatLng currentLatLng = null;//当前坐标
    /**
     * True while the camera is moving, so the automatic follow of the vehicle does not fight the
     * user's gesture.
     */
    private boolean isCameraMove = false;
    private View mInfoWindowContent = null;

    /**
     * True at normal speed, false at fast speed.
     */
    boolean mSpeedCheck = true;

    /**
     * Posted by the parse thread when the response holds no track array at all.
     */
    private static final int NO_TRACKS_CODE = 10011; // 该时段内没有轨迹信息！
    /**
     * Also created on the main thread, so the toast and dialog calls in it run on the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == NO_TRACKS_CODE){
                Log.i(TAG,"handleMessage: 1111111111111");
                ToastUtil.showToast(getActivity(), R.string.track_search_null);
                hideWaitDialog();
            }
        }
    };

    /**
     * Passed as the last argument of the web map's updateVehicle; it is set true again for each
     * new search, each restart, and each resume after cancelling the search screen.
     */
    private boolean isFirst = true;
    /**
     * Builds the screen with the playback controls hidden, then chooses the map. No search starts
     * here; the first one follows a RESULT_OK from the search screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_play);

        m_strIP = getIntent().getStringExtra("IP");
        PropertyConfigurator.getConfigurator(getActivity()).configure();

        mGViewerApp = (GViewerApp) getActivity().getApplication();

        mTvTitle = (TextView) findViewById(R.id.track_textview_title);
        mTvStatus = (TextView) findViewById(R.id.track_text_dev_status);
        mLayoutStatus = (LinearLayout) findViewById(R.id.track_layout_status_info);

        PlayClickListener clickListener = new PlayClickListener();
        PlayTouchListener touchListener = new PlayTouchListener();

        mIvSearch = (ImageView) findViewById(R.id.track_iv_search);
        mIvSearch.setOnClickListener(clickListener);
        mIvSearch.setOnTouchListener(touchListener);

        mLayoutPlay = (LinearLayout) findViewById(R.id.track_layout_play);
        mBtnPlay = (Button) findViewById(R.id.track_btn_play);
        mBtnStop = (Button) findViewById(R.id.track_btn_stop);
        mBtnSpeed = (Button) findViewById(R.id.track_btn_speed);

        //获取地图类型按钮
        btn_track_map_normal = (Button) findViewById(R.id.btn_track_map_normal);
        btn_track_map_satellite = (Button) findViewById(R.id.btn_track_map_satellite);
        ll_track_map_type = (LinearLayout) findViewById(R.id.ll_track_map_type);

        mBtnPlay.setOnClickListener(clickListener);
        mBtnStop.setOnClickListener(clickListener);
        mBtnSpeed.setOnClickListener(clickListener);
        // The play bar and the status line stay hidden until showTrackInMap draws the first point.
        mLayoutPlay.setVisibility(View.INVISIBLE);
        mLayoutStatus.setVisibility(View.GONE);

        mWebView = (WebView) findViewById(R.id.webview);
        mMapView = new MapWebView(mWebView, getActivity(),new MyMapViewListener(),m_strIP);
        // Map type 3 uses the Google map fragment; any other type uses the web map. MapWebView is
        // created in both cases, since getGeoPoint converts points for either map. The screen keeps
        // the type it was built with; a type changed in the settings applies from the next sign-in.
        mMapType = mGViewerApp.getMapType();
        if(mMapType == GViewerApp.MAP_TYPE_GOOGLE){
            mWebView.setVisibility(View.GONE);
            ll_track_map_type.setVisibility(View.VISIBLE);
            initMapView();
        }else{
            mWebView.setVisibility(View.VISIBLE);
            ll_track_map_type.setVisibility(View.GONE);
            mMapView.setupWebView();
        }
        addListener();
    }

    /**
     * 添加监听器
     */
    private void addListener() {
        btn_track_map_normal.setOnClickListener(this);
        btn_track_map_satellite.setOnClickListener(this);
    }

    /**
     * Handles the two map-type buttons; both return early until onMapReady has stored the map.
     * Satellite view uses the hybrid type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_track_map_normal: //普通地图显示
                if (null == googleMap) {
                    return;
                }
                btn_track_map_normal.setSelected(true);
                btn_track_map_satellite.setSelected(false);
                btn_track_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
                btn_track_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.btn_track_map_satellite://卫星地图显示
                if (null == googleMap) {
                    return;
                }
                btn_track_map_normal.setSelected(false);
                btn_track_map_satellite.setSelected(true);
                btn_track_map_normal.setBackgroundResource(R.drawable.btn_left_bg);
                btn_track_map_satellite.setBackgroundResource(R.drawable.btn_right_bg2);
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
    }

    /**
     * Requests the map asynchronously; onMapReady receives it.
     */
    private void initMapView() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map_track);
        mapFragment.getMapAsync(this);
    }

    /**
     * Registers the camera and info window callbacks, starts in normal view, and draws any route
     * deferred by onShowLine.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, "onMapReady: googleMap Ready");
        this.googleMap = googleMap;
        this.googleMap.setInfoWindowAdapter(this);
        this.googleMap.setOnCameraMoveCanceledListener(this);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnCameraMoveListener(this);
        this.googleMap.setOnCameraIdleListener(this);

        btn_track_map_normal.setSelected(true);
        btn_track_map_satellite.setSelected(false);
        btn_track_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
        btn_track_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if(isDrawRoute){
            isDrawRoute = false;
            drawRoute();
        }
    }

    /**
     * Clearing the map and calling clearPlay stops the parse thread, the HTTP request and the
     * timer, so no callback works on a destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(null!=mapFragment){
            mapFragment.onDestroy();
        }

        if(mMapType == GViewerApp.MAP_TYPE_GOOGLE){
            clearGoogleShow();
        }
        mMapView.freeMapView();
        clearPlay();
    }

    /**
     * Pauses playback so that ticks do nothing while the screen is away. Resuming does not
     * unpause; the search screen's cancel result or the Play button does.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(null!=mapFragment){
            mapFragment.onPause();
        }

        if (!mIsPause) {
            mIsPause = !mIsPause;
            updatePlayBtn();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(null!=mapFragment){
            mapFragment.onStop();
        }
    }

    /**
     * Forces portrait through MainActivity's static instance, which must already be set.
     */
    @Override
    public void onResume(){
        super.onResume();

        MainActivity.mMainActivity.selectScreentDirection(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(null!=mapFragment){
            mapFragment.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(null!=mapFragment){
            mapFragment.onStart();
        }
    }

    /**
     * requestCode is not checked, so any result is handled here. RESULT_OK carries new time bounds
     * and starts a fresh search through the handler. RESULT_CANCELED resumes playback only if
     * points are loaded and the timer exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                stopPlay();
                isFirst =true;
                begTimes = data.getStringExtra("begTimes");
                endTimes = data.getStringExtra("endTimes");
                Message message = new Message();
                message.what = MESSAGE_SEARCH_TRACK;
                mHandler.sendMessage(message);
                break;
            case Activity.RESULT_CANCELED:
                if (mListLatLngPoints.size() > 0 && null != mPlayTimer) {
                    isFirst = true;
                    mIsPause = false;
                    updatePlayBtn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lets inner classes refer to the activity.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * The dialog is created once, on first use, with this activity as its cancel listener.
     */
    protected void showLoading() {
        if (mWaitDialog == null) {
            mWaitDialog = new WaitDialog(getActivity(), this);
        }
        mWaitDialog.show();
    }

    protected void hideWaitDialog() {
        if (null != mWaitDialog && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    /**
     * One instance serves every page request. Both callbacks return at once if the activity is
     * finishing. A failed page sets the finished and failed flags, so paging stops and playback
     * can end after the points already loaded.
     */
    final class TrackAsyncResponseListener extends AbstractAsyncResponseListener {
        @Override
        protected void onSuccess(JSONObject json) {
            Log.e(TAG, "onSuccess: " + json.toString());
            if (getActivity().isFinishing()) {
                return;
            }
            try {
                // result 0 means success; any other code is shown after the failure text.
                int result = json.getInt("result");
                if (result == 0) {
                    mJsonTrack = json;
                    startParseThread();
                } else {
                    ToastUtil
                            .showToast(getActivity(), getString(R.string.track_search_failed) + " " + result);
                    hideWaitDialog();
                    mIsSearchFinished = true;
                    mIsSearchFailed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();

                ToastUtil.showToast(getActivity(), R.string.track_search_failed);
                hideWaitDialog();
                mIsSearchFinished = true;
                mIsSearchFailed = true;
            }
        }

        @Override
        protected void onFailure(Throwable error) {
            Log.e(TAG, "onFailure: " + error.toString());
            if (getActivity().isFinishing()) {
                return;
            }
            mIsSearchFinished = true;
            mIsSearchFailed = true;

            ToastUtil.showToast(getActivity(), R.string.track_search_failed);
            hideWaitDialog();
        }
    }

    /**
     * Parses the stored response off the main thread. The array is read from "tracks" or, on an
     * 808 server, "infos". A missing key ends the search with the no-tracks toast. An empty array
     * still goes on to the paging check and MESSAGE_SHOW_LINE, and onPlayTrack then shows the same
     * message.
     */
    final class ParseTrackPointsThread extends Thread {
        public void run() {
            mLstJsonTracks.clear();

            JSONArray tracks = null;

            try {
                if (!mGViewerApp.is808Server()) {
                    Log.e(TAG, "run: is not 808Server");
                    tracks = mJsonTrack.getJSONArray("tracks");
                } else {
                    Log.e(TAG, "run: is 808Server");
                    tracks = mJsonTrack.getJSONArray("infos");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(tracks == null){
                Log.i(TAG,"run: tracks == null");
                mIsSearchFinished = true;
                handler.sendEmptyMessage(NO_TRACKS_CODE);
                return;
            }else{
                Log.i(TAG,"run: tracks != null");
            }
            Log.e(TAG, "run: "+tracks.toString() );


            if (null != tracks && tracks.length() > 0) {
                JSONObject jsonTrack;
                for (int i = 0; i < tracks.length(); i++) {
                    // stopParseThread interrupts a parser whose search was cleared or left
                    if (isInterrupted()) {
                        return;
                    }
                    try {
                        jsonTrack = tracks.getJSONObject(i);

                        DeviceStatusInfo track = null;
                        if (!mGViewerApp.is808Server()) {
                            track = (DeviceStatusInfo) JsonUtil.fromJsonToJava(getActivity(), jsonTrack, DeviceStatusInfo.class);
                        } else {
                            // 808 records are parsed as the smaller status type and converted to
                            // DeviceStatusInfo.
                            DeviceStatusLite statusLite = (DeviceStatusLite) JsonUtil.fromJsonToJava(TrackPlayActivity.this, jsonTrack, DeviceStatusLite.class);
                            track = SplashActivity.copyStatusLite(statusLite);
                        }
                        if (track != null) {
                            // Jump filter: the first record seeds the reference point. A record
                            // more than 20000 raw units away from the last accepted one on either
                            // axis is skipped, but the tenth such record in a row is accepted and
                            // becomes the new reference, so after nine skips the filter follows
                            // the moved vehicle. The counters are reset only in startSearch, so
                            // they carry across pages.
                            if (m_nLastLng == 0) {
                                m_nLastLng = track.getJingDu();
                                m_nLastLat = track.getWeiDu();
                            }
                            boolean bLng = Math.abs(track.getJingDu() - m_nLastLng) > 20000;
                            boolean bLat = Math.abs(track.getWeiDu() - m_nLastLat) > 20000;
                            if (bLat || bLng) {
                                m_nInvalidCounter++;
                                if (m_nInvalidCounter < 10) {
                                    continue;
                                }
                            }
                            m_nInvalidCounter = 0;
                            m_nLastLng =  track.getJingDu();
                            m_nLastLat =  track.getWeiDu();
                            track.setOnline(1);
                            // Records without a formatted GPS time take the raw one.
                            if ("".equals(track.getGpsTimeStr()) || track.getGpsTimeStr() == null) {
                                track.setGpsTimeStr(track.getGpsTime());
                            }
                            // The reference was just set to this record's own coordinates, so this
                            // admits a record whose GPS status is valid or whose coordinates are
                            // not both zero.
                            if (GpsUtil.isGpsValid(track.getStatus1()) || (m_nLastLng != 0 || m_nLastLat != 0)) {
                                mLstJsonTracks.add(track);
                            }
                            // Every record past the jump filter goes here, including any that the
                            // GPS check above left out.
                            mListAllTracks.add(track);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (isInterrupted()) {
                return;
            }
            // getJSONObject throws when "pagination" is missing, and the catch then marks the
            // search finished. For example, currentPage 2 with totalPages 2 finishes; 1 of 3
            // leaves more to fetch.
            try {
                // check paging
                JSONObject pageJson = mJsonTrack
                        .getJSONObject("pagination");
                if (pageJson != null) {
                    int currentPage = pageJson
                            .getInt("currentPage");
                    int totalPages = pageJson.getInt("totalPages");

                    if (currentPage >= totalPages) {
                        mIsSearchFinished = true;
                    }
                } else {
                    mIsSearchFinished = true;
                }
            } catch (Exception e) {
                mIsSearchFinished = true;
            }

            // The result is posted even for an empty page, so paging and the wait dialog move on.
            Message msg = new Message();
            msg.what = MESSAGE_SHOW_LINE;
            mHandler.sendMessage(msg);

        }
    }

    /**
     * Runs the page, search and tick messages on the main thread, where the views and the shared
     * lists are updated.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SHOW_LINE) {
                onShowLine();
            } else if (msg.what == MESSAGE_SEARCH_TRACK) {
                // start search
                startSearch();
            } else if (msg.what == MESSAGE_PLAY_TRACK) {
                onPlayTrack();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * showLinePoints must read mLstJsonTracks before searchPage runs, because the next page's
     * parse thread clears and refills that list. The dialog closes after the first page, when
     * mCurrentPage has just become 2, or when paging ends, so playback can start while later pages
     * load.
     */
    protected void onShowLine() {
        showLinePoints(mLstJsonTracks);
        if(mMapType == GViewerApp.MAP_TYPE_GOOGLE){
            if(googleMap != null){
                drawRoute();
            }else {
                isDrawRoute = true;
            }
        }
        if(!mIsSearchFinished){
            mCurrentPage++;
            searchPage();
        }
        if (mCurrentPage == 2 || mIsSearchFinished) {
            hideWaitDialog();
        }
    }

    /**
     * Builds a polyline through every loaded point, puts the vehicle marker at the first point,
     * and centres there unless the user is moving the camera. Any exception is logged and ends the
     * call; with no points loaded, as when startPlay calls it, get(0) throws after the empty
     * polyline is added. weiDu is used as latitude and jingDu as longitude.
     */
    private void drawRoute() {
        try {
            if (googleMap == null) {
                Log.i(TAG, "drawRoute: googleMap == null");
                return;
            }
            Log.i(TAG, "drawRoute: googleMap != null");
            String title = mTrackDevice.getVehiName() + "\n" +
                    mTrackDevice.getStatus().getGpsTime() + "\n" +
                    mTrackDevice.getStatus().getSpeed();
            Integer imgId = GpsUtil.parseStatusImage(getApplication(), mTrackDevice, mTrackDevice.getIcon(), true, false);

            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.width(20);
            lineOptions.color(getResources().getColor(R.color.green_light));
            double weiDu;
            double jingDu;
            for (int i = 0; i < mListLatLngPoints.size(); i++) {
                weiDu = Double.parseDouble(mListLatLngPoints.get(i).weiDu);
                jingDu = Double.parseDouble(mListLatLngPoints.get(i).jingDu);
                LatLng latLng = new LatLng(weiDu, jingDu);
                lineOptions.add(latLng);
            }
            this.googleMap.addPolyline(lineOptions);
            double w = Double.parseDouble(mListLatLngPoints.get(0).weiDu) - markerOffset;

            showGoogleMarker(title, imgId, new LatLng(w, Double.parseDouble(mListLatLngPoints.get(0).jingDu)));

            if (!isCameraMove) {
                weiDu = Double.parseDouble(mListLatLngPoints.get(0).weiDu);
                jingDu = Double.parseDouble(mListLatLngPoints.get(0).jingDu);
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(weiDu, jingDu), googleMapZoom);
                googleMap.moveCamera(update);//划动到指定经纬度
            }
            Log.i(TAG, "drawRoute: googleMap.addPolyline(lineOptions)");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called on camera moves while paused; the current marker goes back to currentLatLng, and the
     * first marker back to the first point, each shifted by the new offset.
     */
    private void updateGoogleMarker() {
        if (mListLatLngPoints!= null && mListLatLngPoints.size() > 0) {
            if (firstMarker != null) {
                firstMarker.setPosition(new LatLng(Double.parseDouble(mListLatLngPoints.get(0).weiDu) - markerOffset, Double.parseDouble(mListLatLngPoints.get(0).jingDu)));
            }
            if (currentMarker != null) {
                currentMarker.setPosition(new LatLng(currentLatLng.latitude - markerOffset, currentLatLng.longitude));
            }
        }
    }

    /**
     * Callers pass a latitude already lowered by markerOffset; adding it back stores the true
     * point in currentLatLng for updateGoogleMarker. The first call, or the first after
     * clearGoogleMarker or clearGoogleShow, creates the vehicle marker and a start marker at the
     * same spot; later calls only move and retitle the vehicle marker.
     */
    private void showGoogleMarker(String title, int imgId, LatLng latLng) {
        currentLatLng = new LatLng(latLng.latitude + markerOffset, latLng.longitude);
        if (currentMarker == null) {
            currentMarker = this.googleMap.addMarker(
                    new MarkerOptions()
                            .position(latLng)
                            .title(title)
                            .icon(BitmapDescriptorFactory.fromResource(imgId))
                            .visible(true)
            );
            currentMarker.showInfoWindow();

            firstMarker = this.googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_start)))
                    .visible(true)
            );
        } else {
            currentMarker.setPosition(latLng);
            currentMarker.setTitle(title);
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(imgId));
            currentMarker.showInfoWindow();
        }
    }

    /**
     * Removes only the vehicle marker; the start marker stays, and the next showGoogleMarker adds
     * a new start marker beside a new vehicle marker.
     */
    private void clearGoogleMarker() {
        if (this.googleMap != null && currentMarker != null) {
            currentMarker.remove();
            currentMarker = null;
        }
    }

    /**
     * Removes every marker and line from the map, so a restart must redraw the route.
     */
    private void clearGoogleShow() {
        if (this.googleMap != null) {
            this.googleMap.clear();
            currentMarker = null;
        }
    }

    /**
     * Records the zoom and recomputes the marker offset. While playback runs, the next tick
     * re-places the marker, so only the paused state needs updateGoogleMarker.
     */
    @Override
    public void onCameraMove() {
        googleMapZoom = this.googleMap.getCameraPosition().zoom;
        markerOffset = 0.00001f + (getMultiple() * getMultiple() * getMultiple()) / 1000f;
        if (mIsPause && mMapType == GViewerApp.MAP_TYPE_GOOGLE) {
            updateGoogleMarker();
        }
    }

    /**
     * For example, zoom 14 gives (7/14)*2 = 1, zoom 7 gives (14/7)*2 = 4, so the offset is 0.064 +
     * 0.00001, and zoom 21 gives 0.
     */
    private float getMultiple() {
        return (21 - googleMapZoom) / googleMapZoom * 2f;
    }

    @Override
    public void onCameraMoveStarted(int i) {
        isCameraMove = true;
    }

    @Override
    public void onCameraIdle() {
        isCameraMove = false;
    }

    @Override
    public void onCameraMoveCanceled() {
        isCameraMove = false;
    }

    /**
     * Returning null keeps the default frame and asks getInfoContents for the inside.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * One inflated view is reused for every marker; only its title text changes.
     */
    @Override
    public View getInfoContents(Marker marker) {
        if (mInfoWindowContent == null) {
            mInfoWindowContent = LayoutInflater.from(this).inflate(R.layout.map_info, null);
        }
        TextView titleUi = (TextView) mInfoWindowContent.findViewById(R.id.map_info_title);
        titleUi.setText(marker.getTitle());
        return mInfoWindowContent;
    }

    /**
     * One playback tick. While points remain it shows the next one. At the end with pages still
     * pending it does nothing, so playback waits for the next page. On the Google map
     * mMarkerStart, mMarkerPlay and mMarkerEnd are never set, so only the end-marker branch runs
     * there, placing the vehicle marker at the last point each time playback ends.
     */
    protected void onPlayTrack() {
        if (!mIsPause) {
            if (mPlayPos < mListValidTracks.size()) {
                showTrackInMap();
            } else {
                // end play, once the last page's points have reached the lists as well: the parse
                // thread marks the search finished before onShowLine adds them
                if (mIsSearchFinished && (mParseThread == null || !mParseThread.isAlive())
                        && !mHandler.hasMessages(MESSAGE_SHOW_LINE)) {
                    if (mListLatLngPoints.size() == 0) {
                        Log.i(TAG,"handleMessage: 222222222222");
                        ToastUtil.showToast(getActivity(), R.string.track_search_null);
                    } else {
                        // A single point never moved the vehicle, so its start marker is removed
                        // and the end marker alone remains.
                        if (mListLatLngPoints.size() == 1
                                && !mMarkerStart.isEmpty()) {
                            if (mMapType == GViewerApp.MAP_TYPE_GOOGLE) {
                                clearGoogleMarker();
                            } else {
                                mMapView.deleteVehicle(mMarkerStart);
                            }
                            mMarkerStart = "";
                        }

                        if (!mMarkerPlay.isEmpty()) {
                            if (mMapType == GViewerApp.MAP_TYPE_GOOGLE) {
                                clearGoogleMarker();
                            } else {
                                mMapView.deleteVehicle(mMarkerPlay);
                            }
                            mMarkerPlay = "";
                        }

                        if (mMarkerEnd.isEmpty()) {
                            if (mMapType == GViewerApp.MAP_TYPE_GOOGLE) {
                                DeviceStatusInfo status = mListValidTracks.get(mListValidTracks.size() - 1);
                                GeoPoint geoPoint = mMapView.getGeoPoint(status);
                                String gpsTime = status.getGpsTime();
                                Integer imgId = GpsUtil.parseStatusImage(getApplication(), mTrackDevice.getDevType(), status, mTrackDevice.getIcon(), true, false);
                                String title = mTrackDevice.getVehiName() + "\n" +
                                        gpsTime + "\n" +
                                        GpsUtil.getSpeedString(mGViewerApp, status.getSpeed(), status.getStatus1());
                                double w = Double.parseDouble(geoPoint.weiDu) - markerOffset;
                                showGoogleMarker(title, imgId, new LatLng(w, Double.parseDouble(geoPoint.jingDu)));
                            } else {
                                mMarkerEnd = MARKER_ID_END;
                                mMapView.insertVehicle(mMarkerEnd, " ", mTrackDevice.getIcon());
                                // The two lists are paired, so the last GeoPoint index also names
                                // the last status.
                                mMapView.updateVehicle(mMarkerEnd, 6,
                                        mListValidTracks.get(mListLatLngPoints.size() - 1), true);
                            }
                        }
                        ToastUtil.showToast(getActivity(), R.string.track_finished);
                    }
                    // The timer keeps running; its ticks return at once while paused. mIsStop
                    // makes the next Play press restart from the first point.
                    mIsPause = true;
                    mIsStop = true;
                    updatePlayBtn();
                }
            }
        }
    }

    /**
     * Cancels the HTTP requests tagged with this activity when the user cancels the wait dialog.
     */
    @Override
    public boolean onWaitCancel() {
        AsyncHttpClient.cancelRequest(this);

        return false;
    }

    protected void cancelQuery() {
        AsyncHttpClient.cancelRequest(this);
        hideWaitDialog();
    }

    /**
     * Shows the play icon while paused and the pause icon while playing.
     */
    protected void updatePlayBtn() {
        if (mIsPause) {
            mBtnPlay.setBackgroundResource(R.drawable.btn_track_play);
        } else {
            mBtnPlay.setBackgroundResource(R.drawable.btn_track_pause);
        }
    }
    /**
     * Sets the speed icon and flag, then changes the running task's period in milliseconds. A task
     * created later still uses DELAY_TIMER_PERIOD.
     */
    private void palyTrackSpeed(int resId, boolean bSpeed,int nPeriod) {
        mBtnSpeed.setBackgroundResource(resId);
        mSpeedCheck = bSpeed;
        if(mPlayTask != null){
            mPlayTask.setPeriod(nPeriod);
        }
    }
    /**
     * The search icon pauses playback and opens the search screen; onActivityResult either starts
     * a new search or resumes. Play restarts after a stop and otherwise toggles pause. Stop acts
     * only once. Speed switches between the 50 ms and normal periods.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.equals(mIvSearch)) {
                // pause play
                mIsPause = true;
                Intent search = new Intent();
                search.setClass(getActivity(), TrackSearchActivity.class);
                startActivityForResult(search, 0);
            } else if (v.equals(mBtnPlay)) {
                if (mIsStop) {
                    isFirst =true;
                    stopPlay();
                    startPlay();
                } else {
                    mIsPause = !mIsPause;
                    updatePlayBtn();
                }
            } else if (v.equals(mBtnStop)) {
                if (!mIsStop) {
                    stopPlay();
                    mIsPause = true;
                    updatePlayBtn();
                    mIsStop = true;
                }
            } else if(v.equals(mBtnSpeed))
            {
                if(mSpeedCheck)
                {
                    palyTrackSpeed(R.drawable.btn_track_speed_2px, false, 50);
                }
                else
                {
                    palyTrackSpeed(R.drawable.btn_track_speed_1px, true, DELAY_TIMER_PLAY);
                }
            }
        }
    }

    /**
     * Runs on the Timer's thread and only posts a tick to the main-thread handler.
     */
    final class PlayTask extends TimerTask {
        /**
         * Timer offers no way to change a scheduled task's period, so TimerTask's private period
         * field is written by reflection. If the write fails, the stack trace is printed, false is
         * returned and the old period stays.
         */
        public void setPeriod(long period)
        {
            //修改period
            setDeclaredField(TimerTask.class,this,"period", period);
        }
        boolean setDeclaredField(Class <?> clazz,Object target,     String fieldName,Object fieldValue){
            try
            {
                Field javaField = clazz.getDeclaredField(fieldName);
                javaField.setAccessible(true);
                javaField.set(target, fieldValue);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = MESSAGE_PLAY_TRACK;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Highlights the view while pressed. Returning false lets the click listener still receive the
     * click.
     */
    final class PlayTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundColor(
                        getResources().getColor(R.color.title_btn_select_color));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return false;
        }
    }


    /**
     * A line needs two points, so a list of one draws nothing. The first call creates web track 1;
     * each point is then pushed as longitude then latitude, and the track is redrawn. Each step is
     * a JavaScript call through loadUrl.
     */
    private void displayTrackPointInMap(List<GeoPoint> points) {
        if (points.size() > 1) {
            if (mTrackId == null) {
                mTrackId = 1;
                mWebView.loadUrl("javascript:trackInsertTrack(" + mTrackId + ")");
            }

            JavascriptBuilder trackPushPoint;
            for (GeoPoint point : points) {
                trackPushPoint = new JavascriptBuilder("javascript:trackPushPoint(");
                trackPushPoint.appendInteger(mTrackId);
                trackPushPoint.appendSperator();
                trackPushPoint.appendString(point.jingDu);
                trackPushPoint.appendSperator();
                trackPushPoint.appendString(point.weiDu);
                trackPushPoint.appendEnd();
                mWebView.loadUrl(trackPushPoint.toString());
            }

            mWebView.loadUrl("javascript:trackDrawPoint("
                    + mTrackId + ")");
        }
    }

    /**
     * Converts each record through MapWebView.getGeoPoint and drops any point within 0.1 of zero
     * on either axis, such as latitude 0.05, before adding it to both paired lists. The parameter
     * hides the field of the same name.
     */
    private void showLinePoints(List<DeviceStatusInfo> mLstJsonTracks) {
        if (mLstJsonTracks.size() > 0) {
            for (DeviceStatusInfo status : mLstJsonTracks) {
                GeoPoint geoPoint = mMapView.getGeoPoint(status);
                if ((Double.parseDouble(geoPoint.jingDu) < 0.1 && Double.parseDouble(geoPoint.jingDu) > -0.1)
                        || (Double.parseDouble(geoPoint.weiDu) < 0.1 && Double.parseDouble(geoPoint.weiDu) > -0.1))
                    continue;
                mListLatLngPoints.add(geoPoint);
                mListValidTracks.add(status);
            }
        }
    }

    private void drawGoogleLine(List<LatLng> points) {
        try {
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.width(5);
            for (int i = 0; i < points.size() - 1; i++) {
                LatLng src = points.get(i);
                lineOptions.add(src);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Interrupts any earlier parser first, so only the new thread writes the page lists.
     */
    protected void startParseThread() {
        stopParseThread();
        if (mParseThread == null) {
            mIsThreadExit = false;
            mParseThread = new ParseTrackPointsThread();
            mParseThread.start();
        }
    }

    /**
     * The field is cleared before the interrupt. The parser checks isInterrupted between records
     * and before the paging step, and returns without posting a page.
     */
    protected void stopParseThread() {
        if (mParseThread != null) {
            Thread t = mParseThread;
            mIsThreadExit = true;
            mParseThread = null;
            t.interrupt();
        }
    }

    /**
     * A new Timer thread for each start. The first tick comes after DELAY_TIMER_PLAY, then one
     * every DELAY_TIMER_PERIOD, until the speed button changes the task's period.
     */
    private void runTimerPlay() {
        mPlayTimer = new Timer();
        mPlayTask = new PlayTask();
        mPlayTimer.schedule(mPlayTask, DELAY_TIMER_PLAY, DELAY_TIMER_PERIOD);
    }

    /**
     * Stops future ticks; a tick already posted to the handler still runs.
     */
    private void cancelTimerPlay() {
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
        }
        mPlayTimer = null;
    }

    /**
     * Shows the point at mPlayPos and then advances it. Point 0 gets the start marker and reveals
     * the controls; the status line reads, for example, "3/120  " plus time and speed for mPlayPos
     * 2 of 120. The moving vehicle is skipped at the first point and at the current last point,
     * where the start or end marker stands instead.
     */
    protected void showTrackInMap() {
        DeviceStatusInfo status;
        GeoPoint geoPoint;
        String title;
        int imgId;

        // Runs when playback reaches or has passed the last point already sent to the web map. It
        // pushes that point and everything loaded since, then records the new last index. For
        // example, after a 1000-point first page mShowPos is 999. At mPlayPos 999, points
        // 999..1999 of a second page are pushed, and the shared point keeps the line joined. With
        // nothing new, the sublist has one point and displayTrackPointInMap draws nothing; playback
        // then waits past mShowPos until the next page arrives.
        if (mPlayPos >= mShowPos) {
            Log.e(TAG, "showTrackInMap: 1111111111111111111" );
            if (mPlayPos == 0) {
                Log.e(TAG, "showTrackInMap: 22222222222222222" );
                if (mMarkerStart.isEmpty()) {
                    Log.e(TAG, "showTrackInMap: 33333333333333333333" );
                    if (mMapType == GViewerApp.MAP_TYPE_GOOGLE) {
                        status = mListValidTracks.get(0);
                        geoPoint = mMapView.getGeoPoint(status);
                        String gpsTime = status.getGpsTime();
                        imgId = GpsUtil.parseStatusImage(getApplication(), mTrackDevice.getDevType(), status, mTrackDevice.getIcon(), true, false);
                        title = mTrackDevice.getVehiName() + "\n" +
                                gpsTime + "\n" +
                                GpsUtil.getSpeedString(mGViewerApp, status.getSpeed(), status.getStatus1());
                        double w = Double.parseDouble(geoPoint.weiDu) - markerOffset;
                        showGoogleMarker(title, imgId, new LatLng(w, Double.parseDouble(geoPoint.jingDu)));
                    } else {
                        mMarkerStart = MARKER_ID_START;
                        mMapView.insertVehicle(mMarkerStart, " ", mTrackDevice.getIcon());
                        mMapView.updateVehicle(mMarkerStart, 5,
                                mListValidTracks.get(0), true);
                    }
                    mLayoutPlay.setVisibility(View.VISIBLE);
                    mLayoutStatus.setVisibility(View.VISIBLE);
                }
            }
            // show new points
            displayTrackPointInMap(
                    mListLatLngPoints.subList(mShowPos, mListLatLngPoints.size()));
            mShowPos = mListLatLngPoints.size() - 1;
        }

        // show status
        status = mListValidTracks.get(mPlayPos);
        geoPoint = mMapView.getGeoPoint(status);
        String textStatus = String.format("%d/%d  ",
                (mPlayPos + 1), mListValidTracks.size());

        String gpsTime = status.getGpsTime();
        textStatus += gpsTime + "  " + GpsUtil.getSpeedString(mGViewerApp, status.getSpeed(), status.getStatus1());
        mTvStatus.setText(textStatus);

        // show vehicle
        if (mPlayPos != 0 && mPlayPos != mListValidTracks.size() - 1) {
            if (mMapType == GViewerApp.MAP_TYPE_GOOGLE) {
                imgId = GpsUtil.parseStatusImage(getApplication(), mTrackDevice.getDevType(), status, mTrackDevice.getIcon(), true, false);
                title = mTrackDevice.getVehiName() + "\n" +
                        gpsTime + "\n" +
                        GpsUtil.getSpeedString(mGViewerApp, status.getSpeed(), status.getStatus1());
                double w = Double.parseDouble(geoPoint.weiDu) - markerOffset;
                showGoogleMarker(title, imgId, new LatLng(w, Double.parseDouble(geoPoint.jingDu)));
                if (!isCameraMove) {
                    double weiDu = Double.parseDouble(geoPoint.weiDu);
                    double jingDu = Double.parseDouble(geoPoint.jingDu);
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(weiDu, jingDu), googleMapZoom);
                    googleMap.moveCamera(update);//划动到指定经纬度
                }
            } else {
                if (mMarkerPlay.isEmpty()) {
                    mMarkerPlay = MARKER_ID_PLAY;
                    mMapView.insertVehicle(mMarkerPlay, mTrackDevice.getVehiName(), mTrackDevice.getIcon());
                }

                // The image is chosen from the device's own status, not from this record. A result
                // of 1 or the offline icon is passed to updateVehicle as 0.
                imgId = GpsUtil.parseStatusImage(getApplication(), mTrackDevice, mTrackDevice.getIcon(), true, true);
                if (imgId == 1 || imgId == R.drawable.dvr_offline)
                    imgId = 0;
                mMapView.updateVehicle(mMarkerPlay, imgId,
                        status, isFirst);
            }
            // Only the first moving update gets isFirst true.
            isFirst = false;
        }
        mPlayPos++;
    }

    /**
     * clearPlay stops the old parser, request and timer and empties the lists before anything new
     * begins. startPlay starts ticking at once; the paging resets below run in the same
     * main-thread call, so the first tick, at least 500 ms later, sees mIsSearchFinished false and
     * waits for points instead of ending playback.
     */
    protected void startSearch() {
        clearPlay();
        palyTrackSpeed(R.drawable.btn_track_speed_1px, true, DELAY_TIMER_PLAY);
        mTrackDevice = mGViewerApp.findVehicleWithVehiIdno(mGViewerApp.getTrackDevice());
        mTvTitle.setText(getString(R.string.track_title) + "  -  " + mTrackDevice.getVehiName());

        mLayoutPlay.setVisibility(View.INVISIBLE);
        mLayoutStatus.setVisibility(View.GONE);

        startPlay();

        showLoading();
        mCurrentPage = 1;
        // later pages keep this day, even if a search on another tab changes the app's date
        mTrackDate = DateUtil.dateSwitchDateString(mGViewerApp.getTrackDate().getTime());
        mIsSearchFinished = false;
        mIsSearchFailed = false;
        m_nLastLng = 0;
        m_nLastLat = 0;
        m_nInvalidCounter = 0;
        searchPage();
    }

    /**
     * Requests page mCurrentPage for the selected vehicle from the endpoint that matches the
     * server type. The request is tagged with this activity so cancelRequest can drop it.
     */
    protected void searchPage() {
        QueryBuilder query = new QueryBuilder(mGViewerApp.getServerAddress());
        if (!mGViewerApp.is808Server()) {
            query.append("MobileAction_track.action?devIdno=");
            query.append(mTrackDevice.getVehiIDNO());
        } else {
            query.append("StandardTrackAction_queryEx.action?vehiIdno=");
            query.append(mTrackDevice.getVehiIDNO());
        }
        query.append("currentPage", String.format("%d", mCurrentPage));
        query.append("pageRecords", String.format("%d", TRACK_PAGE_RECORD));

        // Times fall on the track date chosen when the search started. begTimes and endTimes
        // default to the whole day.
        query.append("begintime", mTrackDate + " " + begTimes);
        query.append("endtime", mTrackDate + " " + endTimes);

        query.append("&parkTime=0&distance=0");
        // The web map's own type is sent as toMap; with the Google fragment, MAP_TYPE_GOOGLE_WEB
        // is sent instead.
        query.append("&toMap=" + (mMapType != GViewerApp.MAP_TYPE_GOOGLE ? mMapType : GViewerApp.MAP_TYPE_GOOGLE_WEB));

        String url = query.toString();
        Log.e(TAG, "searchPage: 轨迹---url--- " + url);
        AsyncHttpClient.sendRequest(this, url, null, mTrackListener);
    }

    /**
     * Restarts from the first point with a new timer. The Google map redraws the route of any
     * points already loaded, because stopPlay cleared it.
     */
    protected void startPlay() {
        mPlayPos = 0;
        mShowPos = 0;
        mIsPause = false;
        mIsStop = false;
        updatePlayBtn();
        runTimerPlay();
        if (mMapType == GViewerApp.MAP_TYPE_GOOGLE) {
            drawRoute();
        }
    }

    /**
     * Resets the speed, cancels the timer, and removes the markers and the web track line. The
     * loaded lists are kept, so Play can replay them.
     */
    protected void stopPlay() {
        palyTrackSpeed(R.drawable.btn_track_speed_1px, true, DELAY_TIMER_PLAY);
        cancelTimerPlay();

        if (mMapType == GViewerApp.MAP_TYPE_GOOGLE) {
            clearGoogleShow();
        } else {
            if (!mMarkerStart.isEmpty()) {
                mMapView.deleteVehicle(mMarkerStart);
                mMarkerStart = "";
            }
            if (!mMarkerEnd.isEmpty()) {
                mMapView.deleteVehicle(mMarkerEnd);
                mMarkerEnd = "";
            }
            if (!mMarkerPlay.isEmpty()) {
                mMapView.deleteVehicle(mMarkerPlay);
                mMarkerPlay = "";
            }

            if (mTrackId != null) {
                mWebView.loadUrl("javascript:trackDeleteTrack("
                        + mTrackId + ")");
                mTrackId = null;
            }
        }
    }

    /**
     * The parser and the HTTP request are stopped before the lists are cleared, so no late page
     * fills them again.
     */
    protected void clearPlay() {
        stopParseThread();
        AsyncHttpClient.cancelRequest(this);
        stopPlay();
        mListAllTracks.clear();
        mListValidTracks.clear();
        mLstJsonTracks.clear();
        mListLatLngPoints.clear();
        mTvStatus.setText("");
        mLayoutPlay.setVisibility(View.INVISIBLE);
        mLayoutStatus.setVisibility(View.GONE);
    }

    /**
     * Passed to MapWebView; nothing is done when the web map reports that it has loaded.
     */
    public  final class MyMapViewListener implements MapWebView.MapViewListener{

        @Override
        public void onLoadMapSuc() {

        }
    }

}
