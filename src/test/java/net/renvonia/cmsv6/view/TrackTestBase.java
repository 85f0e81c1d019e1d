package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.testing.AppTestBase;
import net.renvonia.testing.WebMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The track screens' tests: the search form as a user fills it, and the stand-in's track data. */
@Config(shadows = WebMap.Recording.class)
abstract class TrackTestBase extends AppTestBase {

    /** Opens the search form with the caller's search button, fills it, and hands its result back. */
    protected static void search(Activity caller, int searchButton, String vehiIdno, String date, String beg, String end) {
        caller.findViewById(searchButton).performClick();
        ShadowActivity shadowCaller = shadowOf(caller);
        ShadowActivity.IntentForResult started = shadowCaller.getNextStartedActivityForResult();
        assertEquals(TrackSearchActivity.class.getName(), started.intent.getComponent().getClassName());
        TrackSearchActivity form = Robolectric.buildActivity(TrackSearchActivity.class, started.intent).setup().get();
        fill(form, vehiIdno, date, beg, end);
        form.findViewById(R.id.track_search_btn_ok).performClick();
        assertTrue(form.isFinishing());
        shadowCaller.receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /** Picks the vehicle, the date (yyyy-MM-dd) in the date dialog and, when given, the times (HH:mm) in theirs. */
    protected static void fill(TrackSearchActivity form, String vehiIdno, String date, String beg, String end) {
        Spinner vehicles = form.findViewById(R.id.track_search_sp_vehicle);
        for (int i = 0; i < vehicles.getCount(); i++)
            if (((GViewerApp) form.getApplication()).getVehiList().get(i).getVehiIDNO().equals(vehiIdno))
                vehicles.setSelection(i);
        form.findViewById(R.id.track_search_tv_date).performClick();
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.parse(date);
        dateDialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickTime(form, R.id.track_search_tv_begin, beg);
        pickTime(form, R.id.track_search_tv_end, end);
    }


    private static void pickTime(TrackSearchActivity form, int field, String time) {
        if (time == null)
            return;
        form.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        String[] hm = time.split(":");
        dialog.updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ the stand-in's data

    protected static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    /**
     * The data's entries of the array whose device is one of the vehicle's and whose time key lies in [beg, end],
     * by time.
     */
    protected List<JsonObject> select(String array, String timeKey, String vehiIdno, String beg, String end) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (server.getData()) {
            List<String> devices = null;
            for (JsonElement v : server.getData().getAsJsonArray("vehicles"))
                if (str(v.getAsJsonObject(), "vehiIDNO").equals(vehiIdno))
                    devices = Arrays.asList(str(v.getAsJsonObject(), "devIdnos").split(","));
            for (JsonElement e : server.getData().getAsJsonArray(array)) {
                JsonObject o = e.getAsJsonObject();
                String time = str(o, timeKey);
                if (devices.contains(str(o, "devIdno")) && time.compareTo(beg) >= 0 && time.compareTo(end) <= 0)
                    out.add(o.deepCopy());
            }
        }
        out.sort((a, b) -> str(a, timeKey).compareTo(str(b, timeKey)));
        return out;
    }

    /** The vehicle's track history segments in the data (all days). */
    protected List<JsonObject> segments(String vehiIdno) {
        return select("trackHistory", "startTime", vehiIdno, "", "~");
    }
}
