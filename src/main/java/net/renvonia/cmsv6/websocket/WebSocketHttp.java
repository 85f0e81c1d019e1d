/*
 * Turns text frames from the alarm WebSocket into WsAlarmPushInfo records, finds a street address
 * for each record's position, and raises a system notification. parseMsg keeps only five alarm
 * events, reads plate, time, type and position, and resolves the type to a display name through
 * WebSocketUtil. requestAddress stores the record in the shared static mAlarmPushInfo and then
 * reverse-geocodes it. With the Baidu map setting the lookup is an asynchronous HTTP request whose
 * listener stores its own record again before notifying. With Google it is a blocking Geocoder
 * call, and with any other map the notification goes out with no address. createNotification reads
 * only mAlarmPushInfo, so the record must be stored before it runs, while getCurrentAddress is a
 * separate synchronous lookup that fetches a geocoder URL on a worker thread.
 */
package net.renvonia.cmsv6.websocket;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.common.http.AbstractAsyncResponseListener;
import net.renvonia.common.http.AsyncHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketHttp {
    private static final String TAG = "WebSocketHttp";

    public WebSocketHttp() {
    }

    /**
     * Builds the webLogin command that the service sends once the socket opens, filled from the
     * account, id, client id and admin values held by the app. The TAG parameter shadows the class
     * constant, so the log line carries the caller's tag. On any exception it returns an empty
     * string, and the service then sends nothing.
     */
    public static String getLoginParam(String TAG){
        JSONObject param = new JSONObject();
        try {
            param.put("cmd", "webLogin");
            param.put("account", GViewerApp.app().getWsAccount());
            param.put("aid", GViewerApp.app().getWsAid());
            param.put("clientid", GViewerApp.app().getWsUserId());
            param.put("isAdmin",GViewerApp.app().getIsAdmin());
            param.put("auth", "");
            param.put("frontEndType", "4");
            param.put("unsubscribeItem", "0");
            Log.e(TAG, "sendLogin" + param.toString());
            return param.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * The alarm that the next createNotification call describes. requestAddress and notifyFor set
     * it while holding the class lock, just before their lookup or notification.
     */
    public static WsAlarmPushInfo mAlarmPushInfo;

    /**
     * Returns null for anything that is not a usable alarm: empty text, an orginalCmd key with an
     * empty value, a missing or empty event, an event outside the five handled names, an empty
     * alarms array, a type with no configured name, or JSON that is malformed or lacks a required
     * field.
     */
    public static WsAlarmPushInfo parseMsg(String str) {
        try {
            if (TextUtils.isEmpty(str)) return null;
            JSONObject jsonObject = new JSONObject(str);
            // Frames without the orginalCmd key go on; only a present but empty value drops the
            // frame.
            if(jsonObject.has("orginalCmd") && TextUtils.isEmpty(jsonObject.getString("orginalCmd"))){
                Log.e(TAG,"orginalCmd isEmpty");
                return null;
            }
            Log.e(TAG, "message:" + str);
            if(!jsonObject.has("event")){
                Log.e(TAG,"jsonObject not have event");
                return null;
            }
            String event = jsonObject.getString("event");
            if (TextUtils.isEmpty(event)) {
                Log.e(TAG,"event is null");
                return null;
            }
            // Any other event returns null here, before any of the field reads below.
            if (!(event.equals("peripheralAdasAlarm") || event.equals("peripheralDsmAlarm")
                    || event.equals("peripheralBsdAlarm") || event.equals("peripheralAggressiveDriving") ||
                    event.equals("platalarms"))) {
                return null;
            }

            String plateIdNo = "";
            String dateTime = "";
            // The four peripheral events carry integer coordinates under data, while platalarms
            // carries doubles under loc. Both pairs are kept and the right one is chosen when the
            // record is built.
            int alarmType = 0;
            int lat = 0;
            int lng = 0;
            double dlat = 0;
            double dlng = 0;
            if (event.equals("peripheralAdasAlarm") || event.equals("peripheralDsmAlarm") || event.equals("peripheralBsdAlarm") || event.equals("peripheralAggressiveDriving") ) {
                plateIdNo = jsonObject.getString("plateIdNo");
                JSONObject jsonData = jsonObject.getJSONObject("data");
                dateTime = jsonData.getString("dateTime");
                alarmType = jsonData.getInt("alarmType");
                lat = jsonData.getInt("lat");
                // In this payload the longitude is read from the key lnt.
                lng = jsonData.getInt("lnt");
            } else if(event.equals("platalarms")) {
                plateIdNo = jsonObject.getString("plateIdNo");
                dateTime = jsonObject.getString("dateTime");
                JSONObject jsonLoc = jsonObject.getJSONObject("loc");
                dlat = jsonLoc.getDouble("lat");
                dlng = jsonLoc.getDouble("lng");
                JSONArray jsonArray = jsonObject.getJSONArray("alarms");
                if(jsonArray==null || jsonArray.length() == 0){
                    Log.e(TAG,"jsonArray == null || jsonArray.length() == 0");
                    return null;
                }
                // Only the first entry of alarms is used; later entries in the same frame are
                // ignored.
                JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                alarmType = jsonObject1.getInt("alarmType");
            }

            // The type is turned into a key that depends on the event and matched against the
            // configured alarm tree. An empty result means no configured name, and the alarm is
            // dropped below.
            String alarmTypeName = WebSocketUtil.getAlarmTypeName(event, alarmType);

            if (TextUtils.isEmpty(alarmTypeName)) {
                Log.e(TAG,"alarmTypeName isEmpty");
                return null;
            }
            WsAlarmPushInfo alarmPushInfo = new WsAlarmPushInfo();
            alarmPushInfo.alarmTypeName = alarmTypeName;
            alarmPushInfo.dateTime = dateTime;
            alarmPushInfo.plateIdNo = plateIdNo;
            // The integers are converted without scaling, so a lat of 22543096 becomes 22543096.0.
            alarmPushInfo.lat = lat * 1.0;
            alarmPushInfo.lng = lng * 1.0;
            // For platalarms the integer pair stayed 0, so the doubles from loc replace it.
            if(event.equals("platalarms")){
                alarmPushInfo.lat = dlat;
                alarmPushInfo.lng = dlng;
            }
            return alarmPushInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "err:" + e.toString());
            return null;
        }
    }

    /**
     * Synchronized on the class, so storing the record and starting its lookup cannot interleave
     * with notifyFor restoring another record. The Google and no-map branches notify straight from
     * this stored record.
     */
    public static synchronized void requestAddress(WsAlarmPushInfo alarmPushInfo){
        mAlarmPushInfo = alarmPushInfo;
        requestCurAddress(alarmPushInfo.lat, alarmPushInfo.lng);
    }

    /**
     * Chooses the lookup by map setting. Baidu sends an asynchronous request. Google runs Geocoder
     * on the calling thread and blocks it. Any other map passes an empty address, so
     * createNotification falls back to coordinates.
     */
    public static void requestCurAddress(double lat, double lng){
        Log.i(TAG, "requestAddress: mWeiDu = " + lat + "   mJingDu = " + lng);
        if(GViewerApp.app().isMapBaidu()){
            String url = "http://api.map.baidu.com/geocoder?output=json&location=" + lat
                    + "," + lng + "&ak=YOUR_BAIDU_AK";
            Log.i(TAG, "requestAddress: url = " + url);
            // The listener is bound to mAlarmPushInfo as it is at this moment, not to the lat and
            // lng arguments. When the call comes through requestAddress, the two describe the same
            // alarm.
            AsyncHttpClient.sendRequest(GViewerApp.app(), url, null, alarmHandle(mAlarmPushInfo));
        }else{
            if(GViewerApp.app().getMapType() == GViewerApp.MAP_TYPE_GOOGLE){
                createNotification(getGoogleAddress(lat, lng));

            }else{
                createNotification("");
            }
        }
    }

    // Each reply notifies of its own alarm: the next pushed alarm replaces mAlarmPushInfo before the reply arrives.
    private static AbstractAsyncResponseListener alarmHandle(final WsAlarmPushInfo alarmPushInfo) {
        // Every outcome ends in notifyFor with this listener's own record. A missing status or
        // result field, a thrown exception, or a failed request all leave the address empty.
        return new AbstractAsyncResponseListener() {
        @Override
        protected void onSuccess(JSONObject jsonObject) {
            Log.i(TAG, "onSuccess: jsonObject = " + jsonObject.toString());
            String addressStr = "";
            try{
                String status = jsonObject.getString("status");
                // Only a status of OK, in any letter case, yields an address; any other status
                // notifies with coordinates instead.
                if(status.equalsIgnoreCase("OK")){
                    JSONObject addJson = jsonObject.getJSONObject("result");
                    Log.e(TAG, "onSuccess: addresss = " + addJson);
                    addressStr = addJson.getString("formatted_address");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            notifyFor(alarmPushInfo, addressStr);
        }

        @Override
        protected void onFailure(Throwable throwable) {
            notifyFor(alarmPushInfo, "");
        }
    };
    }

    /**
     * Restores the record captured by the listener and notifies while holding the class lock, so a
     * newer alarm stored by requestAddress cannot be read in between.
     */
    private static synchronized void notifyFor(WsAlarmPushInfo alarmPushInfo, String address) {
        mAlarmPushInfo = alarmPushInfo;
        createNotification(address);
    }

    /**
     * Asks the platform Geocoder, using the default locale, for one match and builds the address
     * from the first result. If there is no match or an IOException occurs, it returns an empty
     * string.
     */
    public static String getGoogleAddress(double wd, double jd) {
        String address = "";
        /* 调用地理编码 */
        Geocoder gc = new Geocoder(GViewerApp.app(), Locale.getDefault());

        try {
            /* 解析经纬度获取地址 */
            List<Address> addressList = gc.getFromLocation(wd, jd, 1);

            StringBuilder sb = new StringBuilder();
            if (addressList != null && addressList.size() > 0) {
                Address addr = addressList.get(0);

                for (int i = 0; i < addr.getMaxAddressLineIndex(); i++) {
                    sb.append(addr.getAddressLine(i)).append("\n");
                }
                sb.append(addr.getCountryName()).append("_").append(addr.getLocality()).append("_").append(addr.getAdminArea()).append("_").append(addr.getFeatureName()).append("_")
                        .append(addr.getThoroughfare()).append("_").append(addr.getSubAdminArea()).append("_").append(addr.getSubLocality()).append("_")
                        .append(addr.getSubThoroughfare()).append("_").append(addr.getPostalCode()).append("_").append(addr.getCountryCode()).append("_");
                // Six fields are joined with no separator, and null fields are skipped. For
                // example, country "A", admin area null and locality "B" give "AB".
                address = (addr.getCountryName()==null?"":addr.getCountryName()) + (addr.getAdminArea()==null?"":addr.getAdminArea())
                        + (addr.getLocality()==null?"":addr.getLocality()) + (addr.getSubLocality()==null?"":addr.getSubLocality())
                        + (addr.getThoroughfare()==null?"":addr.getThoroughfare()) + (addr.getFeatureName()==null?"":addr.getFeatureName());
                System.out.println("" + address);
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("err:" + e.toString());

        }

        return address;
    }

    /**
     * Does nothing when no record is stored. The title is "name,dateTime" and the content is
     * "plate,address". An empty address becomes the coordinates, so lat 22.5 and lng 114.0 give
     * "(22.5,114.0)".
     */
    public static void createNotification(String address){
        if(mAlarmPushInfo == null){
            Log.e(TAG," createNotification mAlarmPushInfo == null");
            return;
        }
        if(TextUtils.isEmpty(address)){
            address = "(" + mAlarmPushInfo.lat +","+mAlarmPushInfo.lng +")";
        }
        String title = mAlarmPushInfo.alarmTypeName + "," + mAlarmPushInfo.dateTime;
        String content = mAlarmPushInfo.plateIdNo+","+address;
        WebSocketUtil.createNotification(GViewerApp.app(), title, content);

    }

    /**
     * Takes longitude first and latitude second, and picks the URL by map setting. The network
     * call runs on a new thread, which Android requires when the caller is the main thread, and
     * join then blocks the caller until it finishes. The result can be null if the join is
     * interrupted or the Google reply has no results.
     */
    public static String getCurrentAddress(String lng, String lat) {
        String url = "";
        if(GViewerApp.app().isMapBaidu()){
            url = getBaiduUrl(lng,lat);
        }else{
            url = getGoogleUrl(GViewerApp.app().isCn(),lng,lat);
        }

        if(TextUtils.isEmpty(url)){
            Log.e("ddd","url is null");
            return "";
        }
        final String[] addressStr = new String[1];
        final String finalUrl = url;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                addressStr[0] = getAddress(finalUrl);
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return addressStr[0];
    }
    /**
     * 获取google逆地理编码请求地址
     *
     * @param lng 经度
     * @param lat 纬度
     */
    public static String getGoogleUrl(boolean isChina,String lng, String lat) {
        // Both hosts receive latitude before longitude. The language tag joins the app's language
        // and country with a hyphen, for example "zh-CN".
        if(!isChina)
            return "http://maps.google.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=false&language="+GViewerApp.app().getLanguage()+"-"+GViewerApp.app().getCountry();
        else
            return "http://ditu.google.cn/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=false&language="+GViewerApp.app().getLanguage()+"-"+GViewerApp.app().getCountry();
    }

    /**
     * 获取百度逆地理编码请求地址
     *
     * @param lng 经度
     * @param lat 纬度
     */
    public static String getBaiduUrl(String lng, String lat) {
        // Latitude comes before longitude in location, which matches the order the caller passes
        // them in.
        return "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&output=json&location=" + lat + "," + lng;
    }


    /**
     * Performs a blocking GET, reads the body as UTF-8 lines and parses it by map setting. Baidu
     * gives result.formatted_address or an empty string. Google gives the first entry of results,
     * but returns null when results is empty or that entry has no formatted_address. Protocol, IO
     * and JSON errors all give an empty string.
     */
    public static String getAddress(String url) {

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);
        StringBuilder builder = new StringBuilder();
        try {
            HttpResponse response = httpClient.execute(getRequest);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
                reader.close();
            }

            // A response with no entity leaves the builder empty, and parsing "" throws
            // JSONException, which ends in an empty string.
            JSONObject jsonObject = new JSONObject(builder.toString());
            Log.e("ddd","----------0------"+builder.toString());
            if(GViewerApp.app().isMapBaidu()){
                if(!jsonObject.has("result")){
                    Log.e("ddd","----------1------");
                    return "";
                }else{
                    JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                    if(!jsonObject1.has("formatted_address")){
                        Log.e("ddd","----------2------");
                        return "";
                    }
                    Log.e("ddd","----------3------");
                    return jsonObject1.getString("formatted_address");
                }
            }else{
                if(!jsonObject.has("results")){
                    return "";
                }else{
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    if(jsonArray.length() == 0){
                        return null;
                    }
                    JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                    if(jsonObject1.has("formatted_address")){
                        return jsonObject1.getString("formatted_address");
                    }
                    return null;
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs after any return inside the try has been evaluated, so every call shuts down
            // its own client.
            httpClient.getConnectionManager().shutdown();
        }

        return "";
    }
}
