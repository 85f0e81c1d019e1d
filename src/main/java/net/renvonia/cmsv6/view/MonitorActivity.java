/*
 * Shows a vehicle fleet on either a Google map or a web-view map, keeps one selected vehicle in an
 * info bar, and refreshes vehicle statuses from the server on a countdown. The device list comes
 * from the application object, and selection is always an index into that list, whether it comes
 * from the prev/next buttons, a marker tap or a device id in the intent or application. Once
 * either map reports ready, up to eight vehicles with valid GPS are placed, online ones first. A
 * one-second Timer posts messages to a main-thread Handler, which counts down the chosen interval
 * and then sends a status request. Its response updates the shared vehicle state, refreshes
 * markers and posts a reset that restarts the countdown. Google markers are tracked both by
 * vehicle id and by last position, so camera moves can shift every marker by a zoom-dependent
 * latitude offset.
 */
package net.renvonia.cmsv6.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.fenranor.iCarViewUS.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import net.renvonia.common.util.JsonUtil;
import net.renvonia.common.util.StringUtil;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity serves as the map-ready callback, the info window adapter, the camera-move and
 * marker-click listener, and the click listener for the two map-type buttons.
 */
public class MonitorActivity extends AppCompatActivity implements OnMapReadyCallback,GoogleMap.InfoWindowAdapter,GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    /**
     * 无刷新状态的时长
     */
    private static final int FLASH_ALL_TIME = 60 * 3;

    /**
     * These four public constants are not read anywhere in this class.
     */
    public static final int MODE_WORLD_PRIVATE = 0;
    public static final String PREFERENCES_CENTER_LAT = "center_lat";
    public static final String PREFERENCES_CENTER_LNG = "center_lng";
    public static final String PREFERENCES_ZOOM_LEVEL = "zoom_level";

    /**
     * Cleared at start-up and before every status request; resetFlashStatus refills the long
     * countdown only while this is true.
     */
    private boolean mIsFlashAll;

    /**
     * 刷新的时间(秒)
     */
    private Integer mFlashInterval;

    /**
     * Shows the seconds left before the next status request, followed by a trailing space.
     */
    private TextView mDevTextSecond;

    /**
     * Label that switches between the waiting text and the in-progress text while a request is
     * outstanding.
     */
    private TextView mDevTextFlash;

    private Button mDevBtnFlash;

    /**
     * Seconds left before the next status request; reloaded from mFlashInterval by
     * resetFlashStatus and counted down once per tick by StatusHandler.
     */
    private Integer mFlashLeftSecond;

    /**
     * Starts at FLASH_ALL_TIME (180) and drops by one on every tick once devices are loaded,
     * including ticks while a request is outstanding.
     */
    private Integer mFlashAllLeftSecond;

    /**
     * 定时器使用的Handler消息ID
     */
    private static final int MSG_TIMER_STATUS = 1;

    /**
     * Kept so the interval dialog can dismiss itself from its item listener and be dismissed in
     * onDestroy.
     */
    private AlertDialog mDlgFlashSelect;

    /**
     * 动态下拉框
     */
    private ImageView mIvDeviceSelect;

    /**
     * 刷新时间的存储键
     */
    private static final String FLASH_INTERVAL = "flash_interval";

    /**
     * Holds the chosen refresh interval under FLASH_INTERVAL; read in onCreate with a default of
     * 30 seconds.
     */
    SharedPreferences mPreferences;

    /**
     * 启动定时器使用的刷新间隔
     */
    private int DELAY_TIMER_STATUS = 1 * 1000;

    /**
     * 定时器
     */
    private Timer mTimer;

    /**
     * Kept next to mTimer so cancelTimerStatus can cancel both; a cancelled TimerTask cannot be
     * scheduled again, so runTimerStatus always creates a new one.
     */
    private TimerTask timerTask;

    private TextView mDevTextName;

    private TextView mDevTextGpsTime;

    /**
     * Reference to the application's vehicle list, fetched again in onResume; every device index
     * used in this class points into it.
     */
    private List<VehicleInfo> mVehicleList;

    /**
     * Target of the timer messages; created in onCreate only when the timer is started, so it
     * stays null when there are no vehicles.
     */
    private static Handler mHandler;

    /**
     * 上一个or下一个切换设备按钮
     */
    private Button mBtnPrevDevice;
    private Button mBtnNextDevice;
    /**
     * 设备信息栏
     */
    private LinearLayout mLayoutDevInfo;

    /**
     * 日志标签
     */
    private static final String TAG = "MonitorActivity";
    /**
     * Used only for the encoding and JSON failures in requestDeviceStatus; everything else goes
     * through android.util.Log.
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * 1号地图
     */
    private MapWebView mMapView;
    /**
     * Hosts map 1; hidden when the Google map type is active.
     */
    private WebView mWebView;

    /**
     * 2号地图
     */
    private GoogleMap googleMap;
    /**
     * Google map container; stays null when map 1 is used, which is why the lifecycle methods
     * check it first.
     */
    private SupportMapFragment mapFragment;

    /**
     * Holds the normal and satellite buttons; shown only for the Google map.
     */
    private LinearLayout ll_monitor_map_type;
    //普通
    private Button btn_map_normal;
    //卫星
    private Button btn_map_satellite;
    /**
     * 地图上设备的索引
     */
    private int mMapDevIndex = MAP_DEV_INDEX_NULL;
    /**
     * Marks "no vehicle selected"; mMapDevIndex keeps it until the first load picks an index.
     */
    private static final int MAP_DEV_INDEX_NULL = -1;
    /**
     * Vehicle id to the map point converted when the vehicle was placed; updateDeviceInMap treats
     * a missing entry as "not yet on the map".
     */
    private Map<String, GeoPoint> mMapDevLocations = new HashMap<String, GeoPoint>();
    /**
     * Cap on the vehicles placed by loadDeviceInMap, counted across the online and offline passes
     * together.
     */
    private static final int MAP_DEV_INIT_COUNT = 8;
    /**
     * Once-only guard for loadDeviceInMap, set at the start of loading; StatusHandler also ignores
     * ticks until it is true.
     */
    private Boolean mIsLoadDevInMap = false;

    /**
     * True between onPause and onResume; used to suppress the invalid-GPS toast while the screen
     * is hidden.
     */
    private Boolean mIsPause = false;

    private GViewerApp gViewerApp;

    /**
     * Sent as the updateTime value with each status request.
     */
    public String updateTime = "0";

    /**
     * False until loadDeviceInMap finishes, and reset in onMapReady; while it is false,
     * updateGoogleMarker moves the camera on every update.
     */
    private boolean isLoadDeviceInMap = false;
    //默认缩放级别
    private float googleMapZoom = 13f;
    /**
     * Indices into mVehicleList of the vehicles placed by the initial load; read only while
     * handling the first status response.
     */
    private List<Integer> firstMarkers = new ArrayList<>();

    //W→N添加的overlay偏移量
    private float markerOffset = getOffset();

    //W→N当前overlay 的value为marker，key为该车的devIdno
    private Map<String, Marker> markerMap = new HashMap<>();
    /**
     * Copied from the application once in onCreate and fixed for this screen's lifetime; it
     * decides which map every placement call targets.
     */
    private int mMapType;

    //记录每个marker对应最新的车辆数据
    private Map<Marker, GeoPoint> geoPointMap = new HashMap<>();
    //W→N infoWindow 点击事件contentView
    private View mInfoWindowContent=null;


    /**
     * W→N 标志是否刚启动
     */
    private boolean isFirstUpdateMarker = true;

    /**
     * 服务器地址
     */
    public String m_strIP;

    /**
     * Builds the views, loads the saved refresh interval, starts the status timer when there are
     * vehicles, and then sets up whichever map type the application holds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        // Loads the microlog4android configuration before the class logger is first used.
        PropertyConfigurator.getConfigurator(this).configure();
        mPreferences = getSharedPreferences("com.babelstart.cmsv6", Context.MODE_PRIVATE);
        gViewerApp = (GViewerApp) getApplication();
        mVehicleList = gViewerApp.getVehiList();

        // Server address passed on to map 1.
        m_strIP = getIntent().getStringExtra("IP");

        mBtnPrevDevice = (Button) findViewById(R.id.map_btn_prev_device);
        mBtnNextDevice = (Button) findViewById(R.id.map_btn_next_device);

        DeviceMoveClickListener deviceMoveListener = new DeviceMoveClickListener();
        mBtnPrevDevice.setOnClickListener(deviceMoveListener);
        mBtnNextDevice.setOnClickListener(deviceMoveListener);

        mLayoutDevInfo = (LinearLayout) findViewById(R.id.map_layout_dev_info);

        mIvDeviceSelect = (ImageView)findViewById(R.id.map_iv_search);
        mIvDeviceSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDevice();
            }
        });
        // Returns false so the touch still reaches the click listener; it only swaps the
        // background for press feedback.
        mIvDeviceSelect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    view.setBackgroundColor(getResources().getColor(R.color.title_btn_select_color));
                }else if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });

        mDevTextName = (TextView) findViewById(R.id.map_text_dev_name);
        mDevTextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDetail();
            }
        });

        mDevTextGpsTime = (TextView) findViewById(R.id.map_text_gps_time);

        mDevTextSecond = (TextView) findViewById(R.id.map_text_timer);
        mDevTextFlash = (TextView) findViewById(R.id.map_text_flash);
        mDevBtnFlash = (Button) findViewById(R.id.map_btn_flash_speed);
        mDevBtnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupFlashInterval();
            }
        });
        mDevTextFlash.setText(R.string.map_flash);

        // Saved interval in seconds, defaulting to 30; setupFlashInterval writes it back.
        mFlashInterval = mPreferences.getInt(FLASH_INTERVAL, 30);

        btn_map_normal = (Button) findViewById(R.id.btn_map_normal);
        btn_map_satellite = (Button) findViewById(R.id.btn_map_satellite);
        ll_monitor_map_type = (LinearLayout) findViewById(R.id.ll_monitor_map_type);

        // This log calls size() before the null check on the next line.
        Log.i(TAG, "onCreate: mVehicleList.size() = " + mVehicleList.size());
        // The info bar is shown only when there is at least one vehicle; the countdown and timer
        // additionally need the application to report vehicles.
        if (mVehicleList != null && mVehicleList.size() > 0) {
            mLayoutDevInfo.setVisibility(View.VISIBLE);
            if(gViewerApp.isHasVehicle()){
                mIsFlashAll = false;
                // The countdown is seeded before the timer starts, because the first tick
                // decrements mFlashLeftSecond.
                mFlashAllLeftSecond = FLASH_ALL_TIME;
                resetFlashStatus();
                mHandler = new StatusHandler();
                runTimerStatus();
            }
        } else {
            mLayoutDevInfo.setVisibility(View.GONE);
        }

        // The web view is looked up by an id from the Google Maps Android resource package rather
        // than the app's R.
        mWebView = (WebView) findViewById(com.google.maps.android.R.id.webview);
        mMapView = new MapWebView(mWebView,this,new MyMapViewListener(),m_strIP);

        //初始化地图, 其类型保持到下次登录
        mMapType = gViewerApp.getMapType();
        // Only one map is made active: the Google fragment loads asynchronously and calls
        // onMapReady, while map 1 reports back through MyMapViewListener; both paths end in
        // loadDeviceInMap.
        if(mMapType==GViewerApp.MAP_TYPE_GOOGLE){
            mWebView.setVisibility(View.GONE);
            ll_monitor_map_type.setVisibility(View.VISIBLE);
            initMapView();
        }else{
            mWebView.setVisibility(View.VISIBLE);
            ll_monitor_map_type.setVisibility(View.GONE);
            mMapView.setupWebView();
        }

        // Asks the application to resolve addresses for all vehicles when the screen opens; later
        // lookups happen per status update.
        gViewerApp.geoAllVehiAddress();

        addListener();
    }

    /**
     * 监听
     */
    private void addListener() {
        btn_map_normal.setOnClickListener(this);
        btn_map_satellite.setOnClickListener(this);

    }

    /**
     * Both buttons do nothing until onMapReady has stored the map. Satellite uses the hybrid type,
     * which draws imagery with labels, and the selected state and backgrounds are swapped so
     * exactly one button looks active.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {//普通地图
            case R.id.btn_map_normal:
                if(googleMap==null){
                    return;
                }
                btn_map_normal.setSelected(true);
                btn_map_satellite.setSelected(false);
                btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
                btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            //卫星地图
            case R.id.btn_map_satellite:

                if(googleMap==null){
                    return;
                }
                btn_map_normal.setSelected(false);
                btn_map_satellite.setSelected(true);
                btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg);
                btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg2);
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                break;
        }
    }

    /**
     * 初始化GoogleMap
     */
    private void initMapView() {
        // getMapAsync delivers the map later to onMapReady on the main thread; nothing
        // Google-specific can run before that.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Registers this activity for info windows, camera moves and marker clicks, resets the type
     * buttons to normal, and then places the initial vehicles. isLoadDeviceInMap is cleared first
     * so those placements move the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, "onMapReady: googleMap Ready");
        MonitorActivity.this.googleMap = googleMap;
        MonitorActivity.this.googleMap.setInfoWindowAdapter(this);
        MonitorActivity.this.googleMap.setOnCameraMoveListener(this);
        MonitorActivity.this.googleMap.setOnMarkerClickListener(this);
        isLoadDeviceInMap = false;
        btn_map_normal.setSelected(true);
        btn_map_satellite.setSelected(false);
        btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
        btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        loadDeviceInMap();
    }

    /**
     * Every camera move recomputes the offset for the new zoom and repositions all tracked
     * markers, so their latitude shift follows the zoom level.
     */
    @Override
    public void onCameraMove() {
        //W→N	获取地图缩放级别
        googleMapZoom = googleMap.getCameraPosition().zoom;

        markerOffset = getOffset();
        if(mMapType==GViewerApp.MAP_TYPE_GOOGLE){
            updateMarkerPoint();
        }
    }

    /**
     * The offset shrinks as zoom grows. At zoom 13: (21-13)/13*2 ≈ 1.231, cubed ≈ 1.864, /1000 ≈
     * 0.00186, plus 0.00001 gives about 0.00187 degrees. At zoom 21 only the 0.00001 floor
     * remains.
     */
    private float getOffset() {
        float multiple = (21.0f-googleMapZoom)/googleMapZoom*2;
        return multiple*multiple*multiple/1000 + 0.00001f;
    }

    /**
     * The vehicle id is the text before the first "<br/>" in the title built by addGoogleMarker.
     * Returning false keeps the map's default behaviour of centring on the marker and opening its
     * info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        String devIdno = "";
        String title = marker.getTitle();
        String[] arr = title.split("<br/>");
        if (arr!=null && arr.length>0) {
            devIdno = arr[0];
            Log.i(TAG, "onMarkerClick: devIdno = "+devIdno);
            if (!devIdno.equals("")) {
                selectDevice(devIdno);
            }
        }
        return false;
    }

    /**
     * Tears down everything that could call back into this activity: the open dialog, pending HTTP
     * requests tied to this context, the timer, the pending reset message and any queued timer
     * messages.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        if(mapFragment != null){
            mapFragment.onDestroy();
        }
        if (mDlgFlashSelect != null) {
            mDlgFlashSelect.dismiss();
        }
        AsyncHttpClient.cancelRequest(this);
        cancelTimerStatus();
        resetHandler.removeMessages(CODE_RESET);
        if (mHandler != null) {
            mHandler.removeMessages(MSG_TIMER_STATUS);
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mapFragment != null){
            mapFragment.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(mapFragment != null){
            mapFragment.onStop();
        }
    }

    /**
     * The device to show comes first from a one-shot intent extra, then from the id stored in the
     * application, which is cleared after reading. The refresh controls are hidden when the
     * application reports no vehicles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Asks the main activity, through its static reference, to lock portrait orientation.
        MainActivity.mMainActivity.selectScreentDirection(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(mapFragment != null){
            mapFragment.onResume();
        }
        mVehicleList = gViewerApp.getVehiList();
        mIsPause = false;
        String intentDevIdno = getDevIdnoIntent();
        if (intentDevIdno.equals("")) {
            intentDevIdno = gViewerApp.getSelectDevIdno();
            gViewerApp.setSelectDevIdno("");//每次都清空缓存值
        }
        if (!intentDevIdno.equals("")) {
            selectDevice(intentDevIdno);
        }
        int showV = View.VISIBLE;
        if(!gViewerApp.isHasVehicle()){
            showV = View.GONE;
        }
        mDevBtnFlash.setVisibility(showV);
        mDevTextGpsTime.setVisibility(showV);
        mDevTextSecond.setVisibility(showV);
        mDevTextFlash.setVisibility(showV);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPause = true;
        if(mapFragment != null){
            mapFragment.onPause();
        }
    }

    /**
     * The extra is removed after reading, so a later onResume with the same intent does not select
     * the device again. Returns "" when the extra is absent.
     */
    protected String getDevIdnoIntent() {
        String devIdno = "";
        Intent intent = getIntent();
        if (intent.hasExtra("devIdno")) {
            devIdno = intent.getStringExtra("devIdno");
            intent.removeExtra("devIdno");
        }
        return devIdno;
    }

    /**
     * Linear search of mVehicleList by vehicle id. When no vehicle matches, i ends equal to
     * size(), is turned into MAP_DEV_INDEX_NULL, and nothing happens.
     */
    protected void selectDevice(String devIdno) {
        if (!devIdno.equals("")) {
            int i;
            for (i = 0; i < mVehicleList.size(); i++) {
                VehicleInfo info = mVehicleList.get(i);
                if (info.getVehiIDNO().equals(devIdno)) {
                    break;
                }
            }
            if (i == mVehicleList.size()) {
                i = MAP_DEV_INDEX_NULL;
            }
            if (i != MAP_DEV_INDEX_NULL) {
                inputDeviceInMap(i);
            }
        }
    }

    /**
     * Places at most MAP_DEV_INIT_COUNT vehicles with valid GPS, filling from online vehicles
     * first and then offline ones. For example, 5 online and 6 offline valid vehicles give all 5
     * online plus the first 3 offline. The first placed index becomes the selection, or 0 when
     * none qualify.
     */
    private void loadDeviceInMap() {
        if(mIsLoadDevInMap){
            return;
        }
        firstMarkers.clear();
        mIsLoadDevInMap = true;
        int count = 0;
        int firstInMapIndex = MAP_DEV_INDEX_NULL;
        int iSize = mVehicleList.size();
        for (int i = 0; i < iSize && count < MAP_DEV_INIT_COUNT; i++) {
            VehicleInfo info = mVehicleList.get(i);
            if(info.isOnline() && info.isGpsValid()) {
                if(firstInMapIndex == MAP_DEV_INDEX_NULL){
                    firstInMapIndex = i;
                }
                //W→N  记录当前 在线且经纬度不为0的车辆
                firstMarkers.add(i);
                addDeviceOverlay(info,false);
                count ++;
            }
        }

        for (int i = 0; i < iSize && count < MAP_DEV_INIT_COUNT; i++) {
            VehicleInfo info = mVehicleList.get(i);
            if(!info.isOnline() && info.isGpsValid()){
                if(firstInMapIndex == MAP_DEV_INDEX_NULL) {
                    firstInMapIndex = i;
                }
                //W→N 记录当前 离线状态且经纬度不为0的车辆
                firstMarkers.add(i);
                addDeviceOverlay(info,false);
                count ++;
            }
        }
        // Falls back to index 0 so the info bar always shows a vehicle, even when none could be
        // placed.
        mMapDevIndex = firstInMapIndex!=MAP_DEV_INDEX_NULL?firstInMapIndex:0;
        // forceMove true centres the map on the selected vehicle; refreshIcon false avoids a
        // second marker update right after placement.
        updateDeviceInMap(false,true,mMapDevIndex);
        isLoadDeviceInMap = true;
    }

    /**
     * Function:将设备添加进1号地图和2号地图
     *
     */
    private void addDeviceOverlay(VehicleInfo info,boolean isRefresh) {
        // The map point is converted through mMapView even for the Google map; it is stored in
        // mMapDevLocations either way, which marks the vehicle as placed.
        DeviceStatusInfo statusInfo = info.getStatus();
        GeoPoint mapGeo = mMapView.getGeoPoint(statusInfo);
        if(mMapType == GViewerApp.MAP_TYPE_GOOGLE){
            addGoogleMarker(info,statusInfo,mapGeo);
        }else{
            // Map 1 needs the vehicle inserted before updateVehicle can set its icon state and
            // position.
            mMapView.insertVehicle(info.getVehiIDNO(), info.getVehiName(), info.getIcon());
            Log.i(TAG, "addDeviceOverlay: 精度："+info.getStatus().getMapJingDu()+"  维度："+info.getStatus().getMapWeiDu());
            int state = GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, true);
            mMapView.updateVehicle(info.getVehiIDNO(), state, statusInfo,isRefresh);
        }
        mMapDevLocations.put(info.getVehiIDNO(), mapGeo);
    }

    /**
     * 添加2号地图车辆覆盖物
     * @param info
     * @param statusInfo
     * @param mapGeo
     */
    private void addGoogleMarker(VehicleInfo info,DeviceStatusInfo statusInfo, GeoPoint mapGeo) {
        // A vehicle that already has a marker is only updated, so each vehicle id keeps at most
        // one entry in markerMap. The whole body is wrapped so that a failure, such as a
        // non-numeric coordinate in parseDouble, is printed rather than thrown.
        try{
            if(googleMap==null){
                return;
            }
            for (Map.Entry<String,Marker> entry : markerMap.entrySet()){
                if(info.getVehiIDNO().equals(entry.getKey())){
                    updateGoogleMarker(info,info.getStatus(),mapGeo,false);
                    return;
                }
            }
            BitmapDescriptor bitmap;
            //			获取车辆图标
            Integer state = GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, false);
            Log.i(TAG, "addGoogleMarker: image = "+state);

            //标题
            String title = "";
//			0       报警   1       状态
            String[] statusArr = GpsUtil.parseStatusInfo(getApplication(), statusInfo.getStatus1(),
                    statusInfo.getStatus2(), statusInfo.getParkTime(),statusInfo.getSpeed());
            // The title is five "<br/>"-separated lines: vehicle id, report time, speed, terminal
            // status (statusArr[1]) and alarm (statusArr[0], in red). onMarkerClick relies on the
            // id being first, and getInfoContents renders the title as HTML.
            title += ""+info.getVehiIDNO()+"";
            title += "<br/>";
            title += getString(R.string.reporting_time)+statusInfo.getGpsTime();
            title += "<br/>";
            String strSpeed = GpsUtil.getSpeedString((GViewerApp) getApplication(), statusInfo.getSpeed(), statusInfo.getStatus1());
            title += getString(R.string.vehicle_speed)+strSpeed;
            String status = "";
            int counter = 0;
            for (int i = 0; i < statusArr.length; i++) {
                if (i == 0) {
                    if (!statusArr[i].equals("")) {
                        if (counter != 0) {
                            status += ",";
                        }
                        status += statusArr[i];
                        counter++;
                    }
                } else {
                    if (counter == 0 && !statusArr[i].equals("")) {
                        status += statusArr[i];
                        counter++;
                    } else {
                        if (!statusArr[i].equals("")) {
                            status += ",";
                            status += statusArr[i];
                            counter++;
                        }
                    }
                }
            }
            title += "<br/>";
            title += getString(R.string.terminal_status)+statusArr[1];
            title += "<br/>";
            title += getString(R.string.vehicle_alarm)+"<font color='#FF0000'>"+statusArr[0]+"</font>";

            Log.i(TAG, "addGoogleMarker: title = "+title);
            bitmap = BitmapDescriptorFactory.fromResource(state);
            //W→N  将地图视图转移到该marker的点
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mapGeo.weiDu),Double.parseDouble(mapGeo.jingDu)),googleMapZoom);
            // The camera goes to the true point, while the marker is drawn markerOffset degrees
            // further south.
            googleMap.moveCamera(cameraUpdate);
            Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(mapGeo.weiDu)-markerOffset,Double.parseDouble(mapGeo.jingDu)))
                    .visible(true)
                    .snippet(info.getVehiIDNO())
                    .title(title)
                    .icon(bitmap));
            // Opening the info window shows the title text as soon as the marker appears.
            marker.showInfoWindow();
            //将此车的信息存到Map中
            markerMap.put(info.getVehiIDNO(),marker);
            // geoPointMap keeps the unshifted point so updateMarkerPoint can reapply a new offset
            // after zoom changes.
            geoPointMap.put(marker,mapGeo);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 更新marker
     * @param info
     * @param statusInfo
     * @param mapGeo
     * @param isFirst
     */
    private void updateGoogleMarker(VehicleInfo info,DeviceStatusInfo statusInfo, GeoPoint mapGeo,boolean isFirst) {

        // Does nothing until the map exists, and also for a vehicle with no marker in markerMap.
        if(googleMap==null){
            return;
        }
        //获取图标
        Integer state = GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, false);
        //查找对应的marker
        Marker oldMarker = markerMap.get(info.getVehiIDNO());
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(state);
        if(oldMarker!=null){
            // The stored point is replaced before any repositioning, so later camera moves offset
            // the new location.
            geoPointMap.put(oldMarker,mapGeo);
            // The camera follows the update only when the caller asks (isFirst) or while the
            // initial load is still running.
            if(isFirst || !isLoadDeviceInMap){
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mapGeo.weiDu),Double.parseDouble(mapGeo.jingDu)),googleMapZoom);
                googleMap.moveCamera(cameraUpdate);
            }
            //标题
