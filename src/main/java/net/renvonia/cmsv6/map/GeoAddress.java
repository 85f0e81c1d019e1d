/*
 * Resolves vehicle positions to street addresses on a background worker and announces each new
 * address by broadcast. Callers queue vehicle IDs with geoVehiAddress. GeoThread, started by
 * runGeoAddress, takes the IDs one at a time from the shared list under mLockVehicle. For each ID,
 * getVehiAddress reads the vehicle's last status, builds a reverse-geocoding URL for the app's map
 * setting, fetches and parses the reply, caches it by coordinate and stores it on the vehicle.
 * stopGeoAddress ends the worker and drops whatever is still queued.
 */
package net.renvonia.cmsv6.map;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoAddress{
	public static final String MESSAGE_RECEIVED_GEO_ADDRESS = "net.renvonia.MESSAGE_RECEIVED_GEO_ADDRESS";
	public static final String MESSAGE_KEY_VEHICLE = "net.renvonia.MESSAGE_KEY_VEHICLE";
	
	private GViewerApp mGViewerApp;
	private GeoThread mGeoThread;
	
	private Object mLockVehicle = new Object();
	/**
	 * Pending vehicle IDs, oldest first, guarded by mLockVehicle because callers add while the
	 * worker removes. The same ID may be queued more than once and is then looked up once per
	 * entry.
	 */
	public List<String> mListVehicle = new ArrayList<String>();
	/**
	 * Address cache keyed by getGeoKey, so vehicles standing at the same coordinate strings share
	 * one network lookup.
	 */
	private Map<String, String> mapAddress = new HashMap<String, String>();	
	
	public GeoAddress(GViewerApp app){
		mGViewerApp = app;
	}
	
	public void geoVehiAddress(String vehiIdno, boolean force){
		// While geocoding is switched off in the app the ID is dropped, not kept for later.
		if( !mGViewerApp.isGeoAddress() )
			return;
		
		synchronized( mLockVehicle )
		{
			mListVehicle.add(vehiIdno);
		}
	}
	
	public void runGeoAddress()
	{
		// Only one worker is started, so a second call while it runs does nothing. After
		// stopGeoAddress a fresh thread is created.
		if( mGeoThread == null){
			mGeoThread = new GeoThread();
			mGeoThread.start();
		}
	}
	
	public void stopGeoAddress()
	{
		if( mGeoThread != null){
			// The reference is kept so the thread can still be interrupted after the field is
			// cleared.
			Thread tmp = mGeoThread;
			mGeoThread.setExit(true);
			mGeoThread = null;
			// Interrupting cuts short the 200 ms or 10 s sleep, so the worker reaches the exit
			// check without waiting out the delay.
			tmp.interrupt();
		}		
		synchronized( mLockVehicle )
		{
			// Queued IDs are dropped, so a restart begins with an empty queue.
			mListVehicle.clear();
		}
	}
	
	private class GeoThread extends Thread 
	{
		private boolean isExit = false;
		public void setExit(boolean exit){ isExit = exit; }
		@Override
		public void run()
		{			
			while( !isExit )
			{
				// An empty string marks an empty queue for this pass.
				String vehiIdno = "";
				synchronized( mLockVehicle )
				{
					if(mListVehicle.size() > 0 ){
						vehiIdno = mListVehicle.get(0);
						mListVehicle.remove(0);
					}
				}
				// Idle poll every 200 ms. After a failed lookup the worker pauses 10 s before
				// taking the next ID, and the failed ID is not queued again.
				long sleep = 200;
				if( !vehiIdno.isEmpty() )
				{
					boolean ok = getVehiAddress(vehiIdno);
					if( !ok )
					{
						sleep = 10000; //如果没成功，等待10s
					}
				}
				try {Thread.sleep(sleep); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			isExit = true;
		}
	}
	
	public String  getGoogleUrl(boolean isCn, String lng, String lat)
	{	
		// The query puts latitude before longitude and asks for results in the app's language and
		// country, for example zh-CN. isCn only switches the host.
		String strUrl = "http://maps.google.com/maps/api/geocode/json?latlng="+lat+","+lng+"&sensor=false&language="+mGViewerApp.getLanguage()+"-"+mGViewerApp.getCountry();
		if(isCn)
			strUrl = "http://ditu.google.cn/maps/api/geocode/json?latlng="+lat+","+lng+"&sensor=false&language="+mGViewerApp.getLanguage()+"-"+mGViewerApp.getCountry();		
		return strUrl;
	}
	public String getBaiduUrl(String lng, String lat) 
	{		
		// Coordinates are sent latitude first, then longitude.
		return "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&output=json&location="+lat+","+lng;
	}	
	
	/**
	 * Blocking HTTP GET that returns the formatted address from the reply, or null when the
	 * request, the read or the JSON parse fails. The connection manager is shut down in the
	 * finally block on every path, so each call uses a fresh client.
	 */
	public String getAddress(String strUrl) 
	{
		HttpClient httpclient = new DefaultHttpClient();  
		HttpGet httpGet = new HttpGet(strUrl);     
		StringBuilder strResult = new StringBuilder();       
		HttpResponse response;
		try {
			response = httpclient.execute(httpGet);
			HttpEntity entity = response.getEntity(); 	       
			if (entity != null) 
			{  
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);      
				String line = null;       
				while ((line = reader.readLine()) != null) 
					strResult.append(line + "\n");         
				reader.close();     
			} 	     
			// With no entity the text is empty, the parse throws JSONException and the method
			// returns null.
			JSONObject jsonObj = new JSONObject(strResult.toString());
			
			// The reply is read by the app's current map setting, which must match the URL
			// getGeoUrl built: a single result object for Baidu, a results array otherwise.
			if( mGViewerApp.isMapBaidu() )
			{				
				JSONObject jsonResult = jsonObj.getJSONObject("result");			
				return jsonResult.getString("formatted_address");
			}else{
				JSONArray jsonResults = jsonObj.getJSONArray("results");
				// An empty results array makes getJSONObject(0) throw, which also ends in null.
				JSONObject jsonFormat = jsonResults.getJSONObject(0);	 
				return jsonFormat.getString("formatted_address");
			}

		} catch (ClientProtocolException e) { e.printStackTrace(); } 
		catch (IOException e) {  e.printStackTrace(); } 
		catch (JSONException e) { e.printStackTrace(); }
		finally { httpclient.getConnectionManager().shutdown(); }

		return null;
	}
	
	protected String getGeoUrl(GeoPoint geoPoint)
    {
    	if( mGViewerApp.isMapBaidu() )
    	{
    		// jingDu is passed as longitude and weiDu as latitude.
    		return getBaiduUrl(geoPoint.jingDu, geoPoint.weiDu);
    	}else{
    		return getGoogleUrl( mGViewerApp.isCn(), geoPoint.jingDu, geoPoint.weiDu);
    	}
    }
	
	private String getGeoKey(GeoPoint geoPoint){
		// Key is the two coordinate strings as given, e.g. "113.943210 - 22.540000", so the same
		// place written with different precision gets a separate entry.
		return geoPoint.jingDu + " - " + geoPoint.weiDu;
	}
	
	protected boolean getVehiAddress(String vehiIdno)
	{
		// Stays true when the vehicle or its status is missing, so the worker only backs off after
		// a lookup that failed.
		boolean ret = true;
		VehicleInfo vehi = mGViewerApp.findVehicleWithVehiIdno(vehiIdno);
		if( vehi != null )
		{
			DeviceStatusInfo status = vehi.getStatus();
			if( status != null )
			{
				GeoPoint geoPoint = MapWebView.getGeoPoint( status, mGViewerApp.getGpsFix() );
				String geoKey = getGeoKey(geoPoint);
				String strResult = mapAddress.get( geoKey );
				
				// Network lookup only on a cache miss. Failed or empty results are not cached, so
				// the next request for that spot tries again.
				if(strResult == null){
					strResult = getAddress( getGeoUrl(geoPoint) );
					if((strResult != null) && !strResult.isEmpty())
						mapAddress.put(geoKey, strResult);
					else
						ret = false;
				}
				
				// Broadcast when the vehicle had no address yet, in which case strResult may be
				// null after a failed lookup, or when a non-empty result differs from the stored
				// one. An unchanged address sends nothing.
				if( vehi.getAddress() == null || (strResult != null && !strResult.isEmpty() && !strResult.equals(vehi.getAddress())))
				{
					vehi.setAddress(strResult);
					Intent intent = new Intent(MESSAGE_RECEIVED_GEO_ADDRESS);
					intent.putExtra(MESSAGE_KEY_VEHICLE, vehiIdno);
					mGViewerApp.getApplicationContext().sendBroadcast(intent);
				}
			}
		}
		
		return ret;
	}
	
	 
}
