/*
 * Checks LocaleUtil's language, country and orientation queries and its locale switching under
 * Robolectric. Resource qualifiers set the locale and orientation the code reads. Because
 * setLocale changes the JVM default locale, that default is saved when the test instance is made
 * and restored after each test.
 */
package net.renvonia.common.util;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilTest {
    private static final String TAG = "LocaleUtilTest";
    /**
     * Read when the test instance is built, before any test body can change the default.
     */
    private final Locale jvmLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(jvmLocale);
    }

    /**
     * The qualifiers must be set before the activity is built so that the activity's configuration
     * takes that locale.
     */
    private static Activity activity(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void localeLanguageAndOrientationHelpers() {
        Context context = RuntimeEnvironment.getApplication();
        // Setting qualifiers also changes the application's configuration, so the same context
        // sees each new locale.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertTrue(LocaleUtil.isZh(context));
        RuntimeEnvironment.setQualifiers("zh-rTW-land");
        // Traditional Chinese for Taiwan is not counted as zh here, and "land" makes the portrait
        // check false.
        assertFalse(LocaleUtil.isZh(context));
        assertFalse(LocaleUtil.isCurOriPortrait(context));
        RuntimeEnvironment.setQualifiers("ar-port");
        // The Arabic language counts as EG even with no region given, while the country still
        // reads as US.
        assertTrue(LocaleUtil.isEG(context));
        assertEquals(LocaleUtil.Country.US, LocaleUtil.getCountry(TAG, context));
        assertTrue(LocaleUtil.isCurOriPortrait(context));
        // This also sets the JVM default locale, as the assertion two lines down shows.
        LocaleUtil.setLocale(context, "pt", "PT");
        assertEquals(LocaleUtil.Country.PT, LocaleUtil.getCountry(TAG, context));
        assertEquals(new Locale("pt", "PT"), Locale.getDefault());

        // An EG country, or an Arabic language, switches to English (layout is left to right here: no RTL support).
        Activity egypt = activity("ar-rEG");
        LocaleUtil.setLayoutDirection(TAG, egypt);
        assertEquals(LocaleUtil.Language.en, LocaleUtil.getLanguage(egypt));
        Activity arabic = activity("ar-rSA");
        LocaleUtil.setLayoutDirection(TAG, arabic);
        assertEquals(LocaleUtil.Language.ar, LocaleUtil.getLanguage(arabic));
        // The custom-language switch turns the Arabic activity, which setLayoutDirection left as
        // Arabic, into English.
        LocaleUtil.setCtmLanguage(TAG, arabic);
        assertEquals(LocaleUtil.Language.en, LocaleUtil.getLanguage(arabic));
    }
}
