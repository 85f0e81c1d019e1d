/*
 * Checks TrackSearchActivity's time check and its result. After signIn, the form is started with a
 * title extra and filled through fill. Pressing OK with a begin after the end shows a toast and
 * keeps the form open. With equal times the form finishes with a result intent and stores the
 * device and date on the application object.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackSearchActivityTest extends TrackTestBase {

    @Test
    public void aBeginAfterTheEndIsRefused() {
        signIn();
        // Started as the alarm list starts it: with its own title.
        String title = app().getString(R.string.title_activity_alarm_search);
        // The "intent_title_key" extra sets the form's header text.
        Intent intent = new Intent(app(), TrackSearchActivity.class).putExtra("intent_title_key", title);
        TrackSearchActivity form = Robolectric.buildActivity(TrackSearchActivity.class, intent).setup().get();
        assertEquals(title, ((TextView) form.findViewById(R.id.track_search_tv_title)).getText().toString());

        // 10:00 to 09:59 ends one minute before it begins.
        fill(form, "PERSON-02", "2026-12-01", "10:00", "09:59");
        form.findViewById(R.id.track_search_btn_ok).performClick();
        assertEquals(form.getString(R.string.track_search_time_compare), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // The same minute for both is a span of that minute.
        fill(form, "PERSON-02", "2026-12-01", "10:00", "10:00");
        form.findViewById(R.id.track_search_btn_ok).performClick();
        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        // Minute times widen to seconds: the begin gets ":00" and the end ":59", so 10:00 to 10:00
        // covers 10:00:00 to 10:00:59.
        assertEquals("10:00:00", result.getStringExtra("begTimes"));
        assertEquals("10:00:59", result.getStringExtra("endTimes"));
        assertEquals("PERSON-02", result.getStringExtra("devIdno"));
        // The result carries no date; the date is kept on the application instead, and %tF formats
        // it as yyyy-MM-dd.
        assertNull(result.getStringExtra("date"));
        assertEquals("PERSON-02", app().getTrackDevice());
        assertEquals("2026-12-01", String.format("%tF", app().getTrackDate()));
    }
}
