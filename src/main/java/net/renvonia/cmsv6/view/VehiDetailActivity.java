/*
 * Shows a detail screen for one device, chosen by the "devIdno" intent extra, and fills one of
 * three panels (vehicle, person or DVR) according to the device type. For vehicle and person
 * devices that have status, parsePosition stores the converted latitude and longitude as strings
 * and shows them at once as the address. It may then turn them into a street address, either
 * through the Baidu geocoder over HTTP or through the platform Geocoder. Both paths end in
 * updateAddress, which writes to the address field picked by mIsVehicle and falls back to the
 * coordinates when no text is found.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.map.GeoPoint;
import net.renvonia.cmsv6.map.MapWebView;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.cmsv6.util.GpsUtil;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehiDetailActivity extends Activity
{
	private static final String TAG = "VehiDetailActivity";
	
	private GViewerApp gViewerApp;	
	private ScrollView mViewVehicle;
	private ScrollView mViewPerson;
	private ScrollView mViewDvr;

	/**
	 * Picks which TextView updateAddress writes to: true for device types 1, 6 and 7. It is false
	 * for type 2 and keeps its default false for the DVR panel.
	 */
	private boolean mIsVehicle;	
	/**
	 * Latitude (mWeiDu) and longitude (mJingDu) as display strings, set by parsePosition. They
	 * must be set before requestAddress, getGoogleAddress or updateAddress read them.
	 */
	private String mWeiDu, mJingDu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.vehi_detail);		
				
		gViewerApp = (GViewerApp)getApplication();
		
		final Intent intent = getIntent();
		final String devIdno = intent.getStringExtra("devIdno");
		// The result is used without a null check, so the extra must name a vehicle the
		// application already knows.
		VehicleInfo vehicleInfo = gViewerApp.findVehicleWithVehiIdno(devIdno);
		
		// title
		TextView textViewTitle = (TextView)findViewById(R.id.vehi_detail_textview_title);
		textViewTitle.setText(vehicleInfo.getVehiName());
		
        mViewVehicle = (ScrollView)findViewById(R.id.vehi_detail_layout_vehi);
        mViewPerson = (ScrollView)findViewById(R.id.vehi_detail_layout_person);
        mViewDvr = (ScrollView)findViewById(R.id.vehi_detail_layout_dvr);
        
		// Types 1, 6 and 7 share the vehicle panel, type 2 uses the person panel, and every other
		// type falls through to the DVR panel. Only the chosen panel is made visible here.
		if ((vehicleInfo.getDevType() == 1)
				|| (vehicleInfo.getDevType() == 6)
				|| (vehicleInfo.getDevType() == 7))
		{
			mIsVehicle = true;
			showVehicleInfo(vehicleInfo);
		}
		else if (vehicleInfo.getDevType() == 2)
		{
			mIsVehicle = false;
			showPersonInfo(vehicleInfo);
		}
		else
		{
			showDvrInfo(vehicleInfo);
		}

		ImageView imageViewBack = (ImageView)findViewById(R.id.vehi_detail_btn_return);
        imageViewBack.setOnTouchListener(new View.OnTouchListener() 
	    {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundColor(getResources().getColor(R.color.title_btn_select_color));
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires finishDetail after the highlight is drawn.
				return false;
			}
	    });
        imageViewBack.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				finishDetail();
			}
        });

	}

	@Override
	protected void onDestroy()
	{
		// Cancels HTTP requests sent with this activity as context, such as the Baidu address
		// lookup, so that none is left outstanding once the screen is destroyed.
		AsyncHttpClient.cancelRequest(this);
		super.onDestroy();
	}
	
	private void finishDetail()
	{
		finish();
		setResult(RESULT_CANCELED, null);
	}
	
	private void setTextViewBold(Integer textViewId)
	{
		TextView textView = (TextView)findViewById(textViewId);
		textView.getPaint().setFakeBoldText(true);
	}
	
	/**
	 * When the map is not Baidu, only the Google map type gets a lookup, through the platform
	 * Geocoder. Any other map type requests nothing, so the coordinates that parsePosition already
	 * showed stay in place.
	 */
	private void requestAddress()
	{
		Log.i(TAG, "requestAddress: mWeiDu = " + mWeiDu +"   mJingDu = " +mJingDu);
		
		if (!gViewerApp.isMapBaidu())
		{
			if (gViewerApp.getMapType() == GViewerApp.MAP_TYPE_GOOGLE)
			{
				getGoogleAddress();
				return;
			}
			
			return;
		}
		
		// The location parameter is sent as latitude then longitude, for example
		// "22.543096,113.930000".
		String url = "http://api.map.baidu.com/geocoder?output=json&location=" + mWeiDu + "," + mJingDu +"&ak=YOUR_BAIDU_AK";
		
		Log.i(TAG, "requestAddress: url = " + url);
		AsyncHttpClient.sendRequest(this, url, null, new AddressResponseListener());
	}
	
	/**
	 * Handles the geocoder's JSON reply. Any missing key or a status other than "OK" leaves the
	 * text empty, so updateAddress shows the coordinates instead.
	 */
	final class AddressResponseListener extends AbstractAsyncResponseListener 
	{
		@Override
        protected void onSuccess(JSONObject jsonObject)
		{
			Log.i(TAG, "onSuccess: jsonObject = " + jsonObject.toString());
			// Skips the view update once the activity is finishing, because the reply can arrive
			// after the user has left.
			if (!isFinishing())
			{
				String  addresss = "";
				try
				{
					if (!gViewerApp.isMapBaidu()) 
					{	
						if (jsonObject.getString("status").equalsIgnoreCase("OK")) 
						{
							JSONArray results = jsonObject.getJSONArray("results");
							JSONObject jsonObject1 = results.getJSONObject(0);
							addresss = jsonObject1.getString("formatted_address");
						}
					} 
					else 
					{
						// A Baidu reply carries a single "result" object, whereas the other branch
						// reads the first entry of a "results" array.
						if (jsonObject.getString("status").equalsIgnoreCase("OK"))
						{
							JSONObject result = jsonObject.getJSONObject("result");
							Log.e("TAG", "onSuccess: addresss = "+result);
							addresss = result.getString("formatted_address");
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				updateAddress(addresss);				
			}			
		}

		/**
		 * Does nothing on failure, so the coordinates set by parsePosition remain the shown
		 * address.
		 */
		@Override
        protected void onFailure(Throwable error)
        {
			// 不显示信息 
        }
	}

	//谷歌获取地址
	private void getGoogleAddress()
	{
		// Looks up at most one address for the current coordinates. The lookup runs on the calling
		// thread and waits for the Geocoder result before updateAddress is called.
		Geocoder geoCoder =new Geocoder(this, Locale.getDefault());
		try
		{
			List<Address> addresses = geoCoder.getFromLocation(
					Double.parseDouble(mWeiDu), Double.parseDouble(mJingDu), 1);

			// This underscore-joined dump of every address field goes only to the logs. The
			// displayed text is built separately below.
			StringBuilder stringBuilder = new StringBuilder();
			// With no match, or no geocoder backend (null), nothing is updated and the coordinates stay visible.
			if (addresses != null && addresses.size() > 0)
			{
				Address address = addresses.get(0);

				for (int i = 0; i < address.getMaxAddressLineIndex(); i++)
					stringBuilder.append(address.getAddressLine(i))
							.append("\n");

				stringBuilder.append(address.getCountryName()).append("_");
				stringBuilder.append(address.getLocality()).append("_");
				stringBuilder.append(address.getAdminArea()).append("_");
				stringBuilder.append(address.getFeatureName()).append("_");
				stringBuilder.append(address.getThoroughfare()).append("_");
				stringBuilder.append(address.getSubAdminArea()).append("_");
				stringBuilder.append(address.getSubLocality()).append("_");
				stringBuilder.append(address.getSubThoroughfare()).append("_");
				stringBuilder.append(address.getPostalCode()).append("_");
				stringBuilder.append(address.getCountryCode()).append("_");
				System.out.println(stringBuilder.toString());

				Log.i(TAG, "getGoogleAddress: stringBuilder = " + stringBuilder.toString());

				// Joins country, admin area, locality, sub-locality, thoroughfare and feature name
				// with no separators, dropping each null. If all of them are null the result is
				// "", which updateAddress turns back into coordinates.
				String addressText = (address.getCountryName() ==null ? "" :address.getCountryName())
						+ (address.getAdminArea() ==null ? "" :address.getAdminArea())
						+ (address.getLocality() ==null ? "" :address.getLocality())
						+ (address.getSubLocality() ==null ? "" :address.getSubLocality())
						+ (address.getThoroughfare() ==null ? "" :address.getThoroughfare())
						+ (address.getFeatureName() ==null ? "" :address.getFeatureName());
				updateAddress(addressText);

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	void updateAddress(String addressText)
	{
		// An empty string means "no address", so the field shows "weiDu,jingDu" instead.
		// parsePosition relies on this by passing "" to display the raw coordinates.
		if(addressText.equals("")){
			addressText = mWeiDu + "," + mJingDu;
		}

		if (mIsVehicle)
		{
			TextView addressTextView = (TextView)findViewById(R.id.vehi_detail_address_value);
			addressTextView.setText(addressText);
		}
		else
		{
			TextView addressTextView = (TextView)findViewById(R.id.person_position_value);
			addressTextView.setText(addressText);
		}
	}
	
	private void showVehicleInfo(VehicleInfo vehicleInfo)
	{
		mViewVehicle.setVisibility(View.VISIBLE);
		
		setTextViewBold(R.id.vehi_detail_idno_label);
        setTextViewBold(R.id.vehi_detail_time_label);
        setTextViewBold(R.id.vehi_detail_licheng_label);
        setTextViewBold(R.id.vehi_detail_speed_label);
        setTextViewBold(R.id.vehi_detail_driver_label);
        setTextViewBold(R.id.vehi_detail_alarm_label);
        setTextViewBold(R.id.vehi_detail_status_label);
        setTextViewBold(R.id.vehi_detail_address_label);
        setTextViewBold(R.id.vehi_detail_tele_label);
        setTextViewBold(R.id.vehi_detail_company_label);

		TextView idnoTextView = (TextView)findViewById(R.id.vehi_detail_idno_value);
        idnoTextView.setText(vehicleInfo.getDevIdnos());
        
        DeviceStatusInfo deviceStatusInfo = vehicleInfo.getStatus();
        if (deviceStatusInfo != null)
        {
        	if (deviceStatusInfo.getGpsTime() != null)
        	{
        		TextView timeTextView = (TextView)findViewById(R.id.vehi_detail_time_value);
        		timeTextView.setText(deviceStatusInfo.getGpsTimeStr());
        	}
        	
        	if (deviceStatusInfo.getLiCheng() != null)
        	{
        		TextView liChengTextView = (TextView)findViewById(R.id.vehi_detail_licheng_value);
        		Integer liCheng = deviceStatusInfo.getLiCheng();
        		// For device type 6 the stored mileage is multiplied by 100 before formatting, so
        		// 125 is passed to getLiChengString as 12500.
        		if (vehicleInfo.getDevType() == 6)
        		{
        			liCheng = liCheng * 100;
        		}
        		liChengTextView.setText(GpsUtil.getLiChengString(gViewerApp, liCheng));
        	}
        	
        	if (deviceStatusInfo.getSpeed() != null)
        	{
        		TextView speedTextView = (TextView)findViewById(R.id.vehi_detail_speed_value);
        		// Shows the speed text, formatted with status word 1, followed by the direction in
        		// brackets, for example "<speed> (<direction>)".
        		speedTextView.setText(GpsUtil.getSpeedString(gViewerApp, deviceStatusInfo.getSpeed(), deviceStatusInfo.getStatus1()) + " (" + 
						GpsUtil.getHuangXiangString(gViewerApp, deviceStatusInfo.getHuangXiang()) + ")");
        	}
        	
        	TextView driverNameTextView = (TextView)findViewById(R.id.vehi_detail_driver_value);
        	driverNameTextView.setText(vehicleInfo.getDriverName());
        	
        	TextView teleTextView = (TextView)findViewById(R.id.vehi_detail_tele_value);
        	teleTextView.setText(vehicleInfo.getDriverTele());
        	
        	// Type 7 devices hide both the driver and telephone rows, labels included, although
        	// their values were set just above.
        	if (vehicleInfo.getDevType() == 7)
        	{
        		driverNameTextView.setVisibility(View.GONE);
        		TextView driverLabelTextView = (TextView)findViewById(R.id.vehi_detail_driver_label);
        		driverLabelTextView.setVisibility(View.GONE);
        		teleTextView.setVisibility(View.GONE);
        		TextView teleLabelTextView = (TextView)findViewById(R.id.vehi_detail_tele_label);
        		teleLabelTextView.setVisibility(View.GONE);
        	}
        	
        	TextView companyTextView = (TextView)findViewById(R.id.vehi_detail_company_value);
    		companyTextView.setText(vehicleInfo.getVehiCompany());
    		
    		// parseStatusInfo returns the alarm text at index 0 and the status text at index 1.
    		// They are built from both status words, the parking time and the speed.
    		String[] alarmAndStatusArray = GpsUtil.parseStatusInfo(getApplication(),
    				deviceStatusInfo.getStatus1(), deviceStatusInfo.getStatus2(), deviceStatusInfo.getParkTime(), deviceStatusInfo.getSpeed());

        	TextView alarmTextView = (TextView)findViewById(R.id.vehi_detail_alarm_value);
        	alarmTextView.setText(alarmAndStatusArray[0]);
        	
        	TextView statusTextView = (TextView)findViewById(R.id.vehi_detail_status_value);
        	statusTextView.setText(alarmAndStatusArray[1]);
        	
        	parsePosition(deviceStatusInfo);
        }
	}
	
	private void showPersonInfo(VehicleInfo vehicleInfo)
	{
		mViewPerson.setVisibility(View.VISIBLE);
		
        setTextViewBold(R.id.person_time_label);
        setTextViewBold(R.id.person_sex_label);
        setTextViewBold(R.id.person_tele_label);
        setTextViewBold(R.id.person_idno_label);
        setTextViewBold(R.id.person_post_label);
        setTextViewBold(R.id.person_address_label);
        setTextViewBold(R.id.person_position_label);
        setTextViewBold(R.id.person_remark_label);

        DeviceStatusInfo deviceStatusInfo = vehicleInfo.getStatus();
        if (deviceStatusInfo != null)
        {
        	
        	if (deviceStatusInfo.getGpsTime() != null)
        	{
        		TextView timeTextView = (TextView)findViewById(R.id.person_time_value);
        		// Unlike the vehicle panel, which uses getGpsTimeStr, this panel shows the value
        		// of getGpsTime directly.
        		timeTextView.setText(deviceStatusInfo.getGpsTime());
        	}
        	
        	TextView teleTextView = (TextView)findViewById(R.id.person_tele_value);
        	teleTextView.setText(vehicleInfo.getDriverTele());
        	
        	TextView addressTextView = (TextView)findViewById(R.id.person_address_value);
        	// The person panel's address field shows the vehicle's company value, while the
        	// located position goes to person_position_value through updateAddress.
        	addressTextView.setText(vehicleInfo.getVehiCompany());

        	parsePosition(deviceStatusInfo);
        }
	}

	private void showDvrInfo(VehicleInfo vehicleInfo)
	{
		mViewDvr.setVisibility(View.VISIBLE);

		setTextViewBold(R.id.dvr_linkman_label);
        setTextViewBold(R.id.dvr_tele_label);
        setTextViewBold(R.id.dvr_sim_label);
        setTextViewBold(R.id.dvr_address_label);
        setTextViewBold(R.id.dvr_remark_label);

		TextView linkmanTextView = (TextView)findViewById(R.id.dvr_linkman_value);
		linkmanTextView.setText(vehicleInfo.getDriverName());

		TextView teleTextView = (TextView)findViewById(R.id.dvr_tele_value);
		teleTextView.setText(vehicleInfo.getDriverTele());

		TextView addressTextView = (TextView)findViewById(R.id.dvr_address_value);
		addressTextView.setText(vehicleInfo.getVehiCompany());
	}

    /**
     * Converts a coordinate stored as millionths of a degree into text. For example, 22543096
     * becomes 22.543096 and formats as "22.543096", and 113000000 formats as "113.0", since the
     * pattern keeps 1 to 7 decimals.
     */
    public static String decoderGeo(Integer iGeo)
    {
        Double geo =  (double)iGeo/1000000.0;
        DecimalFormat decimalFormat = new DecimalFormat(".0######");
        return decimalFormat.format(geo);
    }
	
	private void parsePosition(DeviceStatusInfo deviceStatusInfo)
	{
		// Converts the device position with the application's GPS fix setting. The strings stored
		// here are what every later address step reads.
		GeoPoint point = MapWebView.getGeoPoint(deviceStatusInfo, gViewerApp.getGpsFix());
		mJingDu = point.jingDu;
		mWeiDu = point.weiDu;
		// Shows the coordinates right away, so the field is filled even if the lookup below fails,
		// returns nothing or is never sent.
		updateAddress("");
		
		// Tests the raw device coordinates. When both are 0 there is no fix, so no lookup is made
		// and only the coordinates stay shown.
		if ((deviceStatusInfo.getJingDu() != 0) || (deviceStatusInfo.getWeiDu() != 0))
		{
			if (gViewerApp.isGeoAddress())
			{
				requestAddress();
			}
			else
			{
                updateAddress("");
			}
		}
	}

}
