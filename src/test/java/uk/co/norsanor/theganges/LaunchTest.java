/*
 * Covers the two launch screens. SplashActivity may first show a notification passed as "title"
 * and "body" extras. SplashSecondActivity loads from the stub shop in two requests, menu then
 * settings, before opening the menu. Each request takes one runTasks round, which lets a test
 * check preferences between them. The connectivity shadow takes the network away to reach the
 * error path.
 */
package uk.co.norsanor.theganges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends ShopTestCase {

    @Test
    public void notificationIsShownThenLoadingOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("title", "Tonight").putExtra("body", "10% off");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notification", shadowOf(alert).getTitle().toString());
        // Title and body are joined by a newline in the message.
        assertEquals("Tonight\n10% off", shadowOf(alert).getMessage().toString());
        // Nothing is started while the dialog is still up.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The negative button goes on to loading, and idle runs its posted click.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(SplashSecondActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNotificationLoadingOpensAtOnce() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Without extras no dialog appears, and loading is started during setup itself.
        assertEquals(SplashSecondActivity.class.getName(), started(activity));
    }

    @Test
    public void loadingWithoutNetworkShowsConnectionError() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Utils.isNetworkAvailable report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashSecondActivity activity = Robolectric.buildActivity(SplashSecondActivity.class).setup().get();
        runTasks();

        assertEquals("Connection Error!", text(activity, R.id.progressText));
        assertEquals("No Internet!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadingCachesMenuThenSettingsThenOpensMenu() {
        SplashSecondActivity activity = Robolectric.buildActivity(SplashSecondActivity.class).setup().get();

        runTasks();
        assertTrue(preferences.getString("menu_json", "").contains("\"Onion Bhaji\""));
        // After the first round only the menu is cached; collection_time comes later with the
        // settings.
        assertFalse(preferences.contains("collection_time"));

        runTasks();
        assertTrue(preferences.getBoolean("is_open", false));
        assertEquals("Thank you! Your order will be delivered in 45 minutes.", preferences.getString("delivery_time", null));
        assertEquals("15.00", preferences.getString("delivery_amount", null));
        // The closing notice ends with the opening hours, one day per line.
        assertTrue(preferences.getString("closing_notice", "").endsWith("Monday: Closed\nTuesday: 17:00 - 22:30\nWednesday: 17:00 - 22:30\n"
                + "Thursday: 17:00 - 22:30\nFriday: 17:00 - 23:00\nSaturday: 17:00 - 23:00\nChristmas: Closed\nBoxing: 17:00 - 22:00"));
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void settingsWithoutIsOpenCountAsClosedAndStillOpenMenu() throws Exception {
        // The served settings lack is_open while the stored flag starts true, so the test sees the
        // missing key stored as false.
        shopSetting("is_open", null);
        preferences.edit().putBoolean("is_open", true).commit();
        SplashSecondActivity activity = Robolectric.buildActivity(SplashSecondActivity.class).setup().get();

        runTasks();
        runTasks();

        assertFalse(preferences.getBoolean("is_open", true));
        assertEquals(MainActivity.class.getName(), started(activity));
    }
}
