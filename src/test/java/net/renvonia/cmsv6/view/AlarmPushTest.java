/*
 * Tests the alarm push settings screen and the recent pushed-alarms screen against the server in
 * AppTestBase. The settings screen lists groups, and each group row holds a nested list of type
 * toggles. toggle and ticked read that two-level structure by inflating fresh rows, and the tests
 * compare the ticked type set with the account's comma-separated alarmPush value before and after
 * saving. The other tests cover a recycled row, a group without types, an empty tree, a failed
 * save, and the recent list's fallback to coordinates when no address is found.
 */
package net.renvonia.cmsv6.view;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.bean.AlarmTreeChild;
import net.renvonia.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AlarmPushTest extends AppTestBase {

    /** The toggle of a type row as the screen binds it (group row, then its nested list). */
    private static ToggleButton toggle(ListView groups, int group, int type) {
        // Both levels are inflated fresh with a null convertView, so the returned toggle is a new
        // copy. A click on it shows up in later calls only if the screen writes the change into
        // the data behind its adapters.
        ListView types = groups.getAdapter().getView(group, null, groups).findViewById(R.id.item_view_list);
        return types.getAdapter().getView(type, null, types).findViewById(R.id.cb_alarm_enable);
    }

    private static Set<String> ticked(ListView groups, JsonArray tree) {
        Set<String> types = new HashSet<>();
        for (int g = 0; g < tree.size(); g++) {
            JsonArray children = tree.get(g).getAsJsonObject().getAsJsonArray("children");
            for (int i = 0; i < children.size(); i++)
                if (toggle(groups, g, i).isChecked())
                    types.add(((AlarmTreeChild) toggle(groups, g, i).getTag()).type + "");
        }
        return types;
    }

    @Test
    public void theTreeShowsTheSavedChoiceAndSavesAChangedOne() {
        signIn();
        JsonObject demo = server.getData().getAsJsonArray("accounts").get(0).getAsJsonObject();
        // For example, an alarmPush of "1,5,9" becomes the set {"1", "5", "9"}.
        Set<String> choice = new HashSet<>(Arrays.asList(demo.get("alarmPush").getAsString().split(",")));
        JsonArray tree = server.getData().getAsJsonArray("alarmTree");
        AlarmPushActivity push = Robolectric.buildActivity(AlarmPushActivity.class).setup().get();
        ListView groups = push.findViewById(R.id.lv_view_data);
        // Waits until both the group count and the ticked set match, so the check passes only once
        // the tree and the saved choice are both bound.
        waitFor(() -> groups.getAdapter().getCount() == tree.size() && ticked(groups, tree).equals(choice));
        for (int g = 0; g < tree.size(); g++)
            assertEquals(tree.get(g).getAsJsonObject().get("name").getAsString(), ((TextView) groups.getAdapter()
                    .getView(g, null, groups).findViewById(R.id.item_tv_title)).getText().toString());

        // Untick the first ticked type, tick the first type of the last group, save.
        int on = 0;
        // Assumes the first group has at least one ticked type.
        while (!toggle(groups, 0, on).isChecked())
            on++;
        ToggleButton off = toggle(groups, 0, on), added = toggle(groups, tree.size() - 1, 0);
        // The added type must start unticked, so that the click ticks it.
        assertFalse(added.isChecked());
        off.performClick();
        added.performClick();
        choice.remove(((AlarmTreeChild) off.getTag()).type + "");
        choice.add(((AlarmTreeChild) added.getTag()).type + "");
        assertEquals(choice, ticked(groups, tree));
        push.findViewById(R.id.tv_txt_right).performClick();
        waitFor(() -> push.getString(R.string.string_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // Comparing as sets ignores the order in which the saved value lists the types.
        assertEquals(choice, new HashSet<>(Arrays.asList(demo.get("alarmPush").getAsString().split(","))));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnGroupsTypesAndAGroupWithoutTypesSaves() {
        signIn();
        JsonArray tree = server.getData().getAsJsonArray("alarmTree");
        JsonObject none = new JsonObject();
        none.addProperty("name", "No types");
        // A group with only a name and no "children" key.
        tree.add(none);
        AlarmPushActivity push = Robolectric.buildActivity(AlarmPushActivity.class).setup().get();
        ListView groups = push.findViewById(R.id.lv_view_data);
        waitFor(() -> groups.getAdapter().getCount() == tree.size());
        // The row of the first group is scrolled away and reused for the last one.
        View row = groups.getAdapter().getView(tree.size() - 1, groups.getAdapter().getView(0, null, groups), groups);
        assertEquals("No types", ((TextView) row.findViewById(R.id.item_tv_title)).getText().toString());
        ListAdapter types = ((ListView) row.findViewById(R.id.item_view_list)).getAdapter();
        // A missing nested adapter and an empty one are both accepted as "no types".
        assertEquals(0, types == null ? 0 : types.getCount());
        push.findViewById(R.id.tv_txt_right).performClick();
        waitFor(() -> push.getString(R.string.string_save_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anEmptyTreeShowsTheEmptyViewAndAFailedSaveSaysSo() throws Exception {
        signIn();
        // The tree is replaced with an empty array before the activity loads it.
        server.getData().add("alarmTree", new JsonArray());
        AlarmPushActivity empty = Robolectric.buildActivity(AlarmPushActivity.class).setup().get();
        waitFor(() -> shown(empty.findViewById(R.id.view_no_msg)));
        assertFalse(shown(empty.findViewById(R.id.lv_view_data)));

        // With the server stopped, the save request fails and the screen must report the failure.
        server.shutdown();
        empty.findViewById(R.id.tv_txt_right).performClick();
        waitFor(() -> empty.getString(R.string.string_save_failure).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recentAlarmsWithoutAnAddressShowThePositionAndAnEmptyListTheEmptyView() {
        signIn();
        assertEquals(GViewerApp.MAP_TYPE_GOOGLE, app().getMapType()); // the host's Geocoder finds no address
        AlarmPushNowActivity now = Robolectric.buildActivity(AlarmPushNowActivity.class).setup().get();
        ListView rows = now.findViewById(R.id.lv_view_data);
        Set<String> positions = new HashSet<>(), shown = new HashSet<>();
        for (JsonElement e : server.getData().getAsJsonArray("pushAlarms"))
            positions.add(e.getAsJsonObject().get("lat").getAsDouble() + "," + e.getAsJsonObject().get("lng").getAsDouble());
        waitFor(() -> rows.getAdapter().getCount() == server.getData().getAsJsonArray("pushAlarms").size());
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            shown.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.item_alarm_place)).getText().toString());
        // A set comparison, so row order does not matter.
        assertEquals(positions, shown);

        // Refresh reloads: the platform now has no recent alarms.
        server.getData().add("pushAlarms", new JsonArray());
        // The refresh fetches the now-empty list, which must switch the screen to its empty view.
        now.findViewById(R.id.iv_view_refresh).performClick();
        waitFor(() -> shown(now.findViewById(R.id.view_no_msg)));
        assertFalse(shown(now.findViewById(R.id.pull_refresh_view)));
    }
}
