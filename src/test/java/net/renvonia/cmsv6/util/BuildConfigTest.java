/*
 * Robolectric tests for BuildConfig's package-dependent look and for its privilege and broadcast
 * helpers. chosen applies every drawable setter to fresh views in a given context and reads back
 * each resource id through shadows, so one array compares all the choices. The first test runs
 * chosen under the app's own package and under a wrapper that reports the standard package name.
 * The second test changes the privilege list and registers a receiver through BuildConfig to check
 * both delivery and the registration flag.
 */
package net.renvonia.cmsv6.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fenranor.iCarViewUS.R;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.cmsv6.app.GViewerApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuildConfigTest {

    private static int res(Drawable drawable) {
        // The shadow records the resource id a drawable was created from, and that id is how each
        // choice is identified.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The drawables each BuildConfig setter chooses in the context. */
    private static int[] chosen(Context c) {
        LinearLayout splash = new LinearLayout(c);
        ToggleButton toggle = new ToggleButton(c);
        ImageView file = new ImageView(c), expanded = new ImageView(c), coalesced = new ImageView(c);
        Button left = new Button(c), leftNight = new Button(c), right = new Button(c), rightNight = new Button(c);
        Button media = new Button(c);
        BuildConfig.setSplashBackground(c, splash);
        BuildConfig.setToggleButtonBg(c, toggle);
        BuildConfig.setFileDef(c, file);
        BuildConfig.setExpandedResource(c, expanded);
        BuildConfig.setCoalesceResource(c, coalesced);
        BuildConfig.setTopLeftBg(c, left);
        BuildConfig.setTopLeftNightBg(c, leftNight);
        BuildConfig.setTopRightBg(c, right);
        BuildConfig.setTopRightNightBg(c, rightNight);
        // setMediaBg is given both candidates, btn_expand and btn_expand_bolide, so the last entry
        // of each expected array shows which one it picks for that package.
        BuildConfig.setMediaBg(c, media, R.drawable.btn_expand, R.drawable.btn_expand_bolide);
        return new int[]{res(splash.getBackground()), res(toggle.getBackground()), res(file.getBackground()),
                res(expanded.getDrawable()), res(coalesced.getDrawable()), res(left.getBackground()),
                res(leftNight.getBackground()), res(right.getBackground()), res(rightNight.getBackground()),
                res(media.getBackground())};
    }

    @Test
    public void theAppIdChoosesTheBolideLookAndOtherPackagesTheStandardOne() {
        GViewerApp app = GViewerApp.app();
        assertEquals("com.fenranor.iCarViewUS", PhoneUtil.getPackageName(app));
        // Only getPackageName is overridden, so resources still come from the app and the same
        // drawable ids are compared.
        Context standard = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return BuildConfig.PackageName.pkg_standard;
            }
        };
        // Positions follow chosen's array: index 3 is the expanded view, expected to hold a
        // coalesce drawable, and index 4 is the coalesced view, expected to hold an expand
        // drawable.
        assertArrayEquals(new int[]{R.drawable.bg_login_bolide, R.drawable.btn_toggle_bg_bolide,
                R.drawable.file_default_bolide, R.drawable.btn_coalesce_bolide, R.drawable.btn_expand_bolide,
                R.drawable.btn_top_left_bolide, R.drawable.btn_top_left_night_bolide, R.drawable.btn_top_right_bolide,
                R.drawable.btn_top_right_night_bolide, R.drawable.btn_expand_bolide}, chosen(app));
        assertArrayEquals(new int[]{R.drawable.bg_login, R.drawable.btn_toggle_bg, R.drawable.file_default,
                R.drawable.btn_coalesce, R.drawable.btn_expand, R.drawable.btn_top_left, R.drawable.btn_top_left_night,
                R.drawable.btn_top_right, R.drawable.btn_top_right_night, R.drawable.btn_expand}, chosen(standard));
    }

    @Test
    public void privacyFollowsThePrivilegeAndReceiversGetTheAppsBroadcasts() {
        GViewerApp app = GViewerApp.app();
        // Each call gets a mutable copy, since List.of is immutable. Together the two calls show
        // that isPrivacy depends on the privacy-channel entry, not on the list being non-empty.
        app.setPriList(new ArrayList<>(List.of(BuildConfig.purview.map)));
        assertFalse(BuildConfig.isPrivacy(app));
        app.setPriList(new ArrayList<>(List.of(BuildConfig.purview.map, BuildConfig.purview.privacyChannel)));
        assertTrue(BuildConfig.isPrivacy(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> received = new ArrayList<>();
        BuildConfig.registerReceiver(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("yjw_full_preview"));
        // setPackage makes the broadcast explicit to this app, so a receiver registered as not
        // exported still gets it.
        activity.sendBroadcast(new Intent("yjw_full_preview").setPackage(activity.getPackageName()));
        // Robolectric delivers broadcasts through the main looper, so the looper must be idled
        // before received is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("yjw_full_preview"), received);
        // The registration is looked up on the application's shadow, matching a filter with the
        // tested action and the RECEIVER_NOT_EXPORTED flag.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                w -> w.intentFilter.hasAction("yjw_full_preview") && w.flags == Context.RECEIVER_NOT_EXPORTED));
    }
}
