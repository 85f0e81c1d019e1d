/*
 * Checks the settings tab. Choosing miles must be saved and must change the units shown in a
 * vehicle's details. A chosen map type must be saved and stay in use after logging out and signing
 * in again. Logging out must stop the alarm service, finish the main screen and open the sign-in
 * screen without automatic sign-in.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.websocket.WebSocketService;
import net.renvonia.testing.AppTestBase;
import net.renvonia.testing.TabShadows;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestBase {

    private MainActivity main;

    /** Signs in and opens the settings tab of the main screen. */
    private SettingActivity openSettings() {
        main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
        // Tab 4 is the settings tab.
        main.getTabHost().setCurrentTab(4);
        return (SettingActivity) TabShadows.STARTED.get("setting");
    }

    @Test
    public void theSpeedUnitChangesTheSpeedShownInTheVehicleDetails() {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.rb_setting_speed_mile).performClick();
        // The value is saved both in the preferences and on the app object, which other screens
        // read.
        assertEquals(SettingActivity.SPEED_UNIT_MILE, prefs().getInt("speed_unit", SettingActivity.SPEED_UNIT_KM));
        assertEquals(SettingActivity.SPEED_UNIT_MILE, app().getSpeedUnit());

        // The vehicle details as the monitor starts them.
        Activity detail = Robolectric.buildActivity(VehiDetailActivity.class,
                new Intent().putExtra("devIdno", "TRUCK-01")).setup().get();
        String speed = ((TextView) detail.findViewById(R.id.vehi_detail_speed_value)).getText().toString();
        String mileage = ((TextView) detail.findViewById(R.id.vehi_detail_licheng_value)).getText().toString();
        assertTrue(speed, speed.contains(" " + app().getString(R.string.gps_unit_mph)));
        assertTrue(mileage, mileage.endsWith(" " + app().getString(R.string.gps_unit_mile)));
    }

    @Test
    public void theSavedMapTypeIsUsedAtTheNextSignInAfterLogOut() {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.rb_setting_map_baidu).performClick();
        assertEquals(GViewerApp.MAP_TYPE_BAIDU, prefs().getInt("map_type", 0));
        assertEquals(GViewerApp.MAP_TYPE_BAIDU, app().getMapType());

        setting.findViewById(R.id.btn_setting_logout).performClick();
        // The alarm service, signed in as this account, stops; the next sign-in starts it again.
        assertEquals(WebSocketService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The default of true means the check fails if the extra is missing; it passes only when
        // auto_login is set to false.
        assertFalse(started.getBooleanExtra("auto_login", true));
        assertTrue(main.isFinishing());

        // A new run of the app starts with its default map type; the sign-in gives it the saved one.
        app().setMapType(GViewerApp.MAP_TYPE_GOOGLE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        typeLogin(login, "demo", "demo123", serverText());
        // runSplash plays out the splash screen after sign-in and returns its result code.
        assertEquals(Activity.RESULT_OK, runSplash(login));
        assertEquals(GViewerApp.MAP_TYPE_BAIDU, app().getMapType());
    }
}
