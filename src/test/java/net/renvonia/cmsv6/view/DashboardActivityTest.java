/*
 * Tests the driving-statistics dashboard for one device. Opening it requests today's range; a
 * search dialog then sets start and end through date pickers. The shown distance, alarm counts,
 * score ring and seek bars are compared with sums and averages computed from that device's
 * statistics rows in the server's data. open sets activity and progress, and search waits on that
 * same progress dialog, so open must run first. Other cases cover a start date after the end and
 * an unreachable server.
 */
package net.renvonia.cmsv6.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renvonia.cmsv6.view.ui.CustomSeekBar;
import net.renvonia.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardActivityTest extends AppTestBase {
    /**
     * Passed as the devIdno extra and expected in the request query.
     */
    private static final String DEV = "100001";

    private DashboardActivity activity;
    private Dialog progress;
    private final List<JsonObject> rows = new ArrayList<>();

    /** Signs in and opens the dashboard of the device; waits for today's reply. */
    private void open() {
        signIn();
        activity = Robolectric.buildActivity(DashboardActivity.class, new Intent().putExtra("devIdno", DEV)).setup().get();
        // The latest dialog right after setup is taken to be the progress dialog, and every later
        // wait uses it.
        progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // LocalDate.now() prints as yyyy-MM-dd, so this matches the query for today as both begin
        // and end.
        String today = "begintime=" + LocalDate.now() + "&endtime=" + LocalDate.now() + "&devIdno=" + DEV;
        assertTrue(server.getRequestLines().stream().anyMatch(line -> line.contains(today)));
    }

    /** Opens the search dialog, picks both dates with the date dialog, presses search; returns the dialog. */
    private Dialog search(String start, String end) {
        activity.findViewById(R.id.rl_search_dashboard).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        for (int row : new int[]{R.id.ll_start_time, R.id.ll_end_time}) {
            search.findViewById(row).performClick();
            LocalDate date = LocalDate.parse(row == R.id.ll_start_time ? start : end);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The picker counts months from 0, so the month value is reduced by one.
            picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the picker's date callback before the next row opens its own picker.
            shadowOf(Looper.getMainLooper()).idle();
        }
        search.findViewById(R.id.rl_search_time).performClick();
        waitFor(() -> !progress.isShowing());
        return search;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int bar(int id) {
        return ((CustomSeekBar) activity.findViewById(id)).getProgress();
    }

    private double sum(String key) {
        return rows.stream().mapToDouble(r -> r.get(key).getAsDouble()).sum();
    }

    private int score(String key) {
        // The average per row, scaled by ten and rounded. For example, rows averaging 8.46 give
        // round(84.6) = 85, which is the scale the bars and the ring use.
        return (int) Math.round(sum(key) / rows.size() * 10);
    }

    /** The texts the general-score ring draws. */
    private List<String> ring() {
        List<String> texts = new ArrayList<>();
        // A Canvas subclass records every drawText call instead of drawing, which exposes the
        // ring's texts.
        activity.findViewById(R.id.view_common).draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void aRangeShowsItsStatisticsAndARangeWithoutShowsZeros() {
        open();
        // "9" and "0" serve as starting min and max: any yyyy-MM-dd date whose year starts with 1
        // to 8 sorts between them.
        String first = "9", last = "0";
        synchronized (server.getData()) {
            for (JsonElement e : server.getData().getAsJsonArray("statistics")) {
                JsonObject row = e.getAsJsonObject();
                String date = row.get("date").getAsString();
                if (row.get("devIdno").getAsString().equals(DEV)) {
                    rows.add(row);
                    // ISO dates compare as strings in calendar order.
                    first = date.compareTo(first) < 0 ? date : first;
                    last = date.compareTo(last) > 0 ? date : last;
                }
            }
        }
        assertFalse(search(first, last).isShowing());
        // Mileage is summed in metres and shown in kilometres with one decimal, using Locale.US
        // for the decimal point. For example, 12345 gives "12.3KM".
        assertEquals(String.format(Locale.US, "%.1fKM", sum("mileage") / 1000), text(R.id.tv_distance));
        assertEquals(String.valueOf((int) sum("EcoNum")), text(R.id.tv_environmental_frequency));
        // The alarm frequency is expected to be the eco count plus the security count.
        assertEquals(String.valueOf((int) (sum("EcoNum") + sum("securityNum"))), text(R.id.tv_alarm_frequency));
        // A general score of 85 is drawn as "8.5".
        assertTrue(ring().contains(String.valueOf(score("General") / 10.0)));
        // Quick turn shows the turn score, quick deceleration the brake score.
        assertEquals(score("urgencyTurnScore"), bar(R.id.seek_quick_turn_alarm));
        assertEquals(score("urgencyBrakeScore"), bar(R.id.seek_quick_deceleration_alarm));

        // The day before the earliest row has no statistics, so every figure must fall back to
        // zero.
        String before = LocalDate.parse(first).minusDays(1).toString();
        search(before, before);
        assertEquals("0.0KM", text(R.id.tv_distance));
        assertEquals("0", text(R.id.tv_alarm_frequency));
        assertEquals(0, bar(R.id.seek_quick_turn_alarm));
        assertTrue(ring().contains("0"));
    }

    @Test
    public void aStartAfterTheEndIsRefusedAndAFailedRequestSaysSo() throws Exception {
        open();
        int requests = server.getRequestLines().size();
        Dialog dialog = search("2026-12-01", "2026-11-30");
        // The refusal shows a toast, leaves the dialog open and sends no request.
        assertEquals(activity.getString(R.string.select_time_compare), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(requests, server.getRequestLines().size());

        // The platform unreachable: the wait ends (search waits for it) with the failure.
        try (ServerSocket socket = new ServerSocket(0)) {
            app().setServerAddress("http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        search("2026-12-01", "2026-12-01");
        assertEquals(activity.getString(R.string.string_processing_failure), ShadowToast.getTextOfLatestToast());
    }
}
