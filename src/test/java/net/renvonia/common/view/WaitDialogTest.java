/*
 * Checks that pressing back on a shown WaitDialog asks its listener each time and closes the
 * dialog only when the listener returns false.
 */
package net.renvonia.common.view;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WaitDialogTest {

    /**
     * A full back press needs both the down and the up events; idling the main looper then runs
     * any dismissal that was posted.
     */
    private static void back(WaitDialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAsksTheListenerAndStaysOpenWhenItSaysSo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element arrays let the lambda change the answer and count calls, because it can only
        // capture effectively final locals.
        boolean[] keep = {true};
        int[] asked = {0};
        WaitDialog dialog = new WaitDialog(activity, () -> {
            asked[0]++;
            return keep[0];
        });
        dialog.show();
        back(dialog);
        assertEquals(1, asked[0]);
        // The listener returned true, so the dialog stays showing.
        assertTrue(dialog.isShowing());

        keep[0] = false;
        back(dialog);
        assertEquals(2, asked[0]);
        assertFalse(dialog.isShowing());
    }
}
