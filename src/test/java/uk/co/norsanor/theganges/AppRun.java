/*
 * Clears the stored preferences and launches the splash screen. Each time the current screen has
 * started another, it builds that screen from the started Intent, so the run follows the app's own
 * navigation until a screen starts nothing more. It then prints each row of the final list with
 * its price when visible, the cart total and the order number.
 */
package uk.co.norsanor.theganges;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app here (README: "Run it"), not a test: its launcher SplashActivity under
 * Robolectric against the stub shop server, following each screen that opens the next, then
 * prints the menu it reaches.
 */
public class AppRun extends ShopTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        preferences.edit().clear().commit();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity takes the intent off the queue, so each started screen is built
        // once, and the loop ends when the newest screen started nothing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Screen: " + next.getComponent().getShortClassName());
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(screen, next).setup().get();
            // There are two rounds because the loading screen's first request, once finished,
            // starts a second one that needs its own round before the menu is started.
            runTasks();
            runTasks();
        }
        // The screen reached must have R.id.listView, as the menu does.
        ListView listView = activity.findViewById(R.id.listView);
        ListAdapter rows = listView.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = row(activity, i);
            TextView price = row.findViewById(R.id.price);
            System.out.println(text(row, R.id.title)
                    + (price.getVisibility() == View.VISIBLE ? "  " + price.getText() : ""));
        }
        System.out.println("Cart: " + text(activity, R.id.cart_total)
                + ", order # " + preferences.getString("order_no", null));
    }
}
