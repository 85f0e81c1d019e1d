/*
 * Robolectric tests that check GpsUtil's texts against the app's string resources, so they hold
 * for any locale's wording. They cover speed and mileage in both units, the eight-point heading,
 * and the status and alarm lists.
 */
package net.renvonia.cmsv6.util;

import com.fenranor.iCarViewUS.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The status rules: speed km/h x10, mileage in metres, status1 bit0 GPS valid / bit1 ACC, status2 alarm bits. */
@RunWith(RobolectricTestRunner.class)
public class GpsUtilTest {
    private final GViewerApp app = (GViewerApp) RuntimeEnvironment.getApplication();

    @Test
    public void speedAndMileageFollowTheSpeedUnit() {
        app.setSpeedUnit(SettingActivity.SPEED_UNIT_KM);
        // 605 is in tenths of km/h and shows as 60.5. 1244778 metres shows as 1244.8 km, rounded
        // to one decimal.
        assertEquals("60.5 " + app.getString(R.string.gps_unit_kmh), GpsUtil.getSpeedString(app, 605, 1));
        assertEquals("1244.8 " + app.getString(R.string.gps_unit_km), GpsUtil.getLiChengString(app, 1244778));
        app.setSpeedUnit(SettingActivity.SPEED_UNIT_MILE);
        // In miles the same raw values give 37.6 mph and 773.2 miles. Bit 0 is set in both 1 and
        // 3, so neither call shows invalid.
        assertEquals("37.6 " + app.getString(R.string.gps_unit_mph), GpsUtil.getSpeedString(app, 605, 3));
        assertEquals("773.2 " + app.getString(R.string.gps_unit_mile), GpsUtil.getLiChengString(app, 1244778));
        // A speed without a valid position says so.
        assertEquals("0.0 " + app.getString(R.string.gps_unit_mph) + " " + app.getString(R.string.gps_status_invalid),
                GpsUtil.getSpeedString(app, 0, 2));
    }

    @Test
    public void headingIsTheNearestOfEightDirections() {
        // Each direction spans 22.5° either side: 22 is still north and 23 is northeast, while 337
        // is northwest and 338 is north again.
        int[][] cases = {{0, R.string.gps_dir_north}, {22, R.string.gps_dir_north}, {23, R.string.gps_dir_northeast},
                {90, R.string.gps_dir_east}, {180, R.string.gps_dir_south}, {236, R.string.gps_dir_southwest},
                {337, R.string.gps_dir_northwest}, {338, R.string.gps_dir_north}, {359, R.string.gps_dir_north}};
        for (int[] c : cases) {
            // The degree value is used as the assertion message, so a failure names the heading.
            assertEquals(c[0] + "°", app.getString(c[1]), GpsUtil.getHuangXiangString(app, c[0]));
        }
    }

    @Test
    public void statusTextsFollowTheStatusBits() {
        // status2 0x0F sets the four lowest alarm bits, which are listed in bit order. status1 3
        // means a valid position with ACC on, and speed 605 makes the vehicle driving.
        String[] driving = GpsUtil.parseStatusInfo(app, 3, 0x0F, 0, 605);
        assertArrayEquals(new String[]{
                app.getString(R.string.gps_alarm_emergency) + "," + app.getString(R.string.gps_alarm_overspeed) + ","
                        + app.getString(R.string.gps_alarm_fatigue) + "," + app.getString(R.string.gps_alarm_low_voltage),
                app.getString(R.string.gps_status_acc_on) + "," + app.getString(R.string.gps_status_driving)}, driving);
        // With status1 0 the position is invalid and ACC is off. Alarm bit 1 alone gives
        // overspeed, and the parked value 3725 renders as 1h2min.
        String[] parked = GpsUtil.parseStatusInfo(app, 0, 0x02, 3725, 0);
        assertArrayEquals(new String[]{app.getString(R.string.gps_alarm_overspeed),
                app.getString(R.string.gps_status_invalid) + "," + app.getString(R.string.gps_status_acc_off) + ","
                        + app.getString(R.string.gps_status_parked, "1h2min")}, parked);
    }
}
