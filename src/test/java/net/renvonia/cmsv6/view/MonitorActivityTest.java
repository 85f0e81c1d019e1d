/*
 * Checks the live monitor on the web map against the running server. WebMap lists every URL and
 * script the web view was sent, which shows which vehicles were placed on the map and which one
 * was last selected. The tests step through vehicles with the next and previous buttons, set the
 * poll interval and change a device's status to see it reach the screen and the map. They also
 * pick a vehicle from the vehicle list. Each test first calls openMonitor, which sets the monitor
 * field that every view lookup uses.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.renvonia.cmsv6.map.MapWebView;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;
import net.renvonia.testing.WebMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MonitorActivityTest extends MonitorTestBase {

    @Test
    public void monitorShowsTheVehiclesMovesBetweenThemAndPollsTheirStatus() {
        openMonitor();
        // The scripts come back in the order they were sent, so the map page must come first, on
        // the signed-in server.
        List<String> scripts = WebMap.urls(webView());
        assertEquals("http://" + serverText() + MapWebView.MAP_URL, scripts.get(0));
        List<VehicleInfo> vehicles = app().getVehiList();
        for (VehicleInfo v : vehicles) {
            // On the map: the vehicles with a valid position (status1 bit 0), at it.
            JsonObject status = dataStatus(v.getDevIdnos());
            // Bit 0 of status1 gives the expected count: status1 3 gives 3 & 1 = 1 insert and one
            // update, and status1 2 gives none.
            int onMap = status.get("status1").getAsInt() & 1;
            assertEquals(onMap, WebMap.count(scripts, "javascript:insertVehicle('" + v.getVehiIDNO() + "')"));
            // Only the part up to the mapJingDu and mapWeiDu values is matched, so the angle and
            // text after it don't change the count.
            assertEquals(onMap, WebMap.count(scripts, "javascript:updateVehicle('" + v.getVehiIDNO() + "','"
                    + str(status, "mapJingDu") + "','" + str(status, "mapWeiDu") + "',"));
        }
        // The third vehicle has no valid position, which the toast and the empty GPS time below
        // depend on.
        VehicleInfo first = vehicles.get(0), dvr = vehicles.get(2);
        assertShown(first);
        assertEquals(str(dataStatus(first.getDevIdnos()), "gpsTime"), text(R.id.map_text_gps_time));

        monitor.findViewById(R.id.map_btn_next_device).performClick();
        assertShown(vehicles.get(1));
        monitor.findViewById(R.id.map_btn_next_device).performClick();
        // A vehicle without a valid position still takes the title, but its GPS time is cleared
        // and a toast shows its name, two spaces and the gpsUnvalid text.
        assertEquals(dvr.getVehiName(), text(R.id.map_text_dev_name));
        assertEquals("", text(R.id.map_text_gps_time));
        assertEquals(dvr.getVehiName() + "  " + monitor.getString(R.string.gpsUnvalid), ShadowToast.getTextOfLatestToast());
        // Next from the third vehicle wraps to the first, and previous from the first wraps back
        // to the third.
        monitor.findViewById(R.id.map_btn_next_device).performClick();
        assertShown(first);
        monitor.findViewById(R.id.map_btn_prev_device).performClick();
        assertEquals(dvr.getVehiName(), text(R.id.map_text_dev_name));
        monitor.findViewById(R.id.map_btn_next_device).performClick();
        assertShown(first);

        // The user picks 5 s; it is kept and the countdown runs from it.
        monitor.findViewById(R.id.map_btn_flash_speed).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first item of the interval dialog is 5 plus the seconds text; choosing it closes the
        // dialog and saves 5 under flash_interval.
        assertEquals("5 " + monitor.getString(R.string.second), shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertFalse(dialog.isShowing());
        assertEquals(5, prefs().getInt("flash_interval", 0));
        waitFor(() -> "5 ".equals(text(R.id.map_text_timer)));

        // The device moves before the countdown reaches zero; the poll shows it.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String time;
        JsonObject status;
        // The server answers polls from this data on its own thread, so every change is made under
        // its lock and a poll sees either none of them or all of them.
        synchronized (server.getData()) {
            status = dataStatus(first.getDevIdnos());
            // Adding 30 s gives a gpsTime the screen has not shown yet, so seeing it proves a poll
            // ran; the same pattern writes it back.
            time = LocalDateTime.parse(status.get("gpsTime").getAsString(), format).plusSeconds(30).format(format);
            status.addProperty("gpsTime", time);
            // The speed is kept in tenths: 605 shows as 60.5 with the km/h unit, as the expected
            // text below spells out.
            status.addProperty("speed", 605);
            status.addProperty("status1", 3);
            status.addProperty("parkTime", 0);
        }
        // ...and the countdown restarts after it.
        waitFor(() -> time.equals(text(R.id.map_text_gps_time))
                && monitor.getString(R.string.map_flash).equals(text(R.id.map_text_flash)));
        assertEquals(first.getVehiName(), text(R.id.map_text_dev_name));
        String speed = "60.5 " + monitor.getString(R.string.gps_unit_kmh);
        // huangXiang is divided by 45 and rounded: 100 gives 2.22, sent as 2; 160 gives 3.56, sent
        // as 4.
        int angle = Math.round(status.get("huangXiang").getAsInt() / 45f);
        // icon 2: moving (GpsUtil's state numbers for the web map)
        assertEquals("javascript:updateVehicle('" + first.getVehiIDNO() + "','" + status.get("mapJingDu").getAsString()
                + "','" + status.get("mapWeiDu").getAsString() + "'," + angle + ",2,'" + speed + "','" + time + "','"
                + time + "</br>" + speed + "</br>')", lastJs());
    }

    @Test
    public void aFailedPollRestartsTheCountdownFromTheSavedInterval() throws Exception {
        // Saved before the monitor opens, so the countdown starts at 5 without going through the
        // dialog.
        prefs().edit().putInt("flash_interval", 5).commit();
        openMonitor();
        server.shutdown();
        // Waiting for the timer to leave 5 first stops the next wait from passing on the starting
        // value.
        waitFor(() -> !"5 ".equals(text(R.id.map_text_timer)));
        waitFor(() -> "5 ".equals(text(R.id.map_text_timer))
                && monitor.getString(R.string.map_flash).equals(text(R.id.map_text_flash)));
    }

    @Test
    public void theVehicleListSelectsAVehicleInTheMonitor() {
        openMonitor();
        monitor.findViewById(R.id.map_iv_search).performClick();
        // Robolectric only records the intent, so the list activity is built here from it.
        ShadowActivity.IntentForResult started = shadowOf(monitor).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), started.intent.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
        ListView listView = list.findViewById(R.id.device_list_lv);
        List<VehicleInfo> vehicles = app().getVehiList();
        assertEquals(vehicles.size(), listView.getAdapter().getCount());
        for (int i = 0; i < vehicles.size(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            assertEquals(vehicles.get(i).getVehiName(), ((TextView) row.findViewById(R.id.item_device_tv_name)).getText());
            boolean online = dataStatus(vehicles.get(i).getDevIdnos()).get("online").getAsInt() == 1;
            assertEquals(list.getString(online ? R.string.device_list_online : R.string.device_list_offline),
                    ((TextView) row.findViewById(R.id.item_device_tv_online)).getText().toString());
        }

        VehicleInfo chosen = vehicles.get(1);
        listView.performItemClick(null, 1, listView.getAdapter().getItemId(1));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Pausing and resuming the monitor stands for the list closing over it; only then is the
        // chosen vehicle checked.
        pauseAndResume(monitor);
        assertShown(chosen);
    }

    /**
     * A vehicle counts as shown when its name is in the title and the last script selected it on
     * the map.
     */
    private void assertShown(VehicleInfo vehicle) {
        assertEquals(vehicle.getVehiName(), text(R.id.map_text_dev_name));
        assertEquals("javascript:selectVehicleEx('" + vehicle.getVehiIDNO() + "');", lastJs());
    }
}
