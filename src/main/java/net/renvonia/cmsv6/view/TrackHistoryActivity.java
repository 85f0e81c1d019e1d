/*
 * Fetches one device's history rows for a chosen date and draws a tapped row on either a Google
 * map fragment or a web-view map; onCreate picks the map once from the app's map type. The search
 * screen returns a device and date to onActivityResult, which sends the request; mTrackListener
 * fills historyBeans and then posts a handler message. That message starts a chain that looks up
 * one address per row, and each reply, through updateLoc, asks for the next. Tapping a row clears
 * what the last tap drew, then shows either a single marker or, for state 1 rows, a start marker
 * plus the row's point track. On the web map, loadDeviceInMap first places one vehicle once the
 * page reports it has loaded.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.google.gson.Gson;
import com.fenranor.iCarView.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.adapter.Position;
import net.renvonia.cmsv6.adapter.TrackHistoryAdapter;
import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.TrackHistoryBean;
import net.renvonia.cmsv6.map.MapWebView;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.AppConfigs;
import net.renvonia.cmsv6.util.GpsUtil;
import net.renvonia.cmsv6.view.ui.ProgressDialog;
import net.renvonia.cmsv6.websocket.WebSocketHttp;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;
import net.renvonia.common.util.DialogUtil;
import net.renvonia.common.util.JavascriptBuilder;
import net.renvonia.common.util.ToastUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrackHistoryActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "TrackHistoryActivity";
    /**
     * Read from the starting intent's "IP" extra and handed to MapWebView.
     */
    public String m_strIP;
    private List<VehicleInfo> mVehicleList;
    private WebView mWebView;
    private LinearLayout ll_monitor_map_type;
    private Button btn_map_normal, btn_map_satellite;
    private ImageView mIvSearch;
    private ListView lvViewData;
    private ProgressDialog progressDialog;
    private TrackHistoryAdapter trackHistoryAdapter;
    /**
     * The adapter is built on this same list, so it is refilled in place and then only notified.
     */
    private ArrayList<TrackHistoryBean> historyBeans=new ArrayList<TrackHistoryBean>();
    private TrackHistoryBean itemTrackHistoryBean;
    private MapWebView mMapView;
    private GViewerApp gViewerApp;
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private int mShowPos;
    private int mPlayPos;
    /**
     * Id of the vehicle placed by initDeviceOverlay when the web map loads; each row tap removes
     * its marker first.
     */
    private String locVehiIDNO;
    /**
     * Index of the row whose address is being looked up; only the handler (reset to 0) and
     * updateLoc (step by one) move it.
     */
    private volatile int position =0;
    /**
     * Point list of the last tapped state 1 row, replaced on each such tap.
     */
    private List<Position> points=new ArrayList<>();
    private TextView tv_content_null;
    /**
     * Vehicle marker on the Google map; null tells showGoogleMarker to add fresh markers instead
     * of moving this one.
     */
    private Marker currentMarker;

    /**
     * Bound to the looper of the thread that creates the activity. Message 101 restarts the
     * address chain at row 0; a row without a position is looked up at 0,0.
     */
    private Handler mAddressHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 101){
                position = 0;
                if (position < historyBeans.size()){
                    Position pos = historyBeans.get(position).getPosition();
                    double lat = 0;
                    double lng = 0;
                    if(pos != null){
                        lat = historyBeans.get(position).getPosition().getLat();
                        lng = historyBeans.get(position).getPosition().getLng();
                    }
                    requestCurAddress(lat, lng);
                }
            }
        }
    };

    /**
     * Device whose rows historyBeans holds; it takes pendingDevIdno only after a list has parsed,
     * so a failed search leaves both the old rows and this id in place.
     */
    private String devIdno="";
    // the device of the search still waiting for its list
    private String pendingDevIdno="";

    private AbstractAsyncResponseListener mTrackListener=new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject arg0) {
            try {
                // A reply that arrives after the activity starts finishing is dropped without
                // touching any view.
                if(isFinishing())
                    return;
                Gson gson = new Gson();
                if(arg0.has("result")){
                    String result=arg0.getString("result");
                    // Only the string "0" counts as success; a missing, empty or other code goes
                    // to trackListFail, which keeps the current rows.
                    if (StringUtils.isEmpty(result)||!result.equals("0")) {
                        trackListFail();
                        return;
                    }else {
                        if (arg0.has("list")){
                            // Nested arrays arrive as JSON strings with escaped quotes; unescaping
                            // them and dropping the quotes around the brackets turns
                            // "a":"[{\"b\":1}]" into "a":[{"b":1}], so Gson can map them as lists.
                            String listString = arg0.toString().replace("\\\"", "\"").replace("\"[", "[").replace("]\"", "]");
                            JSONObject listObject = new JSONObject(listString);
                            JSONArray listArray = listObject.getJSONArray("list");
                            if (listArray.length()==0){
                                trackListFail();
                                return;
                            }
                            // The clear happens only after a non-empty list has parsed, so an
                            // empty or failed reply keeps the last rows on screen.
                            if (historyBeans.size()!=0){
                                historyBeans.clear();
                            }
                            for (int i = 0; i < listArray.length(); i++) {
                                JSONObject jsonObject = listArray.getJSONObject(i);
                                TrackHistoryBean historyBean = gson.fromJson(jsonObject.toString(),TrackHistoryBean.class);
                                historyBeans.add(historyBean);
                            }
                            // The rows are now the searched device's: the last one's marker goes.
                            mMapView.deleteVehicle(devIdno);
                            devIdno = pendingDevIdno;
                            trackListSuccess();
                        }else {
                            trackListFail();
                            return;
                        }
                    }
                }else {
                    trackListFail();
                    return;
                }
            } catch (Exception e) {
                trackListFail();
                e.printStackTrace();
            }
        }

        @Override
        protected void onFailure(Throwable arg0) {
            // Apart from the finishing check, any network error shows the no-data toast.
            if(isFinishing())
                return;
            trackListFail();
        }
    };
    private String tempVeNo="";
    /**
     * Indexes chosen by loadDeviceInMap, at most MAP_DEV_INIT_COUNT of them.
     */
    private List<Integer> firstMarkers = new ArrayList<>();
    private static final int MAP_DEV_INDEX_NULL = -1;
    private static final int MAP_DEV_INIT_COUNT = 1;
    private int mMapDevIndex = MAP_DEV_INDEX_NULL;
    /**
     * Parses the Baidu geocoder reply; only status OK with result.formatted_address yields text.
     * Any other reply, including a parse error, passes an empty address, so the chain still moves
     * to the next row.
     */
    private AbstractAsyncResponseListener mAddressListener = new AbstractAsyncResponseListener() {

        @Override
        protected void onSuccess(JSONObject arg0) {
            String address = "";
            try {
                if (arg0.getString("status").equalsIgnoreCase("OK")) {
                    JSONObject j = arg0.getJSONObject("result");
                    address = j.getString("formatted_address");
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            updateLoc(address);
        }

        @Override
        protected void onFailure(Throwable arg0) {
            // A failed lookup also advances with empty text, so one bad row does not stall the
            // rows after it.
            updateLoc("");
        }
    };
    /**
     * Web-map marker id of the track start, set to the vehicle name; empty means no start marker
     * exists.
     */
    private String mMarkerStart  = "";
    /**
     * Only feeds getMultiple; it is declared above markerOffset, so it already holds 14 when that
     * field is computed.
     */
    private float googleMapZoom = 14f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_history);
	    PropertyConfigurator.getConfigurator(this).configure();
        gViewerApp = (GViewerApp) this.getApplication();
        mVehicleList =  gViewerApp.getVehiList();
        m_strIP = getIntent().getStringExtra("IP");

        ll_monitor_map_type = (LinearLayout) findViewById(R.id.ll_monitor_map_type);
        btn_map_normal = (Button) findViewById(R.id.btn_map_normal);
        btn_map_satellite = (Button) findViewById(R.id.btn_map_satellite);
        mIvSearch = (ImageView) findViewById(R.id.track_iv_search);
        mWebView = (WebView) findViewById(R.id.webview);
        // MapWebView is built in both modes because row taps call it; in Google mode its web view
        // stays hidden.
        mMapView = new MapWebView(mWebView, this, new MyMapViewListener(), m_strIP);
        lvViewData = (ListView) findViewById(R.id.lv_view_data);
        progressDialog =new ProgressDialog(this);
        tv_content_null = (TextView) findViewById(R.id.tv_content_null);
        // mapFragment is set only in this branch, so the lifecycle forwarding below acts only in
        // Google mode; the web map reports its load through MyMapViewListener.
        if (gViewerApp.getMapType()== GViewerApp.MAP_TYPE_GOOGLE){
            mWebView.setVisibility(View.GONE);
            ll_monitor_map_type.setVisibility(View.VISIBLE);
            initMapView();
        }else {
            mWebView.setVisibility(View.VISIBLE);
            ll_monitor_map_type.setVisibility(View.GONE);
            mMapView.setupWebView();
        }
        gViewerApp.geoAllVehiAddress(); //查询所有车辆当前地址
        // The adapter shares the historyBeans list itself.
        trackHistoryAdapter = new TrackHistoryAdapter(this, historyBeans);
        lvViewData.setAdapter(trackHistoryAdapter);
        addListener();

    }

    private void testData(){
        for(int i= 0;i<10;i++){
            TrackHistoryBean trackHistoryBean =  new TrackHistoryBean();
            if (i%2 !=0){
                trackHistoryBean.setState(1);
            }
            trackHistoryBean.setStartTime("2025-02-12 09:24:20");
            trackHistoryBean.setEndTime("2025-02-12 10:10:20");
            trackHistoryBean.setMaxSpeed(115);
            trackHistoryBean.setPosition(new Position(39.9,116.4));
            historyBeans.add(trackHistoryBean);
        }
    }




    private void addListener(){
        btn_map_normal.setOnClickListener(this);
        btn_map_satellite.setOnClickListener(this);
        mIvSearch.setOnClickListener(this);
        lvViewData.setOnItemClickListener(this);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_map_normal:
            {
                if(googleMap == null)
                    return;
                btn_map_normal.setSelected(true);
                btn_map_satellite.setSelected(false);
                btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
                btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            break;
            case R.id.btn_map_satellite:
            {
                if(googleMap == null)
                    return;
                btn_map_normal.setSelected(false);
                btn_map_satellite.setSelected(true);
                btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg);
                btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg2);
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            break;
            case R.id.track_iv_search:{
                Intent intent = new Intent(this,TrackSearchActivity.class);
                intent.putExtra("history", 1);
                startActivityForResult(intent,0);}
                break;
            default:
                break;
        }
    }


    /**
     * getMapAsync returns at once; googleMap stays null until onMapReady runs.
     */
    private void initMapView(){
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        Log.i(TAG, "onMapReady: googleMap Ready");

        this.googleMap = googleMap;
        btn_map_normal.setSelected(true);
        btn_map_satellite.setSelected(false);
        btn_map_normal.setBackgroundResource(R.drawable.btn_left_bg2);
        btn_map_satellite.setBackgroundResource(R.drawable.btn_right_bg);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tv_content_null.setVisibility(View.GONE);
        //获取查询过滤条件
        if (resultCode==RESULT_OK){
            String devIdno = data.getStringExtra("devIdno");
            this.pendingDevIdno=devIdno;
            String date = data.getStringExtra("date");
            Log.e(TAG, "---------onActivityResult------date:"+date+" devIdno:"+devIdno);

            requestData(devIdno, date);
        }
    }


    /**
     * The progress dialog stays up until trackListSuccess or trackListFail dismisses it.
     */
    protected void requestData(String devIdno, String date) {
        DialogUtil.showProgressDialog(progressDialog,getString(R.string.loading));

        String url = gViewerApp.getServerAddress() + AppConfigs.getTrackHistoryUrl(devIdno, date);
        Log.e(TAG, "requestData: url = " + url );

        // Drops the address lookups still pending from the previous search, so one chain runs at a time.
        AsyncHttpClient.cancelRequest(this);
        AsyncHttpClient.sendRequest(this, url, null, mTrackListener);
    }


    /**
     * Leaves historyBeans as it is; the notify just redraws whatever the list holds.
     */
    private void trackListFail(){
        DialogUtil.dismissProgressDialog(progressDialog);
        ToastUtil.showToast(TrackHistoryActivity.this, getString(R.string.string_no_data));
        trackHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * The first address lookup runs from the handler after this method returns.
     */
    private void trackListSuccess(){
        DialogUtil.dismissProgressDialog(progressDialog);
        trackHistoryAdapter.notifyDataSetChanged();
        mAddressHandler.sendEmptyMessage(101);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapFragment != null) {
            mapFragment.onResume();
        }

        mVehicleList = gViewerApp.getVehiList();

        String temp = getDevIdnoIntent();
        if (temp.equals("")) {
            gViewerApp.setSelectDevIdno("");
        }
    }

    /**
     * Removes the extra after reading it, so each value is returned once.
     */
    protected String getDevIdnoIntent() {
        Intent i = this.getIntent();
        String selectIdno = "";
        if (i.hasExtra("devIdno")) {
            selectIdno = i.getStringExtra("devIdno");
            i.removeExtra("devIdno");
        }
        return selectIdno;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        mMapView.deleteVehicle(locVehiIDNO);
        trackHistoryAdapter.setSelectedPosition(position);
        itemTrackHistoryBean = historyBeans.get(position);
        DeviceStatusInfo tempStatusInfo = new DeviceStatusInfo();
        Position pos = itemTrackHistoryBean.getPosition();
        double lat=0.0;
        double lng=0.0;
        if(pos!=null){
             lat =itemTrackHistoryBean.getPosition().getLat();
             lng =itemTrackHistoryBean.getPosition().getLng();
        }
        // WeiDu takes the latitude and JingDu the longitude, both as strings.
        tempStatusInfo.setMapWeiDu(lat + "");
        tempStatusInfo.setMapJingDu(lng + "");
        tempStatusInfo.setGpsTimeStr(itemTrackHistoryBean.getStartTime());
        Log.e(TAG, "trackHistoryBean onItemClick lat：" + lat + " lng:" + lng);

        VehicleInfo tempVI = gViewerApp.findVehicleWithVehiIdno(devIdno);
        mMapView.deleteVehicle(tempVI.getVehiIDNO());//删除原始数据
        mMapView.deleteVehicle(mMarkerStart);
        stopPlay();

        // State 1 rows draw their point list; any other row draws one marker at the row's
        // position.
        if (itemTrackHistoryBean.getState() == 1) {
            points.clear();
            points.addAll(itemTrackHistoryBean.getPoints());
            onPlayTrack(tempVI, tempStatusInfo);
        } else {
            add2DeviceOverlay(tempVI, tempStatusInfo, true);
        }
    }

    /**
     * In Google mode everything is cleared; on the web map the start marker and the track are
     * deleted and both ids reset, so displayTrackPointInMap inserts a new track next time.
     */
    protected void stopPlay() {
        if(gViewerApp.getMapType()==GViewerApp.MAP_TYPE_GOOGLE){
            clearGoogleShow();
        }else {
            if (!mMarkerStart.isEmpty()) {
                mMapView.deleteVehicle(mMarkerStart);
                mMarkerStart = "";
            }
            if (mTrackId != null) {
                mWebView.loadUrl("javascript:trackDeleteTrack(" + mTrackId + ")");
                mTrackId = null;
            }
        }

    }

    /**
     * clear removes every marker and polyline; nulling currentMarker makes the next
     * showGoogleMarker add new markers.
     */
    private void clearGoogleShow(){
        if(googleMap!=null){
            googleMap.clear();
            currentMarker=null;
        }
    }


    //标注
    private void add2DeviceOverlay(VehicleInfo vi, DeviceStatusInfo status, boolean showStatus) {
        if (vi == null) return;
        mMapView.deleteVehicle(vi.getVehiIDNO());
        mMapView.insertVehicle(vi.getVehiIDNO(), vi.getVehiName(), vi.getIcon());
        Log.i(TAG, "addDeviceOverlay: 精度："+status.getMapJingDu()+"  维度："+status.getMapWeiDu());
        int icon = GpsUtil.parseStatusImage(getApplication(), vi, vi.getIcon(), true,
                true);
        mMapView.updateTrackHistory(vi.getVehiIDNO(), icon, status, showStatus);
    }

    /**
     * Takes the first vehicle that is online with valid GPS, stopping once MAP_DEV_INIT_COUNT are
     * found. For example, with [offline, online+GPS, online+GPS], first becomes 1 and the loop
     * breaks at index 2 because initCount has reached 0.
     */
    private void loadDeviceInMap() {
        firstMarkers.clear();
        int index = 0;
        int initCount = MAP_DEV_INIT_COUNT;
        int first = MAP_DEV_INDEX_NULL;
        final int count = mVehicleList.size();
        for (; index < count; index++) {
            if (initCount <= 0) {
                break;
            }

            final VehicleInfo vi = mVehicleList.get(index);
            if (vi.isOnline() && vi.isGpsValid()) {

                if (first == MAP_DEV_INDEX_NULL) {
                    first = index;
                }
                firstMarkers.add(index);

                initCount--;
            }
        }

        // Falls back to index 0 when no vehicle qualifies; updateDeviceInMap then draws it only if
        // its GPS is valid.
        mMapDevIndex = first == MAP_DEV_INDEX_NULL ? 0 : first;

        updateDeviceInMap(true, mMapDevIndex);

    }

    /**
     * An index past the list end, such as 0 on an empty list, draws nothing.
     */
    private void updateDeviceInMap(boolean center, int devIndex) {
        final int len = mVehicleList.size();
        if (devIndex >= len) {
            return;
        }

        VehicleInfo vi = mVehicleList.get(devIndex);
        if (vi.isGpsValid()) {
            initDeviceOverlay(vi, true);
        }
    }

    /**
     * Uses the vehicle's live status, not a history row, and records its id in locVehiIDNO so the
     * first row tap can remove it.
     */
    private void initDeviceOverlay(VehicleInfo vi, boolean showStatus) {
        locVehiIDNO = vi.getVehiIDNO();
        mMapView.insertVehicle(vi.getVehiIDNO(), vi.getVehiName(), vi.getIcon());
        DeviceStatusInfo status = vi.getStatus();
        Log.i(TAG, "addDeviceOverlay: 精度："+vi.getStatus().getMapJingDu()+"  维度："+vi.getStatus().getMapWeiDu());
        int icon = GpsUtil.parseStatusImage(getApplication(), vi, vi.getIcon(),
                true, true);
        mMapView.updateTrackHistory(vi.getVehiIDNO(), icon, status, showStatus);
    }

    public final class MyMapViewListener implements MapWebView.MapViewListener {

        @Override
        public void onLoadMapSuc() {
            loadDeviceInMap();
        }
    }


    /**
     * onStart, onStop, onPause and onDestroy pass the call on to the Google map fragment, which is
     * non-null only in Google mode.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(mapFragment!=null){
            mapFragment.onStart();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        if(mapFragment!=null){
            mapFragment.onStop();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mapFragment!=null){
            mapFragment.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mapFragment!=null){
            mapFragment.onDestroy();
        }
        // Drops any outstanding track or address request started with this activity as context.
        AsyncHttpClient.cancelRequest(this);
    }

    /**
     * In Google mode the address is fetched inline and handed straight to updateLoc, so the whole
     * chain runs inside one call, row after row. With Baidu, each row waits for mAddressListener.
     * With neither map, nothing is sent and the chain stops at the current row.
     */
    public void requestCurAddress(double lat,double lng) {
        if (!GViewerApp.app().isMapBaidu()) {
            if (GViewerApp.app().getMapType()==GViewerApp.MAP_TYPE_GOOGLE) {
                updateLoc(WebSocketHttp.getGoogleAddress(lat, lng));
            }
        }else{
            final String url = "http://api.map.baidu.com/geocoder?output=json" + "&location=" + lat + ","//纬度在前
                    + lng + "&ak=YOUR_BAIDU_AK";
            AsyncHttpClient.sendRequest(this, url, null, mAddressListener);
        }
    }

    //显示位置和跟踪
    public void updateLoc(String address) {
        // Also covers an empty list: size 0 gives -1, 0 >= -1 holds, and the inner check skips the
        // write.
        if (position >= historyBeans.size() - 1)
        {
            if (position < historyBeans.size()) {
                historyBeans.get(position).address = address;
            }
            // This is the only notify in the chain, so addresses appear together once the last row
            // is done.
            trackHistoryAdapter.notifyDataSetChanged();
            return;
        }
        historyBeans.get(position).address = address;
        position++;
        Position pos = historyBeans.get(position).getPosition();
        double lat = 0;
        double lng = 0;
        if(pos != null){
            lat = historyBeans.get(position).getPosition().getLat();
            lng = historyBeans.get(position).getPosition().getLng();
        }
        requestCurAddress(lat, lng);
    }




    /**
     * At the default zoom: (21 - 14) / 14 * 2 = 1.0.
     */
    private float getMultiple(){
        // offset factor for the Google marker, derived from the map zoom (default 14)
        return (21f - googleMapZoom)/googleMapZoom * 2;
    }

    /**
     * Passes straight on to showTrackInMap.
     */
    protected void onPlayTrack(VehicleInfo tempVI, DeviceStatusInfo tempStatusInfo) {
        Log.i(TAG, "onPlayTrack: 1111111111");
        showTrackInMap(tempVI, tempStatusInfo);
    }

    /**
     * Web map: a start marker with the vehicle name as id goes at the first point, and an empty
     * point list throws at get(0) and is only logged. Google map: the vehicle marker goes at the
     * row's start position, shifted by markerOffset. Then the whole point list is drawn.
     */
    protected void showTrackInMap(VehicleInfo vi, DeviceStatusInfo status) {
        try {

            Log.e(TAG, "showTrackInMap: 1111111111111111111");
            if (gViewerApp.getMapType()!= GViewerApp.MAP_TYPE_GOOGLE){
                Log.e(TAG, "showTrackInMap: 44444444444444444444444444");
                mMarkerStart = vi.getVehiName();
                mMapView.deleteVehicle(mMarkerStart);
                mMapView.insertVehicle(mMarkerStart, mMarkerStart, vi.getIcon());
                status.setMapJingDu(points.get(0).getLng() + "");
                status.setMapWeiDu(points.get(0).getLat() + "");
                mMapView.updateTrackHistory(mMarkerStart, 5, status, true);
            }else {
                int icon = GpsUtil.parseStatusImage(getApplication(), vi, vi.getIcon(), true, true);
                String vehiNo=vi.getVehiName()+"\n"+itemTrackHistoryBean.getStartTime();
                // Latitude is lowered by markerOffset here, and showGoogleMarker adds it back when
                // it sets currentLatLng.
                LatLng currentLatlng = new LatLng(Double.parseDouble(status.getMapWeiDu())-markerOffset,Double.parseDouble(status.getMapJingDu()));
                showGoogleMarker(vehiNo,icon,currentLatlng);
            }

            Log.e(TAG, "showTrackInMap: 55555555555555555555555555555");
            // subList over the full range is a view of points, not a copy.
            List<Position> subPoints = points.subList(0,points.size());
            displayTrackPointInMap(subPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fields initialize in order and googleMapZoom is already 14, so this is 0.00001 + 1*1*1/1000
     * = 0.00101 degrees, fixed for the activity's life because nothing here changes the zoom.
     */
    private float markerOffset = 0.00001f+getMultiple()*getMultiple()*getMultiple()/1000;
    /**
     * The first call after a clear adds the titled vehicle marker with its info window open, plus
     * a start marker at the same spot; later calls move, retitle and re-icon the existing marker.
     */
    private void showGoogleMarker(String vehiName,int imageResource,LatLng latLng){
        currentLatLng = new LatLng(latLng.latitude+markerOffset,latLng.longitude);
        if(currentMarker==null){
            currentMarker = googleMap.addMarker(new MarkerOptions().position(latLng).title(vehiName).icon(BitmapDescriptorFactory.fromResource(imageResource)).visible(true));
            currentMarker.showInfoWindow();
            firstMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker_start))).visible(true));
        }else {
            currentMarker.setPosition(latLng);
            currentMarker.setTitle(vehiName);
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(imageResource));
            currentMarker.showInfoWindow();
        }
    }

    /**
     * Start marker on the Google map; googleMap.clear removes it from the map, but this field is
     * not reset.
     */
    private Marker firstMarker = null;
    private LatLng currentLatLng=null;

    /**
     * Web-map track id: 1 while a track exists, null after stopPlay.
     */
    private Integer mTrackId = null;
    /**
     * Fewer than two points draws nothing. On the web map the track is inserted once, each point
     * is pushed as longitude then latitude strings, and trackDrawPoint renders it.
     */
    private void displayTrackPointInMap(List<Position> points) {
        if (points.size() > 1) {
            if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE) {
                // The Google map shows the points as one line; the web view is hidden then.
                PolylineOptions lineOptions = new PolylineOptions();
                lineOptions.color(getResources().getColor(R.color.green_light));
                for (Position pos : points) {
                    lineOptions.add(new LatLng(pos.getLat(), pos.getLng()));
                }
                googleMap.addPolyline(lineOptions);
                return;
            }
            // The id is fixed at 1; only one track exists at a time because stopPlay deletes it
            // before each new row is drawn.
            if (mTrackId == null) {
                mTrackId = 1;
                mWebView.loadUrl("javascript:trackInsertTrack(" + mTrackId
                        + ")");
            }
            for (Position pos : points) {
                JavascriptBuilder jsb = new JavascriptBuilder(
                        "javascript:trackPushPoint(");
                jsb.appendInteger(mTrackId);
                jsb.appendSperator();
                jsb.appendString(pos.getLng() + "");
                jsb.appendSperator();
                jsb.appendString(pos.getLat() + "");
                jsb.appendEnd();

                mWebView.loadUrl(jsb.toString());
            }
            mWebView.loadUrl("javascript:trackDrawPoint(" + mTrackId + ")");
        }
    }

}
