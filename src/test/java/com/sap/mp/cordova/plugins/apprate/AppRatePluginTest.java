/*
 * Checks the AppRate plugin through Page.exec: whether rating is reported as supported, and when
 * promptForRating succeeds. The outcome depends on two timestamps in the default shared
 * preferences and on whether the Play Store package is installed. Before calling, each test writes
 * showFirstUseTipsTime (milliseconds as a string) and last_review_date (a long). It then reads
 * last_review_date back to see whether a review flow ran and recorded itself.
 */
package com.sap.mp.cordova.plugins.apprate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.sap.fiori.client.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRatePluginTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private Page page;
    private SharedPreferences preferences;

    @Before
    public void startApp() {
        page = Page.start();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers a package under the Play Store's package name with Robolectric's package manager;
     * without it, promptForRating errors.
     */
    private void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    @Test
    public void ratingIsSupported() {
        assertEquals("[OK AppRate1: true]", page.exec("AppRate", "isRatingSupported", "[]").toString());
    }

    @Test
    public void tooEarlyAfterFirstUse() {
        installStore();
        // First use only two days ago is refused even with the store installed, and no review date
        // is written.
        preferences.edit().putString("showFirstUseTipsTime", Long.toString(System.currentTimeMillis() - 2 * DAY)).commit();

        assertEquals("[ERROR AppRate1: Error]", page.exec("AppRate", "promptForRating", "[]").toString());
        assertFalse(preferences.contains("last_review_date"));
    }

    @Test
    public void tooEarlyAfterLastReviewEvenLongAfterFirstUse() {
        installStore();
        // First use is 30 days back, but a review four days ago is still refused; the next test
        // shows that six days since the last review is accepted.
        preferences.edit()
                .putString("showFirstUseTipsTime", Long.toString(System.currentTimeMillis() - 30 * DAY))
                .putLong("last_review_date", System.currentTimeMillis() - 4 * DAY).commit();

        assertEquals("[ERROR AppRate1: Error]", page.exec("AppRate", "promptForRating", "[]").toString());
    }

    @Test
    public void readyWithStoreRunsReviewFlow() {
        installStore();
        preferences.edit()
                .putString("showFirstUseTipsTime", Long.toString(System.currentTimeMillis() - 30 * DAY))
                .putLong("last_review_date", System.currentTimeMillis() - 6 * DAY).commit();
        // Taken before the call, so the stored review date can be checked to be at least this
        // instant, which shows the plugin wrote the current time.
        long before = System.currentTimeMillis();

        assertEquals("[OK AppRate1: OK]", page.exec("AppRate", "promptForRating", "[]").toString());
        assertTrue(preferences.getLong("last_review_date", 0) >= before);
    }

    @Test
    public void readyWithoutStoreAnswersError() {
        // With neither the store nor any stored timestamps, the call errors and leaves no review
        // date behind.
        assertEquals("[ERROR AppRate1: Error]", page.exec("AppRate", "promptForRating", "[]").toString());
        assertFalse(preferences.contains("last_review_date"));
    }

    @Test
    public void unknownActionGoesToBaseClass() {
        // An action the plugin does not handle gets Cordova's INVALID_ACTION status.
        assertEquals("[INVALID_ACTION AppRate1: Invalid action]", page.exec("AppRate", "rate", "[]").toString());
    }
}
