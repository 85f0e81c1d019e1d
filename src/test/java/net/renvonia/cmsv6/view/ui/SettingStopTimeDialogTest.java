/*
 * Checks SettingStopTimeDialog's value handling and its two buttons, using a dialog built on the
 * Robolectric application with a listener that records the id of each clicked view.
 */
package net.renvonia.cmsv6.view.ui;

import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingStopTimeDialogTest {

    @Test
    public void blankInputGivesZeroAndBothButtonsCallTheListener() {
        List<Integer> clicked = new ArrayList<>();
        SettingStopTimeDialog dialog = new SettingStopTimeDialog(RuntimeEnvironment.getApplication(),
                v -> clicked.add(v.getId()));
        // Text that is blank after trimming reads back as "0", and spaces around a number are
        // trimmed away.
        dialog.setSettingTime("   ");
        assertEquals("0", dialog.getSettingTime());
        dialog.setSettingTime(" 15 ");
        assertEquals("15", dialog.getSettingTime());
        // The int overload gives the same text as typing the number.
        dialog.setSettingTime(30);
        assertEquals("30", dialog.getSettingTime());

        dialog.findViewById(R.id.btn_setting_stop_time_cancel).performClick();
        dialog.findViewById(R.id.btn_setting_stop_time_confirm).performClick();
        // Both buttons reach the one listener, in the order they were clicked.
        assertEquals(List.of(R.id.btn_setting_stop_time_cancel, R.id.btn_setting_stop_time_confirm), clicked);
    }
}
