/*
 * Checks with Robolectric that the about screen's tip text holds exactly one clickable link, that
 * clicking it asks the system to view that link's own URL, and that the back icon finishes the
 * activity.
 */
package net.renvonia.cmsv6.view;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void thePrivacyLinkOpensThePolicyAndBackCloses() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class, new Intent()).setup().get();
        TextView tip = activity.findViewById(R.id.tv_about_us_tip);
        // Without LinkMovementMethod the span would still be drawn, but taps on the text would
        // never reach the span's onClick.
        assertTrue(tip.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) tip.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("Sample Holdings Privacy Policy",
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        // Calling onClick directly takes the place of a tap; Robolectric records the ACTION_VIEW
        // intent that URLSpan starts instead of launching anything.
        links[0].onClick(tip);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(links[0].getURL(), view.getDataString());

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