//			0       报警   1       状态
            String[] statusArr = GpsUtil.parseStatusInfo(getApplication(), statusInfo.getStatus1(),
                    statusInfo.getStatus2(), statusInfo.getParkTime(),statusInfo.getSpeed());
            String title = "";
            title += ""+info.getVehiIDNO()+"";
            title += "<br/>";
            title += getString(R.string.reporting_time)+statusInfo.getGpsTime();
            title += "<br/>";
            String strSpeed = GpsUtil.getSpeedString((GViewerApp) getApplication(), statusInfo.getSpeed(), statusInfo.getStatus1());
            title += getString(R.string.vehicle_speed)+strSpeed;
            String status = "";
            int counter = 0;
            for (int i = 0; i < statusArr.length; i++) {
                if (i == 0) {
                    if (!statusArr[i].equals("")) {
                        if (counter != 0) {
                            status += ",";
                        }
                        status += statusArr[i];
                        counter++;
                    }
                } else {
                    if (counter == 0 && !statusArr[i].equals("")) {
                        status += statusArr[i];
                        counter++;
                    } else {
                        if (!statusArr[i].equals("")) {
                            status += ",";
                            status += statusArr[i];
                            counter++;
                        }
                    }
                }
            }
            title += "<br/>";
            title += getString(R.string.terminal_status)+statusArr[1];
            title += "<br/>";
            title += getString(R.string.vehicle_alarm)+"<font color='#FF0000'>"+statusArr[0]+"</font>";

            oldMarker.setTitle(title);
            oldMarker.setIcon(bitmap);
            // The same offset as at creation is applied, keeping updated markers consistent with
            // updateMarkerPoint.
            oldMarker.setPosition(new LatLng(Double.parseDouble(mapGeo.weiDu)-markerOffset,Double.parseDouble(mapGeo.jingDu)));
            oldMarker.showInfoWindow();
        }
    }

    /**
     * 刷新设备位置
     */
    private void updateMarkerPoint() {

        // Recomputes every marker's position from its stored point and the current markerOffset.
        for (Map.Entry<Marker,GeoPoint> entry : geoPointMap.entrySet()){
            Marker marker = entry.getKey();
            GeoPoint mapGeo = entry.getValue();
            marker.setPosition(new LatLng(Double.parseDouble(mapGeo.weiDu)-markerOffset,Double.parseDouble(mapGeo.jingDu)));
        }
    }



    /**
     * Returning null keeps the default info window frame and lets getInfoContents supply the body.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // One content view is inflated lazily and reused for every marker; only its title text is
        // replaced on each call.
        if(mInfoWindowContent == null){
            mInfoWindowContent = LayoutInflater.from(this).inflate(R.layout.map_info,null);
        }
        TextView textView = (TextView) mInfoWindowContent.findViewById(R.id.map_info_title);
        textView.setText(Html.fromHtml(marker.getTitle()));
        return mInfoWindowContent;
    }

    private int getValue(){
        return GpsUtil.dev_1_image[1][2];
    }

    /**
     * 显示设备精确信息
     * @param refreshIcon
     * @param forceMove 更新同时，强制将当前对象显示
     */
    private void updateDeviceInMap(boolean refreshIcon,boolean forceMove,int i) {
        // Only the upper bound is checked, so a negative index would throw in get().
        if (i < mVehicleList.size()) {
            VehicleInfo info = mVehicleList.get(i);

            mDevTextName.setText(info.getVehiName());
            DeviceStatusInfo statusInfo = info.getStatus();
            // Device type 3 shows no GPS time.
            if (info.getDevType() == 3) {  //自定义设备,显示名称为设备分组名称
                mDevTextGpsTime.setText("");
            } else {
                if (statusInfo != null) {
                    // When the formatted time is missing, empty, or the literal text "null", the
                    // raw GPS time is copied into it before display.
                    if (statusInfo.getGpsTimeStr() == null || "null".equals(statusInfo.getGpsTimeStr()) || "".equals(statusInfo.getGpsTimeStr())) {
                        statusInfo.setGpsTimeStr(statusInfo.getGpsTime());
                    }
                    mDevTextGpsTime.setText(statusInfo.getGpsTimeStr());
                }else{
                    mDevTextGpsTime.setText("");
                }
            }
            // A stored point means the vehicle is already on the map. Otherwise it is placed now
            // if its GPS is valid, and a toast is shown if not.
            GeoPoint mapGeo = mMapDevLocations.get(info.getVehiIDNO());
            if (mapGeo != null) {
                if (refreshIcon) {
                    if(mMapType == GViewerApp.MAP_TYPE_GOOGLE){
                        // Passing isFirst true makes updateGoogleMarker move the camera to this
                        // vehicle even after the initial load.
                        updateGoogleMarker(info,statusInfo,mapGeo,true);
                    }else{
//        				update state
                        int state = GpsUtil.parseStatusImage(getApplication(), info, info.getIcon(), true, true);
                        mMapView.updateVehicle(info.getVehiIDNO(), state, statusInfo,forceMove);
                    }
                }
                // For Google, addGoogleMarker either creates the marker, which moves the camera,
                // or updates the existing one.
                if (forceMove) {
                    if(mMapType == GViewerApp.MAP_TYPE_GOOGLE){
                        addGoogleMarker(info,info.getStatus(),mapGeo);
                    }else{
                        mMapView.selectVehicle(info.getVehiIDNO());
                    }
                }
            } else {
                if (info.isGpsValid()) {
                    addDeviceOverlay(info,true);
                } else {
                    showTipGpsUnvalid(info);
                }
            }
        }
    }

    /**
     * The toast names the vehicle and is skipped while the activity is paused.
     */
    protected void showTipGpsUnvalid(VehicleInfo info) {
        if (!mIsPause) {
            Toast toast = Toast.makeText(getApplicationContext(), //
                    info.getVehiName() + "  " + getText(R.string.gpsUnvalid),//
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * 每次点击时将方案设备图标显示到地图上居中
     *
     * @param i
     */
    private void inputDeviceInMap(int i) {
        // Changing the selection on the Google map first removes the new vehicle's marker. That
        // makes updateDeviceInMap re-create it through addGoogleMarker, which moves the camera
        // there. An existing marker would only be updated, and after the initial load an update
        // does not move the camera.
        Log.i(TAG, "inputDeviceInMap: index = "+i);
        // MAP_DEV_INDEX_NULL or the same index re-shows the current vehicle instead.
        if (i != MAP_DEV_INDEX_NULL) {
            if (mMapDevIndex != i) {
                mMapDevIndex = i;
                if(mMapType == GViewerApp.MAP_TYPE_GOOGLE){
                    //清除2号地图中原来地点的maker
                    Marker oldMarker = markerMap.get(mVehicleList.get(mMapDevIndex).getVehiIDNO());
                    if(oldMarker!=null){
                        oldMarker.remove();
                        markerMap.remove(mVehicleList.get(mMapDevIndex).getVehiIDNO());
                        geoPointMap.remove(oldMarker);
                    }
                }

                updateDeviceInMap(false, true, mMapDevIndex);
            } else {
                showCurrentDevice();
            }
        } else {
            showCurrentDevice();
        }
    }

    /**
     * Re-shows the selected vehicle without changing the index, or shows the invalid-GPS toast
     * when it was never placed.
     */
    private void showCurrentDevice() {
        if (mMapDevIndex != MAP_DEV_INDEX_NULL) {
            VehicleInfo info = mVehicleList.get(mMapDevIndex);
            GeoPoint mapGeo = mMapDevLocations.get(info.getVehiIDNO());
            if (mapGeo != null) {
                if(mMapType == GViewerApp.MAP_TYPE_GOOGLE){
                    addGoogleMarker(info,info.getStatus(),mapGeo);
                }else{
                    mMapView.selectVehicle(info.getVehiIDNO());
                }
            } else {
                showTipGpsUnvalid(info);
            }
        }
    }

    /**
     * Wraps past the end: with 5 vehicles index 4 goes to 0, and the initial -1 goes to 0.
     */
    private void showNextDevice() {
        int iSize = mVehicleList.size();
        if (iSize > 0) {
            gViewerApp.getMapType();
            int nextIndex = mMapDevIndex + 1;
            if (nextIndex >= iSize) {
                nextIndex = 0;
            }
            inputDeviceInMap(nextIndex);
        }
    }

    /**
     * Wraps before the start: with 5 vehicles index 0 goes to 4, and the initial -1 also becomes
     * 4.
     */
    private void showPrevDevice() {
        int iSize = mVehicleList.size();

        if (iSize > 0) {
            gViewerApp.getMapType();
            int prevIndex = mMapDevIndex - 1;
            if (prevIndex < 0) {
                prevIndex = iSize - 1;
            }
            inputDeviceInMap(prevIndex);
        }
    }

    /**
     * 启动定时器
     */
    private void runTimerStatus() {
        // A cancelled java.util.Timer cannot be reused, so any running timer is cancelled and a
        // new one is created each time.
        Log.i(TAG, "runTimerStatus: 启动定时器");
        cancelTimerStatus();  //先关掉后，再启动
        mTimer = new Timer();
        timerTask = new StatusTask();
        // The first tick comes after one second and then every second, driving StatusHandler's
        // countdown.
        mTimer.schedule(timerTask, DELAY_TIMER_STATUS, DELAY_TIMER_STATUS);
    }

    /**
     * Safe to call when nothing is running; both fields are nulled so runTimerStatus starts from
     * scratch.
     */
    private void cancelTimerStatus() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if(timerTask!=null){
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 获取设备最新状态
     */
    private void requestDeviceStatus() {
        // The endpoint depends on the server kind; only the non-808 URL carries updateTime in its
        // query string.
        String url = "";
        if (gViewerApp.is808Server()) {
            url = gViewerApp.getServerAddress() + "StandardPositionAction_statusEx.action"
                    + "?toMap=" + mMapType;
        } else {
            url = gViewerApp.getServerAddress() + "PositionAction_status.action"
                    + "?toMap=" + mMapType
                    + "&updateTime=" + updateTime;
        }
        // If encoding fails, entity stays null and the request is still sent without a body.
        UrlEncodedFormEntity entity = null;
        try {
            JSONObject jsonObj = new JSONObject();
            String devIdnos = "";
            // Device ids are joined with commas; a null id array sends an empty devIdnos value.
            if (gViewerApp.getDevIdnos() != null) {
                Log.i(TAG, "requestDeviceStatus: gViewerApp.getDevIdnos().length = "+gViewerApp.getDevIdnos().length);
                devIdnos = StringUtil.joinStringArray(gViewerApp.getDevIdnos(), ",");
            }
            jsonObj.put("devIdnos", devIdnos);

            // Clearing this means the following reset does not refill mFlashAllLeftSecond.
            mIsFlashAll = false;
            Log.i(TAG, "requestDeviceStatus: "+devIdnos);
            ArrayList<BasicNameValuePair> params = new ArrayList<>();   //封装参数
            params.add(new BasicNameValuePair("devIdnos",devIdnos));
            // In the form body the Google map type is sent as MAP_TYPE_GOOGLE_WEB, while the URL
            // above carries the raw mMapType.
            params.add(new BasicNameValuePair("toMap",(mMapType==GViewerApp.MAP_TYPE_GOOGLE?GViewerApp.MAP_TYPE_GOOGLE_WEB:mMapType)+""));
            params.add(new BasicNameValuePair("updateTime",updateTime));
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (JSONException ex) {
            logger.trace("requestDeviceStatus JSONException " + ex.getMessage());
        } catch (UnsupportedEncodingException ex) {
            logger.trace("requestDeviceStatus UnsupportedEncodingException " + ex.getMessage());
        }
        Log.i(TAG, "requestDeviceStatus: url ----------  "+url);
        // StatusResponseListener handles both outcomes, and each path ends by posting CODE_RESET
        // to restart the countdown.
        AsyncHttpClient.sendRequest(MonitorActivity.this, url, entity,
                new StatusResponseListener());
    }

    /**
     * Builds the same endpoint as requestDeviceStatus but puts the device ids in the query string.
     * For ids A and B it appends "&devIdnos=A,B".
     */
    private String getStateUrl(){
        String url = "";
        if (gViewerApp.is808Server()) {
            url = gViewerApp.getServerAddress() + "StandardPositionAction_statusEx.action"
                    + "?toMap=" + (mMapType==GViewerApp.MAP_TYPE_GOOGLE?GViewerApp.MAP_TYPE_GOOGLE_WEB:mMapType);
        } else {
            url = gViewerApp.getServerAddress() + "PositionAction_status.action"
                    + "?toMap=" + (mMapType==GViewerApp.MAP_TYPE_GOOGLE?GViewerApp.MAP_TYPE_GOOGLE_WEB:mMapType)
                    + "&updateTime=" + updateTime;
        }
        if (gViewerApp.getDevIdnos() != null) {
            String[] dev = gViewerApp.getDevIdnos();
            for(int i=0; i<dev.length; i++){
                if(i == 0){
                    url += "&devIdnos=" + dev[i];
                }else{
                    url += "," + dev[i];
                }
            }
        }
        return url;
    }

    /**
     * Leaves the in-progress state, reloads the countdown from the current interval and restores
     * the waiting label. It runs at start-up and after every request completes.
     */
    private void resetFlashStatus() {
        Log.e(TAG, "resetFlashStatus: 恢复定时刷新状态");
        mIsFlashing = false;
        mFlashLeftSecond = mFlashInterval;
        updateFlashSecond();
        mDevTextFlash.setText(R.string.map_flash);
        if (mIsFlashAll) {
            mFlashAllLeftSecond = FLASH_ALL_TIME;
        }
    }

    private void updateFlashSecond() {
        mDevTextSecond.setText(mFlashLeftSecond.toString() + " ");
    }

    /**
     * True from the moment a status request is sent until CODE_RESET is handled; while it is true,
     * ticks do not decrement the countdown.
     */
    private boolean mIsFlashing;

    /**
     * The dialog pre-selects the entry that matches the saved interval, for example 45 selects
     * index 4, and falls back to the 5-second entry when none matches. The last label reads one
     * minute and maps to 60 seconds.
     */
    private void setupFlashInterval() {
        final int item_seconds[] = {5, 10, 15, 30, 45, 60};
        int iSel = 0;
        for (int i = 0; i < item_seconds.length; i++) {
            if (item_seconds[i] == mFlashInterval) {
                iSel = i;
                break;
            }
        }
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.map_select_flash_interval);
        dlgBuilder.setSingleChoiceItems(new String[]{
                "5 " + getString(R.string.second),
                "10 " + getString(R.string.second),
                "15 " + getString(R.string.second),
                "30 " + getString(R.string.second),
                "45 " + getString(R.string.second),
                "1" + getString(R.string.minute)
        }, iSel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mFlashInterval = item_seconds[which];

                // While a request is outstanding the countdown is left alone, because the coming
                // reset reloads it from the new interval.
                if (!mIsFlashing) {
                    mFlashLeftSecond = mFlashInterval;
                    updateFlashSecond();
                }
                // commit() writes the preference synchronously so the next onCreate reads the new
                // value.
                SharedPreferences.Editor edit = mPreferences.edit();
                edit.putInt(FLASH_INTERVAL, mFlashInterval);
                edit.commit();

                mDlgFlashSelect.dismiss();
            }
        });
        mDlgFlashSelect = dlgBuilder.create();
        mDlgFlashSelect.show();
    }

    /**
     * Opens the detail screen for the selected vehicle, passing "" when no valid index is
     * selected.
     */
    private void showDetail() {
        Intent i = new Intent();
        i.putExtra("devIdno", getPopDevIdno());
        i.setClass(this, VehiDetailActivity.class);
        startActivity(i);
    }

    /**
     * Opens the device list in selection mode and waits for a result with request code 2.
     */
    private void selectDevice() {
        Intent i = new Intent();
        i.putExtra("select", true);
        i.setClass(this, DeviceListActivity.class);
        startActivityForResult(i, 2);
    }

    /**
     * Returns the selected vehicle's id, or "" when mMapDevIndex is outside the list.
     */
    private String getPopDevIdno() {
        if (mMapDevIndex >= 0 && mMapDevIndex < mVehicleList.size()) {
            VehicleInfo info = mVehicleList.get(mMapDevIndex);
            return info.getVehiIDNO();
        }
        return "";
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

//======================Handler================================

    final class DeviceMoveClickListener implements View.OnClickListener {
        /**
         * The two buttons are told apart by identity.
         */
        public void onClick(View v) {
            if (v.equals(mBtnPrevDevice)) {
                isNext = true;
                showPrevDevice();
            } else if (v.equals(mBtnNextDevice)) {
                isNext = true;
                showNextDevice();
            }
        }
    }

    /**
     * 设备列表定时器
     *
     */
    final class StatusHandler extends Handler {
        public void handleMessage(Message msg) {
            // Ticks are ignored until loadDeviceInMap has started, so no request is sent before
            // any map is ready.
            if (msg.what == MSG_TIMER_STATUS && mIsLoadDevInMap) {
                if (!mIsFlashing) {
                    mFlashLeftSecond--;
                    Log.i(TAG, "handleMessage: mFlashLeftSecond = "+String.valueOf(mFlashLeftSecond));
                    // With a 30-second interval the label counts down to 1, and the 30th tick
                    // reaches 0 and sends the request. Later ticks do nothing to this countdown
                    // until the reset arrives.
                    if (mFlashLeftSecond > 0) {
                        updateFlashSecond();
                    } else {
                        mDevTextSecond.setText("");
                        mDevTextFlash.setText(R.string.map_flashing);
                        mIsFlashing = true;
                        requestDeviceStatus();
                    }
                }
                // The long countdown keeps falling on every loaded tick, including ticks during an
                // outstanding request.
                mFlashAllLeftSecond--;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 设备列表定时器
     *
     */
    final class StatusTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so it only posts a message and all view work
         * happens in StatusHandler.
         */
        public void run() {
            Message msg = new Message();
            msg.what = MSG_TIMER_STATUS;
            mHandler.sendMessage(msg);
        }
    }

    //判断进行首次加载(用来判断是否刚进来页面进行点击上一个或者下一个)
    private boolean isNext = false;

    /**
     * 获取设备最新状态的响应
     *
     */
    final class StatusResponseListener extends AbstractAsyncResponseListener {
        /**
         * For result 0, every returned status is stored in the application, and the selected
         * vehicle is redrawn if any status belongs to it. Any exception, including an out-of-range
         * mMapDevIndex, is printed. The reset is posted afterwards in every case.
         */
        protected void onSuccess(JSONObject jsonObject) {
            Log.e(TAG, "onSuccess: jsonObject = "+jsonObject.toString());
            if (!isFinishing()) {
                try {
                    int result = jsonObject.getInt("result");
                    if (result == 0) {
                        boolean isUpdated = false;
                        //必须定位当前的车辆信息 W→N
                        VehicleInfo currentVehi = mVehicleList.get(mMapDevIndex);
                        // Each element of "status" is parsed into a DeviceStatusInfo; on an 808
                        // server it is parsed as DeviceStatusLite and converted first.
                        JSONArray statuss = jsonObject.getJSONArray("status");
                        Log.e(TAG, "onSuccess: statuss.length() = "+statuss.length());
                        for (int i = 0; i < statuss.length(); i++) {
                            JSONObject statusObj = statuss.getJSONObject(i);
                            DeviceStatusInfo status = null;
                            if(gViewerApp.is808Server()){
                                status = SplashActivity.copyStatusLite((DeviceStatusLite)JsonUtil.fromJsonToJava(MonitorActivity.this,statusObj, DeviceStatusLite.class));
                            }else{
                                status = (DeviceStatusInfo)JsonUtil.fromJsonToJava(MonitorActivity.this,statusObj, DeviceStatusInfo.class);
                            }
                            // The GPS time is formatted before the status is stored, so
                            // updateDeviceInMap can read the formatted string.
                            status.formatGpsTime();
                            gViewerApp.setVehicleStatus(status);
                            //如果是刚刚启动，将历史记录中正常的点，加载进地图
                            if (isFirstUpdateMarker) {
                                // On the first response, every initially placed vehicle that owns
                                // this device is refreshed. Because updateDeviceInMap passes
                                // isFirst true, the camera moves to each refreshed vehicle in
                                // turn.
                                for (int j = 0;j< firstMarkers.size();j++){
                                    //根据索引取出当前车辆信息
                                    VehicleInfo vehicleInfo = mVehicleList.get(firstMarkers.get(j));
                                    if(vehicleInfo.hasDevice(status.getDevIdno())){
                                        Log.i(TAG, "onSuccess: "+vehicleInfo.getDevIdnos());
                                        //W→N 以infowindow 提示信息的形式定位一次
                                        updateDeviceInMap(true, false,firstMarkers.get(j));
                                    }
                                }
                                //							判断当前车辆是否在更新的车辆中
                                if (currentVehi.hasDevice(status.getDevIdno())) {
                                    isUpdated = true;
                                }
                            } else if (currentVehi.hasDevice(status.getDevIdno())) {   //如果当前车辆在更新的车辆中，则更新景区
                                isUpdated = true;
                            }
                            //地址解析
                            if(status.isGpsValid()) {
                                // The vehicle holding this status's device, not only the selected one.
                                for (VehicleInfo vehi : mVehicleList) {
                                    if (vehi.hasDevice(status.getDevIdno())) {
                                        // Address lookup is requested for each vehicle that owns
                                        // the device, together with that vehicle's online flag.
                                        gViewerApp.geoVehiAddress(vehi.getVehiIDNO(), vehi.isOnline());
                                    }
                                }
                            }
                        }
                        // The selected vehicle is redrawn once after all statuses are stored, not
                        // once per status.
                        if (isUpdated) {  //当前车辆需要更新
                            //如果GPS信息不为空，更新显示到地图上
                            updateDeviceInMap(true, false, mMapDevIndex);
                        }
                        //第一次自动刷新
                        isFirstUpdateMarker = false;

                    }
                } catch (Exception ex) {
                    // Because of this catch, isFirstUpdateMarker stays true when processing fails
                    // before the end, so the next response repeats the first-load refresh.
                    ex.printStackTrace();
                }
            }
            // Posted even when the activity is finishing; onDestroy removes pending CODE_RESET
            // messages.
            resetHandler.sendEmptyMessage(CODE_RESET);
        }
        /**
         * A failed request still restarts the countdown, so refreshing continues on the next
         * interval.
         */
        protected void onFailure(Throwable error) {
            //一次全刷新的请求失败，重启定时器
            if (!isFinishing()) {
                resetHandler.sendEmptyMessage(CODE_RESET);
            }
        }
    }

    /**
     * Created when the activity is constructed, so it uses that thread's looper, and
     * resetFlashStatus touches views on that thread.
     */
    private Handler resetHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == CODE_RESET){
                resetFlashStatus();
            }
        }
    };

    /**
     * 恢复刷新
     */
    private static final int CODE_RESET = 101;

    /**
     * 1号地图监听
     */
    public final class MyMapViewListener implements MapWebView.MapViewListener{

        /**
         * Map 1 finished loading; loadDeviceInMap's guard makes repeat calls do nothing.
         */
        @Override
        public void onLoadMapSuc() {
            loadDeviceInMap();
        }

    }
}
