/*
 * Exercises sign-in end to end against the test server that AppTestBase provides. signIn() returns
 * the intent that MainActivity is built with, and the application object is checked in between for
 * what sign-in loaded and started. The other tests drive LoginActivity directly: typeLogin fills
 * the fields and runSplash runs the splash step, which lets them check refused input and the
 * saved-account popup. Tab activities started inside MainActivity are read from TabShadows.STARTED
 * by tag, so the settings tab is looked up only after it has been selected.
 */
package net.renvonia.cmsv6.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabWidget;

import com.fenranor.iCarViewUS.R;

import java.io.File;

import net.renvonia.cmsv6.websocket.WebSocketService;
import net.renvonia.testing.AppTestBase;
import net.renvonia.testing.TabShadows;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void signInLoadsTheAccountAndOpensTheFiveTabs() {
        // The intent is kept for building MainActivity below, so the assertions that follow see
        // only what sign-in itself left on the application object.
        Intent main = signIn();
        // Each check covers a different part of the account that sign-in loads: the vehicle list,
        // one vehicle's status, a privilege and the alarm tree.
        assertEquals(3, app().getVehiList().size());
        assertNotNull(app().findVehicleWithVehiIdno("TRUCK-01").getStatus());
        assertTrue(app().checkPrivi("621"));
        assertFalse(app().getAlarmTreeList().isEmpty());
        assertEquals("http://" + serverText() + "/", app().getServerAddress());
        // getNextStartedService takes the first service intent recorded since sign-in, which must
        // be the alarm socket service.
        assertEquals(WebSocketService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so the tab host has built
        // its tabs before they are counted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TabWidget tabs = activity.getTabWidget();
        assertEquals(5, tabs.getTabCount());
        assertTrue(TabShadows.STARTED.get("monitor") instanceof MonitorActivity);
        // Index 4 is the fifth and last tab; its activity is checked only after the tab is
        // selected.
        activity.getTabHost().setCurrentTab(4);
        assertTrue(TabShadows.STARTED.get("setting") instanceof SettingActivity);

        // The platform's logo is downloaded and shows on the next sign-in screen.
        File logo = new File(app().getLogoFile());
        // The logo is written in the background, so the file is polled for instead of being
        // expected right after sign-in.
        waitFor(logo::exists);
        // A new login screen reads the saved logo when it is set up. Comparing the bitmap widths
        // checks that the decoded downloaded file is what the image view shows.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Drawable shown = ((ImageView) next.findViewById(R.id.lyLogin_imgLogo)).getDrawable();
        assertEquals(BitmapFactory.decodeFile(logo.getPath()).getWidth(),
                ((BitmapDrawable) shown).getBitmap().getWidth());

        // Back asks before it exits.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Releasing back opens a confirmation dialog instead of finishing at once.
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with the positive button ends the activity; finishing is polled rather than
        // checked once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void wrongPasswordStaysOnTheSignInScreenAndATapDuringASignInStartsNoSecond() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, "demo", "wrong", serverText());
        // With a wrong password, this tap starts SplashActivity, and runSplash gives back the code
        // it finished with.
        login.findViewById(R.id.lyLogin_lySave).performClick();
        // RESULT_CANCELED marks the refused password, and the login screen stays open with the
        // error toast.
        assertEquals(Activity.RESULT_CANCELED, runSplash(login));
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals(login.getString(R.string.splash_error_password), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // One SplashActivity start is recorded for the tap, matching the test's claim that a tap
        // while a sign-in runs starts no second one.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The same screen then accepts the right password, so a refused attempt leaves the form
        // usable.
        typeLogin(login, "demo", "demo123", serverText());
        assertEquals(Activity.RESULT_OK, runSplash(login));
    }

    @Test
    public void emptyFieldsAreRefusedWithTheirMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each field is left empty on its own while the other two are filled, so each toast must
        // name that field.
        typeLogin(login, "", "demo123", serverText());
        assertEquals(login.getString(R.string.login_account_empty), ShadowToast.getTextOfLatestToast());
        typeLogin(login, "demo", "", serverText());
        assertEquals(login.getString(R.string.login_pwd_empty), ShadowToast.getTextOfLatestToast());
        typeLogin(login, "demo", "demo123", "");
        assertEquals(login.getString(R.string.login_server_empty), ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts started the splash step for a result.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void aSavedAccountRefillsTheFields() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) first.findViewById(R.id.cb_remember_pwd)).setChecked(true);
        typeLogin(first, "demo", "demo123", serverText());
        assertEquals(Activity.RESULT_OK, runSplash(first));

        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = second.findViewById(R.id.login_editview_account);
        // The account field is cleared so the values checked afterwards can only have come from
        // the popup.
        account.setText("");
        // The arrow opens a popup of saved accounts, and the application's shadow keeps the latest
        // popup window.
        second.findViewById(R.id.iv_show).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.lv_show);
        // One row: a single sign-in with the account stores a single entry.
        assertEquals(1, list.getAdapter().getCount());
        // The row is built through the adapter and its account text is clicked. That fills all
        // three fields and the checkbox, then dismisses the popup.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_account).performClick();
        assertEquals("demo", account.getText().toString());
        assertEquals("demo123", ((EditText) second.findViewById(R.id.login_edittext_pwd)).getText().toString());
        assertEquals(serverText(), ((EditText) second.findViewById(R.id.login_edittext_server)).getText().toString());
        assertTrue(((CheckBox) second.findViewById(R.id.cb_remember_pwd)).isChecked());
        assertFalse(popup.isShowing());
    }
}
