/*
 * A Robolectric test that starts RestartService with the app's own package name. It first checks
 * that the service neither launches anything nor stops right away. Then, after the main looper
 * advances one second, it checks that LoginActivity has been started and the service has stopped
 * itself.
 */
package net.renvonia.cmsv6.impl;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.renvonia.cmsv6.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestartServiceTest {

    @Test
    public void afterItsDelayItLaunchesThePackageAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, RestartService.class).putExtra("packageName", app.getPackageName());
        RestartService service = Robolectric.buildService(RestartService.class, start).create().startCommand(0, 1).get();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // idleFor runs only main-looper tasks that fall due within one second of simulated time,
        // so this test passes only if the service's delay is at most one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
