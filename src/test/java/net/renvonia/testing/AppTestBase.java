package net.renvonia.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fenranor.iCarViewUS.R;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.view.LoginActivity;
import net.renvonia.cmsv6.view.MainActivity;
import net.renvonia.cmsv6.view.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.platform.PlatformServer;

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
        server = new PlatformServer(new InputStreamReader(
                PlatformServer.class.getResourceAsStream("/platform-data.json"), StandardCharsets.UTF_8));
        server.start(0);
        // The web geocoders are answered by the stand-in used as a proxy; GeoAddress, whose own client ignores
        // the proxy, stays off.
        System.setProperty("http.proxyHost", PlatformServer.HOST);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app().getSharedPreferences("com.babelstart.cmsv6", 0).edit().putBoolean("geo_address", false).commit();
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
        app().getSharedPreferences("com.babelstart.cmsv6", 0).edit().putInt("map_type", 1).commit();
        return Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
