/*
 * Drives the alarm list screen against the server that AppTestBase runs. It searches by plate and
 * day, then checks ten-row pages, pull-up and pull-down gestures, recovery from a refused or lost
 * page request, handling an alarm, the detail screen with image or video evidence, and an empty
 * result. Expected values are read back from the server's data rather than written into the tests.
 * openList signs in before the activity is built, search fills the search form, and pull fakes a
 * drag. openDetails and openEvidence walk from list to details to viewer by building each next
 * activity from the intent the previous one started.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;

import net.renvonia.cmsv6.bean.AlarmBean;
import net.renvonia.cmsv6.view.refresh.PullToRefreshView;
import net.renvonia.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmListTest extends AppTestBase {

    /** The stand-in's alarms of TRUCK-01 (device 100001), newest first as listed. */
    private List<JsonObject> truckAlarms() {
        List<JsonObject> alarms = select("alarms", "time", "TRUCK-01", "", "~");
        // Sorts on the time string in descending order; this matches newest-first order because
        // the "yyyy-MM-dd HH:mm..." form sorts the same as text and as time.
        alarms.sort((a, b) -> str(b, "time").compareTo(str(a, "time")));
        return alarms;
    }

    private AlarmListActivity openList() {
        signIn();
        return Robolectric.buildActivity(AlarmListActivity.class).setup().get();
    }

    /** Searches TRUCK-01 on the day ("yyyy-MM-dd HH:mm...") through the search icon, in that minute only when asked. */
    private static void search(AlarmListActivity list, String time, boolean minute) {
        // In a "yyyy-MM-dd HH:mm:ss" time, characters 0 to 10 are the day and 11 to 16 are
        // "HH:mm". The same minute is passed as both start and end, which narrows the search to
        // that one minute. When minute is false, both bounds are null and the whole day is
        // searched.
        String hm = minute ? time.substring(11, 16) : null;
        search(list, R.id.iv_view_search, "TRUCK-01", time.substring(0, 10), hm, hm);
    }

    private static ListView rows(AlarmListActivity list) {
        return list.findViewById(R.id.lv_view_data);
    }

    private static String text(ListView lv, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row, so the text read is what the
        // adapter binds for that position, whatever the ListView has on screen.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    /** A finger drag over the pull view: down, past the touch slop, dy further, up. */
    private static void pull(AlarmListActivity list, int dy) {
        // Pending main-thread work runs first, so the view's size and any queued list updates are
        // settled before the drag's coordinates are taken.
        shadowOf(Looper.getMainLooper()).idle();
        View view = list.findViewById(R.id.pull_refresh_view);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // The first move goes 20 px in the drag's direction to pass the touch slop, the second
        // reaches y + dy, and the up event repeats that point. For example, with dy = -300 on an
        // 800 px tall view the points are 400, 380, 100, 100, which is a pull up.
        float[] ys = {y, y + Math.signum(dy) * 20, y + dy, y + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x, ys[i], 0));
    }

    @Test
    public void aSearchListsTheAlarmsPageByPage() throws Exception {
        List<JsonObject> alarms = truckAlarms();
        // Between 11 and 19 alarms means exactly two pages of ten, a full one and a partial one.
        // That is what lets the later count reach alarms.size() after a single appended page.
        assertTrue(alarms.size() > 10 && alarms.size() < 20);
        AlarmListActivity list = openList();
        search(list, str(alarms.get(0), "time"), false);
        ListView lv = rows(list);
        // The reply arrives asynchronously, so the test polls until the first page of ten rows is
        // bound.
        waitFor(() -> lv.getAdapter().getCount() == 10);
        assertTrue(shown(lv));
        // The first ten ids must match the newest-first order, which checks both the list's sort
        // and its page size.
        for (int i = 0; i < 10; i++)
            assertEquals(str(alarms.get(i), "id"), ((AlarmBean) lv.getAdapter().getItem(i)).getId());
        JsonObject newest = alarms.get(0);
        assertEquals(str(newest, "plateIDNO"), text(lv, 0, R.id.item_alarm_plate));
        assertEquals(str(newest, "alarmtype"), text(lv, 0, R.id.item_alarm_type));
        assertEquals(str(newest, "time"), text(lv, 0, R.id.item_alarm_time));
        assertEquals(list.getString(R.string.alarm_item_level, str(newest, "alarmlevel")), text(lv, 0, R.id.item_alarm_level));
        assertEquals(list.getString(R.string.alarm_item_unhandled), text(lv, 0, R.id.item_alarm_state));

        // A later page that fails keeps the rows on screen and is asked for again on the next pull.
        JsonObject demo = entry("accounts", "account", "demo");
        // The real clientid is saved so it can be restored after the account is changed to make
        // the server refuse the next page.
        String clientid = str(demo, "clientid");
        synchronized (server.getData()) {
            demo.addProperty("clientid", "none");
        }
        // Selecting the last loaded row puts the list at its end, so a pull up is read as a
        // request to load more.
        lv.setSelection(9);
        pull(list, -300);
        // The progress dialog closing marks the request as finished, whether it failed or
        // succeeded.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(lv));
        assertEquals(10, lv.getAdapter().getCount());
        synchronized (server.getData()) {
            demo.addProperty("clientid", clientid);
        }
        // So does one that the network loses, and the list takes pulls again.
        int port = server.getPort();
        // Stopping the server makes the next page request fail at the network level. Keeping the
        // port lets standIn restart a server on the address the app already uses.
        server.shutdown();
        pull(list, -300);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(10, lv.getAdapter().getCount());
        server = standIn(port);

        // Pulling up at the end appends the next page; an empty page stops loading more.
        lv.setSelection(9);
        pull(list, -300);
        // After one more page the list holds every alarm of the truck.
        waitFor(() -> lv.getAdapter().getCount() == alarms.size());
        lv.setSelection(lv.getAdapter().getCount() - 1);
        View footer = ((PullToRefreshView) list.findViewById(R.id.pull_refresh_view)).getFooterView();
        // The footer is still shown after the partial page; only the next, empty reply hides it,
        // and that ends loading more.
        assertEquals(View.VISIBLE, footer.getVisibility());
        pull(list, -300);
        waitFor(() -> footer.getVisibility() == View.GONE);

        // Pulling down at the top reloads the first page.
        lv.setSelection(0);
        // A positive dy drags downward, which at the top of the list reloads from the first page.
        pull(list, 300);
        waitFor(() -> lv.getAdapter().getCount() == 10);

        // The row's position and id are both 3. The started intent must carry that row's AlarmBean
        // under "alarmBean".
        lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
        Intent info = shadowOf(list).getNextStartedActivity();
        assertEquals(str(alarms.get(3), "id"), ((AlarmBean) info.getSerializableExtra("alarmBean")).getId());
    }

    private static void handle(ListView lv, int position) {
        lv.getAdapter().getView(position, null, lv).findViewById(R.id.item_alarm_handle).performClick();
        // Confirms the dialog that the handle button opens.
        press(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void handlingMarksTheAlarmHandledOnThePlatformAndAFailureDoesNot() {
        List<JsonObject> alarms = truckAlarms();
        AlarmListActivity list = openList();
        search(list, str(alarms.get(0), "time"), false);
        ListView lv = rows(list);
        waitFor(() -> lv.getAdapter().getCount() == 10);
        String handled = list.getString(R.string.alarm_item_handled);
        handle(lv, 0);
        waitFor(() -> handled.equals(text(lv, 0, R.id.item_alarm_state)));
        // Checks the server's own record, not just the label: handling sets handleflag to "2".
        assertEquals("2", str(truckAlarms().get(0), "handleflag"));

        // An alarm the platform no longer has is refused: the message shows and the row stays unhandled.
        synchronized (server.getData()) {
            // With the record gone from the server's data, the handle request for row 1 has
            // nothing to act on and is refused.
            server.getData().getAsJsonArray("alarms").remove(alarms.get(1));
        }
        handle(lv, 1);
        // The failure toast appears, and the row's label must not change to handled.
        waitFor(() -> list.getString(R.string.string_processing_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(list.getString(R.string.alarm_item_unhandled), text(lv, 1, R.id.item_alarm_state));
    }

    /** Searches the minute of the first alarm whose evidence has videos or none, and opens its details. */
    private AlarmInfoActivity openDetails(AlarmListActivity list, boolean withVideos) {
        JsonObject evidence = server.getData().getAsJsonObject("evidence");
        for (JsonObject alarm : truckAlarms()) {
            JsonObject files = evidence.getAsJsonObject(str(alarm, "attachfiledir"));
            // Alarms are walked newest first. One with no evidence entry is skipped; otherwise it
            // is picked when its video list is non-empty exactly when withVideos is true.
            if (files != null && files.getAsJsonArray("video").isEmpty() != withVideos) {
                search(list, str(alarm, "time"), true);
                ListView lv = rows(list);
                // A one-minute search should list this alarm alone. The wait checks both that the
                // count is one and that the row has the expected id.
                waitFor(() -> lv.getAdapter().getCount() == 1 && ((AlarmBean) lv.getAdapter().getItem(0)).getId().equals(str(alarm, "id")));
                lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
                // Robolectric does not launch the started activity, so the details screen is built
                // from the intent the list recorded.
                return Robolectric.buildActivity(AlarmInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            }
        }
        // Reached only when no alarm of the truck has evidence of the requested kind.
        throw new AssertionError("no such alarm on the stand-in");
    }

    private static WatchEviActivity openEvidence(AlarmInfoActivity info, int listId) {
        ListView evidence = info.findViewById(listId);
        waitFor(() -> evidence.getAdapter().getCount() > 0);
        evidence.performItemClick(evidence.getAdapter().getView(0, null, evidence), 0, 0);
        Intent watch = shadowOf(info).getNextStartedActivity();
        // Each evidence row's item is the URL string that the details screen passes on as
        // "evidence_url".
        assertEquals(evidence.getAdapter().getItem(0), watch.getStringExtra("evidence_url"));
        return Robolectric.buildActivity(WatchEviActivity.class, watch).setup().get();
    }

    @Test
    public void theDetailsShowTheAlarmAndItsEvidence() {
        AlarmListActivity list = openList();
        AlarmInfoActivity info = openDetails(list, false);
        AlarmBean alarm = (AlarmBean) info.getIntent().getSerializableExtra("alarmBean");
        JsonObject data = truckAlarms().stream().filter(a -> str(a, "id").equals(alarm.getId())).findFirst().get();
        JsonObject files = server.getData().getAsJsonObject("evidence").getAsJsonObject(str(data, "attachfiledir"));
        ListView images = info.findViewById(R.id.listView_img);
        waitFor(() -> images.getAdapter().getCount() == files.getAsJsonArray("image").size());
        assertTrue(shown(images));
        // For an alarm without videos, the whole video group stays hidden.
        assertFalse(shown(info.findViewById(R.id.ll_video_group)));
        int[] ids = {R.id.tv_alarm_plate, R.id.tv_alarm_type, R.id.tv_alarm_level, R.id.tv_alarm_status,
                R.id.tv_vehicle_speed, R.id.tv_alarm_position};
        String[] texts = {str(data, "plateIDNO"), str(data, "alarmtype"), str(data, "alarmlevel"), str(data, "status"),
                str(data, "vehiclespeed") + "Km/h", str(data, "position")};
        for (int i = 0; i < ids.length; i++)
            assertEquals(texts[i], ((TextView) info.findViewById(ids[i])).getText().toString());
        assertEquals(str(data, "time"), ((TextView) info.findViewById(R.id.tv_vehicle_create_time)).getText().toString());

        WatchEviActivity image = openEvidence(info, R.id.listView_img);
        assertTrue(shown(image.findViewById(R.id.iv_evidence)));
        assertFalse(shown(image.findViewById(R.id.vv_evidence)));

        // The same list activity is searched again, this time for an alarm that has videos.
        WatchEviActivity video = openEvidence(openDetails(list, true), R.id.listView_video);
        VideoView player = video.findViewById(R.id.vv_evidence);
        assertTrue(shown(player) && player.isPlaying());
        // The player must be playing the exact URL it was handed.
        assertEquals(video.getIntent().getStringExtra("evidence_url"), shadowOf(player).getVideoURIString());
    }

    @Test
    public void evidenceWithVideosAndNoImageKeyShowsTheVideos() {
        // Every evidence entry that has videos loses its "image" key, so the details screen must
        // cope with the key missing, not just an empty array.
        for (var e : server.getData().getAsJsonObject("evidence").entrySet())
            if (!e.getValue().getAsJsonObject().getAsJsonArray("video").isEmpty())
                e.getValue().getAsJsonObject().remove("image");
        AlarmInfoActivity info = openDetails(openList(), true);
        ListView videos = info.findViewById(R.id.listView_video);
        waitFor(() -> videos.getAdapter().getCount() > 0);
        assertTrue(shown(videos));
        assertFalse(shown(info.findViewById(R.id.listView_img)));
    }

    @Test
    public void aSearchWithoutAlarmsShowsNoData() {
        // Takes the date part of the newest alarm and steps back one day; the test expects the
        // truck to have no alarms on that day.
        String dayBefore = LocalDate.parse(str(truckAlarms().get(0), "time").substring(0, 10)).minusDays(1).toString();
        AlarmListActivity list = openList();
        search(list, dayBefore, false);
        TextView tip = list.findViewById(R.id.tv_blank_tip);
        waitFor(() -> list.getString(R.string.string_no_data).equals(tip.getText().toString()));
        assertTrue(shown(tip));
        assertFalse(shown(list.findViewById(R.id.pull_refresh_view)));
    }
}
