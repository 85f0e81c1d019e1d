package net.renvonia.testing;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for the tab screens (TabActivity): Robolectric's own shadows of TabActivity and TabHost are
 * stand-ins that never show a tab, and its ActivityThread cannot start embedded activities. These shadows let the
 * real TabActivity and TabHost run, and start each tab's activity with Robolectric as the device would. They are
 * registered for every test in robolectric.properties.
 */
public class TabShadows {
    /** The activities the tabs started, by tab tag. */
    public static final Map<String, Activity> STARTED = new LinkedHashMap<>();
    private static final Map<String, ActivityController<? extends Activity>> CONTROLLERS = new LinkedHashMap<>();

    /** Destroys the tabs' activities, as the device does when the tab screen goes (their timers stop). */
    public static void destroyAll() {
        for (ActivityController<? extends Activity> controller : CONTROLLERS.values()) {
            controller.pause().stop().destroy();
        }
        CONTROLLERS.clear();
        STARTED.clear();
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class EmbeddedActivities {
        @Implementation
        protected Window startActivity(String id, Intent intent) {
            Activity activity = STARTED.get(id);
            if (activity == null) {
                Class<? extends Activity> type;
                try {
                    type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                activity = controller.get();
                CONTROLLERS.put(id, controller);
                STARTED.put(id, activity);
            }
            return activity.getWindow();
        }
    }
}
