/*
 * Tests VehiDetailActivity, which shows one device's details in one of three panels chosen by its
 * device type. The first test steps through the monitor screen's devices with the next-device
 * button. For each one it opens the detail from the intent of a tap on the device name and
 * compares the panel's fields with the test server's status and vehicle data. The second test
 * starts the detail directly with address lookup on and waits for the geocoded address.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonObject;

import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VehiDetailActivityTest extends MonitorTestBase {
    /**
     * Detail screen opened last; value() reads from it, so it must be set before any value is
     * read.
     */
    private VehiDetailActivity detail;

    @Test
    public void tappingTheNameShowsThePanelOfTheDeviceType() {
        openMonitor();
        List<VehicleInfo> vehicles = app().getVehiList();

        // The first three vehicles are expected to open the vehicle, person and DVR panels, in
        // that order.
        VehicleInfo vehicle = vehicles.get(0);
        JsonObject data = dataStatus(vehicle.getDevIdnos());
        openDetail(vehicle, R.id.vehi_detail_layout_vehi);
        assertEquals(vehicle.getDevIdnos(), value(R.id.vehi_detail_idno_value));
        assertEquals(data.get("gpsTime").getAsString(), value(R.id.vehi_detail_time_value));
        // The data file gives liCheng 1244778, speed 0, huangXiang 236, ACC off and parkTime 18030 s, and no alarm.
        assertEquals("1244.8 km", value(R.id.vehi_detail_licheng_value));
        // Speed is shown with one decimal, and heading 236 is shown as "Southwest".
        assertEquals("0.0 km/h (Southwest)", value(R.id.vehi_detail_speed_value));
        assertEquals("", value(R.id.vehi_detail_alarm_value));
        // parkTime 18030 s is 300 minutes and 30 seconds, so it is shown as 5h0min, with the
        // seconds dropped.
        assertEquals("ACC off,Parked 5h0min", value(R.id.vehi_detail_status_value));
        JsonObject v = vehicle(vehicle.getVehiIDNO());
        assertEquals(str(v, "driverName"), value(R.id.vehi_detail_driver_value));
        assertEquals(str(v, "driverTele"), value(R.id.vehi_detail_tele_value));
        assertEquals(str(v, "vehiCompany"), value(R.id.vehi_detail_company_value));
        assertEquals(position(data), value(R.id.vehi_detail_address_value));

        // The next-device button moves the monitor on to vehicles.get(1), whose name openDetail
        // then expects.
        monitor.findViewById(R.id.map_btn_next_device).performClick();
        VehicleInfo person = vehicles.get(1);
        data = dataStatus(person.getDevIdnos());
        openDetail(person, R.id.vehi_detail_layout_person);
        assertEquals(data.get("gpsTime").getAsString(), value(R.id.person_time_value));
        v = vehicle(person.getVehiIDNO());
        assertEquals(str(v, "driverTele"), value(R.id.person_tele_value));
        assertEquals(str(v, "vehiCompany"), value(R.id.person_address_value));
        assertEquals(position(data), value(R.id.person_position_value));

        monitor.findViewById(R.id.map_btn_next_device).performClick();
        VehicleInfo dvr = vehicles.get(2);
        openDetail(dvr, R.id.vehi_detail_layout_dvr);
        v = vehicle(dvr.getVehiIDNO());
        assertEquals(str(v, "driverName"), value(R.id.dvr_linkman_value));
        assertEquals(str(v, "driverTele"), value(R.id.dvr_tele_value));
        assertEquals(str(v, "vehiCompany"), value(R.id.dvr_address_value));
    }

    @Test
    public void withAddressLookupTheVehicleShowsTheAddressOfItsPosition() {
        // Baidu map (type 2): the screen asks the Baidu geocoder, which the stand-in answers as the proxy.
        prefs().edit().putBoolean("geo_address", true).putInt("map_type", GViewerApp.MAP_TYPE_BAIDU).commit();
        signIn();
        VehicleInfo vehicle = app().getVehiList().get(0);
        JsonObject data = dataStatus(vehicle.getDevIdnos());
        // jingDu and weiDu are in millionths of a degree; addressAt takes latitude first.
        String address = addressAt(data.get("weiDu").getAsInt() / 1e6, data.get("jingDu").getAsInt() / 1e6);
        // The intent MonitorActivity.showDetail builds.
        Intent intent = new Intent(app(), VehiDetailActivity.class).putExtra("devIdno", vehicle.getVehiIDNO());
        detail = Robolectric.buildActivity(VehiDetailActivity.class, intent).setup().get();
        // The address comes back from a lookup, so it is polled instead of read once.
        waitFor(() -> address.equals(value(R.id.vehi_detail_address_value)));
    }

    private void openDetail(VehicleInfo vehicle, int panel) {
        // The monitor must be showing this device's name before its tap intent is taken.
        assertEquals(vehicle.getVehiName(), text(R.id.map_text_dev_name));
        monitor.findViewById(R.id.map_text_dev_name).performClick();
        Intent intent = shadowOf(monitor).getNextStartedActivity();
        detail = Robolectric.buildActivity(VehiDetailActivity.class, intent).setup().get();
        assertEquals(vehicle.getVehiName(), value(R.id.vehi_detail_textview_title));
        // Exactly the panel for the device's type is visible; the other two are gone.
        for (int id : new int[]{R.id.vehi_detail_layout_vehi, R.id.vehi_detail_layout_person, R.id.vehi_detail_layout_dvr}) {
            assertEquals(id == panel ? View.VISIBLE : View.GONE, detail.findViewById(id).getVisibility());
        }
    }

    private String value(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** What the screen shows without address lookup: latitude,longitude (the map coordinates, GPS correction on). */
    private static String position(JsonObject data) {
        // Latitude comes first, taken as the map coordinate strings with no reformatting.
        return data.get("mapWeiDu").getAsString() + "," + data.get("mapJingDu").getAsString();
    }
}
