/*
 * Checks the menu screen built from the stub's menu.json, which is cached before each test along
 * with an open shop and a closing notice. Tests read rows through the adapter and press add
 * buttons, running the add-to-cart request with runTasks. They then check the toast or alert and
 * the total both shown and stored. One test rewrites a product id in the cached JSON so the shop
 * rejects it.
 */
package uk.co.norsanor.theganges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends ShopTestCase {

    @Before
    public void cacheMenu() throws Exception {
        // This overwrites any cached menu, so each test starts from the stub's menu.
        preferences.edit().putString("menu_json", new String(Files.readAllBytes(DATA.toPath().resolve("menu.json")), "UTF-8"))
                .putBoolean("is_open", true).putString("closing_notice", "Sorry! We are closed.").commit();
    }

    @Test
    public void showsCategoriesAndProductsWithPricesAndAnOrderNumber() {
        // Removing the number the base class stored lets the test see onResume create one.
        preferences.edit().remove("order_no").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Seven rows count category and product rows together.
        assertEquals(7, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        View category = row(activity, 0);
        assertEquals("Starters", text(category, R.id.title));
        assertEquals("Served with salad and mint sauce", text(category, R.id.subtitle));
        // Category rows hide the add button, while product rows show it.
        assertEquals(View.GONE, category.findViewById(R.id.add_to_cart).getVisibility());
        View product = row(activity, 2);
        assertEquals("Chicken Pakora", text(product, R.id.title));
        assertEquals("\u00A3 4.25", text(product, R.id.price));
        assertEquals(View.VISIBLE, product.findViewById(R.id.add_to_cart).getVisibility());
        // The last row shows no price.
        assertEquals(View.GONE, row(activity, 6).findViewById(R.id.price).getVisibility());
        // No subtotal is stored, so the total falls back to £ 0.00.
        assertEquals("\u00A3 0.00", text(activity, R.id.cart_total));

        // An order number is stored at the first start and again once a placed order removed it.
        String first = preferences.getString("order_no", null);
        assertNotEquals(null, first);
        preferences.edit().remove("order_no").commit();
        // Pausing and resuming reruns onResume, which must store a fresh number.
        controller.pause().resume();
        assertNotEquals(null, preferences.getString("order_no", null));

        activity.findViewById(R.id.cart_btn).performClick();
        assertEquals(CartActivity.class.getName(), started(activity));
    }

    @Test
    public void addingToCartWhenOpenAddsThePriceToTheTotal() {
        // A stored 1.00 plus 3.50 for row 1's product gives 4.50, both shown and stored.
        preferences.edit().putString("cart_subtotal", "1.00").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        row(activity, 1).findViewById(R.id.add_to_cart).performClick();
        runTasks();

        assertEquals("Added to Cart", ShadowToast.getTextOfLatestToast());
        assertEquals("\u00A3 4.50", text(activity, R.id.cart_total));
        assertEquals("4.50", preferences.getString("cart_subtotal", null));
    }

    @Test
    public void addingWhatTheShopRefusesShowsAnAlert() {
        // Every quoted "101" becomes "999", an id the shop does not know, so the add fails and the
        // total stays £ 0.00.
        preferences.edit().putString("menu_json", preferences.getString("menu_json", "").replace("\"101\"", "\"999\"")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        row(activity, 1).findViewById(R.id.add_to_cart).performClick();
        runTasks();

        assertEquals("Failed to add to cart. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("\u00A3 0.00", text(activity, R.id.cart_total));
    }

    @Test
    public void addingToCartWhenClosedShowsTheClosingNotice() {
        // The flag is set before the screen is built because the adapter reads is_open only at
        // creation.
        preferences.edit().putBoolean("is_open", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        row(activity, 1).findViewById(R.id.add_to_cart).performClick();
        runTasks();

        assertEquals("Sorry! We are closed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No toast appears when the shop is closed.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
