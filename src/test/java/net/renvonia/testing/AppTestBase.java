package net.renvonia.testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.LoginActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.SplashActivity;
import net.renvonia.cmsv6.view.TrackSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.platform.PlatformServer;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the platform stand-in started in-process on a free port with the shipped data file,
 * and signs in the way the app does: LoginActivity, then SplashActivity for its result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PlatformServer server;

    @Before
    public void startServer() throws Exception {
        server = standIn(0);
        // The web geocoders are answered by the stand-in used as a proxy; GeoAddress, whose own client ignores
        // the proxy, stays off.
        System.setProperty("http.proxyHost", PlatformServer.HOST);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        prefs().edit().putBoolean("geo_address", false).commit();
    }

    /** The stand-in with the shipped data file, started on that port (0: a free one). */
    protected static PlatformServer standIn(int port) throws IOException {
        PlatformServer platform = new PlatformServer(new InputStreamReader(
                PlatformServer.class.getResourceAsStream("/platform-data.json"), StandardCharsets.UTF_8));
        platform.start(port);
        return platform;
    }

    @After
    public void stopServer() throws Exception {
        TabShadows.destroyAll();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    protected GViewerApp app() {
        return (GViewerApp) RuntimeEnvironment.getApplication();
    }

    /** The app's settings. */
    protected SharedPreferences prefs() {
        return app().getSharedPreferences("com.babelstart.cmsv6", Context.MODE_PRIVATE);
    }

    protected String serverText() {
        return PlatformServer.HOST + ":" + server.getPort();
    }

    /** Lets the main looper run until the condition holds (replies of background requests arrive on it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the fields of the sign-in screen and presses sign in. */
    protected static void typeLogin(LoginActivity login, String account, String password, String server) {
        ((EditText) login.findViewById(R.id.login_editview_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_edittext_pwd)).setText(password);
        ((EditText) login.findViewById(R.id.login_edittext_server)).setText(server);
        login.findViewById(R.id.lyLogin_lySave).performClick();
    }

    /**
     * Runs the SplashActivity that the sign-in screen started for its result, hands its result back and returns
     * the result code.
     */
    protected static int runSplash(LoginActivity login) {
        ShadowActivity shadowLogin = shadowOf(login);
        ShadowActivity.IntentForResult started = shadowLogin.getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), started.intent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started.intent).setup().get();
        waitFor(splash::isFinishing);
        int resultCode = shadowOf(splash).getResultCode();
        shadowLogin.receiveResult(started.intent, resultCode, shadowOf(splash).getResultIntent());
        return resultCode;
    }

    /** Signs in with the account and returns the intent that starts the main screen. */
    protected Intent signIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, account, password, serverText());
        assertEquals(Activity.RESULT_OK, runSplash(login));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    protected Intent signIn() {
        return signIn("demo", "demo123");
    }

    /** Signs in with the web map (map type 1; the Google map never becomes ready here) and opens the main screen. */
    protected MainActivity openMainWithWebMap() {
        prefs().edit().putInt("map_type", GViewerApp.MAP_TYPE_GOOGLE_WEB).commit();
        return Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** What a tab host does when another screen covers the tab and goes away again. */
    protected static void pauseAndResume(Activity activity) {
        getInstrumentation().callActivityOnPause(activity);
        getInstrumentation().callActivityOnResume(activity);
    }

    // ------------------------------------------------------------------ the search form (TrackSearchActivity)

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
        press(dateDialog);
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
        press(dialog);
    }

    /** Presses the dialog's positive button and lets the main looper run. */
    protected static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ the stand-in's data

    protected static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    /** The data's entry of the array whose key has that value (lock on the data while changing it). */
    protected JsonObject entry(String array, String key, String value) {
        synchronized (server.getData()) {
            for (JsonElement e : server.getData().getAsJsonArray(array))
                if (str(e.getAsJsonObject(), key).equals(value))
                    return e.getAsJsonObject();
        }
        throw new AssertionError("no " + key + " " + value + " in " + array);
    }

    /** The data's vehicle. */
    protected JsonObject vehicle(String vehiIdno) {
        return entry("vehicles", "vehiIDNO", vehiIdno);
    }

    /**
     * The data's entries of the array whose device is one of the vehicle's and whose time key lies in [beg, end],
     * by time.
     */
    protected List<JsonObject> select(String array, String timeKey, String vehiIdno, String beg, String end) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (server.getData()) {
            List<String> devices = Arrays.asList(str(vehicle(vehiIdno), "devIdnos").split(","));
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

    /** Points the web geocoders at a port that takes their requests and answers none, until the socket is closed. */
    protected static ServerSocket holdGeocoders() throws IOException {
        ServerSocket held = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(held.getLocalPort()));
        return held;
    }

    /** Points the web geocoders back at the stand-in and fails the requests held so far. */
    protected void failHeldGeocoders(ServerSocket held) throws IOException {
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        held.close();
    }

    /** The data's address at exactly that position (degrees). */
    protected String addressAt(double lat, double lng) {
        for (JsonElement e : server.getData().getAsJsonArray("addresses")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("lat").getAsDouble() == lat && a.get("lng").getAsDouble() == lng)
                return str(a, "address");
        }
        throw new AssertionError("no address at " + lat + "," + lng);
    }
}
