/*
 * Shows the map type, address lookup, GPS fix, speed unit and video stream settings and saves each
 * change as it is made. onCreate looks up the views, fills them from GViewerApp, then attaches the
 * listeners. Every listener writes its key with commit and passes the same value to GViewerApp.
 * Both the logout and exit buttons end in MainActivity.mMainActivity.exit(); logout first stops
 * the WebSocket service and starts LoginActivity.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.fenranor.iCarViewUS.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.websocket.WebSocketService;

/**
 * Settings tab of MainActivity. Each choice is saved in the "com.babelstart.cmsv6" preferences
 * under the key LoginActivity reads at the next sign-in, and handed to GViewerApp at once. The
 * monitor and track tabs keep the map type they were built with until the next sign-in.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

    /**
     * Saved values are found by these names, so renaming one leaves values stored earlier unread.
     */
    public static final String PREFS_NAME = "com.babelstart.cmsv6";
    public static final String KEY_MAP_TYPE = "map_type";
    public static final String KEY_GEO_ADDRESS = "geo_address";
    public static final String KEY_GPS_FIX = "gps_fix";
    public static final String KEY_SPEED_UNIT = "speed_unit";
    public static final String KEY_NMODE_TYPE = "nmode_type";

    /** 速度单位: 0 km/h, 1 mph */
    public static final int SPEED_UNIT_KM = 0;
    public static final int SPEED_UNIT_MILE = 1;

    /** 视频码流: 0 main stream, 1 sub stream (default) */
    public static final int NMODE_MAIN = 0;
    public static final int NMODE_SUB = 1;

    private GViewerApp mGViewerApp;
    private SharedPreferences mPreferences;

    private RadioGroup mRgMapType;
    private CheckBox mCbGeoAddress;
    private CheckBox mCbGpsFix;
    private RadioGroup mRgSpeedUnit;
    private RadioGroup mRgStream;
    private Button mBtnLogout;
    private Button mBtnExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mGViewerApp = (GViewerApp) getApplication();
        mPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        initView();
        // initData must run before initListener. check() and setChecked() fire change listeners,
        // so with listeners attached the starting values would be written back to preferences and
        // GViewerApp.
        initData();
        initListener();
    }

    private void initView() {
        mRgMapType = (RadioGroup) findViewById(R.id.rg_setting_map_type);
        mCbGeoAddress = (CheckBox) findViewById(R.id.cb_setting_geo_address);
        mCbGpsFix = (CheckBox) findViewById(R.id.cb_setting_gps_fix);
        mRgSpeedUnit = (RadioGroup) findViewById(R.id.rg_setting_speed_unit);
        mRgStream = (RadioGroup) findViewById(R.id.rg_setting_stream);
        mBtnLogout = (Button) findViewById(R.id.btn_setting_logout);
        mBtnExit = (Button) findViewById(R.id.btn_setting_exit);
    }

    /**
     * Shows the values in use, which LoginActivity loaded from the same preferences.
     */
    private void initData() {
        // A map type that matches no case leaves no map button checked.
        switch (mGViewerApp.getMapType()) {
            case GViewerApp.MAP_TYPE_GOOGLE:
                mRgMapType.check(R.id.rb_setting_map_google);
                break;
            case GViewerApp.MAP_TYPE_GOOGLE_WEB:
                mRgMapType.check(R.id.rb_setting_map_google_web);
                break;
            case GViewerApp.MAP_TYPE_BAIDU:
                mRgMapType.check(R.id.rb_setting_map_baidu);
                break;
            default:
                break;
        }
        mCbGeoAddress.setChecked(mGViewerApp.isGeoAddress());
        mCbGpsFix.setChecked(mGViewerApp.getGpsFix());
        // Any stored unit other than SPEED_UNIT_KM shows as mile. The listener saves SPEED_UNIT_KM
        // for anything but the mile button.
        mRgSpeedUnit.check(mGViewerApp.getSpeedUnit() == SPEED_UNIT_KM
                ? R.id.rb_setting_speed_km : R.id.rb_setting_speed_mile);
        // Any nmode other than NMODE_MAIN shows as the sub button, and the listener saves
        // NMODE_SUB for anything but the main button.
        mRgStream.check(mGViewerApp.getnmode() == NMODE_MAIN
                ? R.id.rb_setting_stream_main : R.id.rb_setting_stream_sub);
    }

    private void initListener() {
        mRgMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int mapType;
                // Any id other than the web and Baidu buttons falls back to MAP_TYPE_GOOGLE.
                if (checkedId == R.id.rb_setting_map_google_web) {
                    mapType = GViewerApp.MAP_TYPE_GOOGLE_WEB;
                } else if (checkedId == R.id.rb_setting_map_baidu) {
                    mapType = GViewerApp.MAP_TYPE_BAIDU;
                } else {
                    mapType = GViewerApp.MAP_TYPE_GOOGLE;
                }
                // commit writes before returning. GViewerApp gets the value in the next line
                // whatever commit returns; the other listeners follow the same pattern.
                mPreferences.edit().putInt(KEY_MAP_TYPE, mapType).commit();
                mGViewerApp.setMapType(mapType);
            }
        });
        mCbGeoAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.edit().putBoolean(KEY_GEO_ADDRESS, isChecked).commit();
                mGViewerApp.setGeoAddress(isChecked);
            }
        });
        mCbGpsFix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences.edit().putBoolean(KEY_GPS_FIX, isChecked).commit();
                mGViewerApp.setGpsFix(isChecked);
            }
        });
        mRgSpeedUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int speedUnit = checkedId == R.id.rb_setting_speed_mile ? SPEED_UNIT_MILE : SPEED_UNIT_KM;
                mPreferences.edit().putInt(KEY_SPEED_UNIT, speedUnit).commit();
                mGViewerApp.setSpeedUnit(speedUnit);
            }
        });
        mRgStream.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int nmode = checkedId == R.id.rb_setting_stream_main ? NMODE_MAIN : NMODE_SUB;
                mPreferences.edit().putInt(KEY_NMODE_TYPE, nmode).commit();
                mGViewerApp.setnmode(nmode);
            }
        });
        mBtnLogout.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting_logout:
                logout();
                break;
            case R.id.btn_setting_exit:
                exit();
                break;
            default:
                break;
        }
    }

    /**
     * Back to the sign-in screen without signing in again by itself, then closes the main screen.
     * The alarm service stops with the account; the next sign-in starts it again.
     */
    private void logout() {
        // The service is stopped and LoginActivity started before exit() is called.
        stopService(new Intent(this, WebSocketService.class));
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("auto_login", false);
        startActivity(intent);
        exit();
    }

    private void exit() {
        // Goes through the static MainActivity.mMainActivity reference, so MainActivity must have
        // set it; the exit button and logout both end here.
        MainActivity.mMainActivity.exit();
    }
}
