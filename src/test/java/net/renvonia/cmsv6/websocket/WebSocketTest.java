/*
 * Tests the alarm push path. WebSocketService connects to the test server's socket, logs in with
 * webLogin, sends heartbeats and turns each frame in the data's wsAlarms into a notification whose
 * tap opens AlarmPushNowActivity. Expected titles are computed here from the data's alarm tree
 * through treeName and title, and the last test compares them with WebSocketHttp.parseMsg
 * directly. Other tests cover connecting after the server was down and a refresh of the
 * recent-alarm list while address lookups are held.
 */
package net.renvonia.cmsv6.websocket;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.AlarmPushNowInfo;
import net.renvonia.cmsv6.bean.AlarmTree;
import net.renvonia.cmsv6.view.AlarmPushNowActivity;
import net.renvonia.testing.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WebSocketTest extends AppTestBase {

    /** The type prefix of each device alarm event: the tree's type is prefix * 256 + the alarm's low byte. */
    private static final Map<String, Integer> PREFIX = Map.of("peripheralAdasAlarm", 0x64, "peripheralDsmAlarm", 0x65,
            "peripheralBsdAlarm", 0x67, "peripheralAggressiveDriving", 0x70);

    /**
     * Searches each group's children and returns the first name with that type, or null when no
     * child has it.
     */
    private String treeName(int type) {
        for (JsonElement group : server.getData().getAsJsonArray("alarmTree"))
            for (JsonElement child : group.getAsJsonObject().getAsJsonArray("children"))
                if (child.getAsJsonObject().get("type").getAsInt() == type)
                    return child.getAsJsonObject().get("name").getAsString();
        return null;
    }

    /** The title a pushed frame's notification gets: the tree's name of its alarm, its time. */
    private String title(JsonObject frame) {
        String event = frame.get("event").getAsString();
        // A platform frame takes its type from its first alarm and its time from the frame; device
        // frames take both from their data object.
        if (event.equals("platalarms"))
            return treeName(frame.getAsJsonArray("alarms").get(0).getAsJsonObject().get("alarmType").getAsInt())
                    + "," + frame.get("dateTime").getAsString();
        JsonObject data = frame.getAsJsonObject("data");
        // Only the four events in PREFIX are handled here; another event would have no prefix to
        // unbox.
        return treeName(PREFIX.get(event) * 256 + (data.get("alarmType").getAsInt() & 0xff)) + "," + data.get("dateTime").getAsString();
    }

    private static String text(ListView rows, int position, int id) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }

    /** Signs in with the given map type, starts the alarm service and waits for a notification per pushed frame. */
    private List<Notification> notificationsWithMapType(int mapType) {
        // commit is synchronous, so the map type is stored before signIn reads it.
        prefs().edit().putInt("map_type", mapType).commit();
        signIn();
        // create() runs only onCreate on a service built here, which then connects and receives
        // the pushed frames.
        Robolectric.buildService(WebSocketService.class).create();
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // The wait ends only when there is exactly one notification per frame in the data.
        waitFor(() -> notifications.getAllNotifications().size() == server.getData().getAsJsonArray("wsAlarms").size());
        return notifications.getAllNotifications();
    }

    /** The notification of that frame. */
    private Notification postedFor(List<Notification> notifications, JsonObject frame) {
        // Matches by title; get() throws when no notification has the title computed for the
        // frame.
        return notifications.stream().filter(n -> title(frame).equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    @Test
    public void aPushedAlarmPostsANotificationThatOpensTheRecentAlarms() throws Exception {
        // Map type 2 (Baidu): the address comes from the web geocoder, answered by the stand-in as the proxy.
        List<Notification> notifications = notificationsWithMapType(GViewerApp.MAP_TYPE_BAIDU);
        JsonArray frames = server.getData().getAsJsonArray("wsAlarms");
        // The first message the server received over the socket must be the login.
        JSONObject login = new JSONObject(server.getWsMessages().get(0));
        assertEquals("webLogin", login.getString("cmd"));
        assertEquals("demo", login.getString("account"));
        // The clientid sent must equal the one stored with the account entry in the data.
        assertEquals(entry("accounts", "account", "demo").get("clientid").getAsInt(), login.getInt("clientid"));

        Set<String> titles = new HashSet<>(), expected = new HashSet<>();
        for (JsonElement e : frames)
            expected.add(title(e.getAsJsonObject()));
        for (Notification n : notifications)
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        // Titles are compared as sets, so the order of posting does not matter.
        assertEquals(expected, titles);
        JsonObject plat = frames.get(0).getAsJsonObject(), loc = plat.getAsJsonObject("loc");
        Notification posted = postedFor(notifications, plat);
        // With the Baidu map, the text is the plate, a comma and the address found for the alarm's
        // latitude and longitude.
        assertEquals(plat.get("plateIdNo").getAsString() + "," + addressAt(loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble()),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The heartbeat goes every 10 s.
        waitFor(() -> {
            // idleFor moves the main looper's clock on 10 s per poll, so the scheduled heartbeat
            // runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return server.getWsMessages().contains("android-heart");
        });

        // Tapping it opens the recent alarms: type name from the tree, plate, time and address, newest first.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AlarmPushNowActivity.class.getName(), open.getComponent().getClassName());
        AlarmPushNowActivity now = Robolectric.buildActivity(AlarmPushNowActivity.class, open).setup().get();
        List<JsonObject> recent = new ArrayList<>();
        for (JsonElement e : server.getData().getAsJsonArray("pushAlarms"))
            recent.add(e.getAsJsonObject());
        // Sorting the time strings in descending order puts the newest first, since they all share
        // one fixed format.
        recent.sort((a, b) -> b.get("time").getAsString().compareTo(a.get("time").getAsString()));
        ListView rows = now.findViewById(R.id.lv_view_data);
        // Waits until every row is shown and has its address; indexOf finds each alarm's row in
        // the sorted order.
        waitFor(() -> rows.getAdapter().getCount() == recent.size() && recent.stream()
                .allMatch(a -> addressAt(a.get("lat").getAsDouble(), a.get("lng").getAsDouble())
                        .equals(text(rows, recent.indexOf(a), R.id.item_alarm_place))));
        for (int i = 0; i < recent.size(); i++) {
            JsonObject alarm = recent.get(i);
            assertEquals(treeName(alarm.get("alarmtype").getAsInt()), text(rows, i, R.id.item_alarm_type));
            assertEquals(alarm.get("plateIDNO").getAsString(), text(rows, i, R.id.item_alarm_plate));
            assertEquals(alarm.get("time").getAsString(), text(rows, i, R.id.item_alarm_time));
        }
    }

    @Test
    public void withTheGoogleWebMapAPushedAlarmIsNotifiedWithItsPosition() throws Exception {
        // Map type 1 asks no geocoder: the text carries the alarm's position instead of an address.
        List<Notification> notifications = notificationsWithMapType(GViewerApp.MAP_TYPE_GOOGLE_WEB);
        JsonObject plat = server.getData().getAsJsonArray("wsAlarms").get(0).getAsJsonObject(), loc = plat.getAsJsonObject("loc");
        Notification posted = postedFor(notifications, plat);
        // Without a geocoder the position is shown as "(lat,lng)", using the doubles' default
        // text.
        assertEquals(plat.get("plateIdNo").getAsString() + ",(" + loc.get("lat").getAsDouble() + "," + loc.get("lng").getAsDouble() + ")",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AlarmPushNowActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theServiceConnectsWhileItRunsEvenWhenTheServerIsDownAtFirst() throws Exception {
        int port = server.getPort();
        server.shutdown();
        // The same port is reused, so the address stored at sign-in still reaches the new server.
        server = standIn(port); // one started on a given port can be started there again after its shutdown
        signIn();
        // Once stopped, no heartbeat and no new connection (a second webLogin) follow.
        ServiceController<WebSocketService> service = Robolectric.buildService(WebSocketService.class).create();
        // One message only: the webLogin of the first connection.
        waitFor(() -> server.getWsMessages().size() == 1);
        service.destroy();
        // Three heartbeat periods pass, each followed by a real pause, so that socket threads
        // would have time to send anything still scheduled.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Thread.sleep(300);
        }
        assertEquals(1, server.getWsMessages().size());

        // The platform is down when the service starts: its heartbeat connects once the platform is back.
        server.shutdown();
        // A second service is created while nothing listens on the port; its connect fails and
        // logs onFailure.
        Robolectric.buildService(WebSocketService.class).create();
        waitFor(() -> ShadowLog.getLogsForTag("WebSocketService").stream().anyMatch(l -> l.msg.startsWith("onFailure")));
        server = standIn(port);
        // Each 10 s step lets the service run its heartbeat, which must connect again and log in
        // to the restarted server.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return server.getWsMessages().stream().anyMatch(m -> m.contains("\"webLogin\""));
        });
    }

    @Test
    public void aRefreshDuringTheAddressLookupsGivesEachAlarmItsOwnAddress() throws Exception {
        prefs().edit().putInt("map_type", GViewerApp.MAP_TYPE_BAIDU).commit();
        signIn();
        // The first load's lookup and the refresh's first one wait, then both fail: the rest is looked up once each.
        ServerSocket held = holdGeocoders();
        AlarmPushNowActivity now = Robolectric.buildActivity(AlarmPushNowActivity.class).setup().get();
        ListView rows = now.findViewById(R.id.lv_view_data);
        int count = server.getData().getAsJsonArray("pushAlarms").size();
        waitFor(() -> rows.getAdapter().getCount() == count);
        // The first load's row object is kept so the refreshed rows can be told apart by identity.
        Object first = rows.getAdapter().getItem(0);
        now.findViewById(R.id.iv_view_refresh).performClick();
        waitFor(() -> rows.getAdapter().getItem(0) != first);
        failHeldGeocoders(held);
        Thread.sleep(100); // both failures arrive before any later lookup is sent
        // Index 0 is skipped because its lookup is among those that fail; every later row must
        // show the address of its own alarm.
        waitFor(() -> IntStream.range(1, count).allMatch(i -> {
            AlarmPushNowInfo alarm = (AlarmPushNowInfo) rows.getAdapter().getItem(i);
            return addressAt(alarm.lat, alarm.lng).equals(text(rows, i, R.id.item_alarm_place));
        }));
    }

    @Test
    public void theParserKnowsEachEventKindAndDropsTheRest() {
        // parseMsg names alarms from the application's alarm tree, so the tree is added first;
        // this test does not sign in.
        app().addAlarmTreeList(new Gson().fromJson(server.getData().get("alarmTree"), new TypeToken<List<AlarmTree>>() {}.getType()));
        JsonArray frames = server.getData().getAsJsonArray("wsAlarms");
        JsonObject plat = frames.get(0).getAsJsonObject(), device = frames.get(1).getAsJsonObject();
        // parseMsg takes the frame's JSON text and returns null for frames it drops.
        WsAlarmPushInfo info = WebSocketHttp.parseMsg(plat.toString());
        assertEquals(title(plat), info.alarmTypeName + "," + info.dateTime);
        assertEquals(plat.get("plateIdNo").getAsString(), info.plateIdNo);
        // A delta of 0 requires the parsed longitude to equal the frame's value exactly.
        assertEquals(plat.getAsJsonObject("loc").get("lng").getAsDouble(), info.lng, 0);
        for (String event : PREFIX.keySet()) {
            // The one device frame is reused with each of the four events, so every prefix is
            // reached.
            device.addProperty("event", event);
            info = WebSocketHttp.parseMsg(device.toString());
            assertEquals(title(device), info.alarmTypeName + "," + info.dateTime);
            // Device alarms carry whole numbers, used as degrees as they are.
            assertEquals(device.getAsJsonObject("data").get("lnt").getAsInt(), info.lng, 0);
        }

        // Covers an unknown event, a missing event, a type absent from the tree for each frame
        // kind, and an empty orginalCmd on a platform frame.
        JsonObject unknownEvent = device.deepCopy(), noEvent = device.deepCopy(), notInTree = plat.deepCopy(),
                deviceNotInTree = device.deepCopy(), emptyCmd = plat.deepCopy();
        unknownEvent.addProperty("event", "peripheralOtherAlarm");
        noEvent.remove("event");
        notInTree.getAsJsonArray("alarms").get(0).getAsJsonObject().addProperty("alarmType", 99999);
        deviceNotInTree.getAsJsonObject("data").addProperty("alarmType", 0xEE);
        emptyCmd.addProperty("orginalCmd", "");
        for (JsonObject frame : new JsonObject[] {unknownEvent, noEvent, notInTree, deviceNotInTree, emptyCmd})
            assertNull(frame.toString(), WebSocketHttp.parseMsg(frame.toString()));
    }
}
