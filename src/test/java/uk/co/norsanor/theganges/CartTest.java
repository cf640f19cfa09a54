/*
 * Checks the cart screen against the stub shop. Each test first puts items into the shop's cart
 * under this test's order number, opens CartActivity, lets its load finish, and then reads rows
 * and totals. The tap helper drives plus, minus and delete through the whole round trip: confirm
 * dialog, toast, the EmptyActivity start, and the pause and resume that reloads the list. Expected
 * totals carry a discount line, for example 15.95 less 1.60 gives 14.35.
 */
package uk.co.norsanor.theganges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends ShopTestCase {

    private ActivityController<CartActivity> openCart() {
        // setup runs create, start and resume, which begins the cart load; runTasks lets it finish
        // so the rows exist before the caller reads them.
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
        runTasks();
        return controller;
    }

    /** Taps a row's button (answering Yes when it asks to delete); the cart comes back and loads again. */
    private void tap(ActivityController<CartActivity> controller, int position, int button, String toast) {
        // The row is built fresh from the adapter, so the click reaches that row's own button
        // listener.
        row(controller.get(), position).findViewById(button).performClick();
        // Only the delete toast means a confirm dialog came first; plus, and minus above a
        // quantity of one, update at once.
        if (toast.equals("Item Deleted!")) {
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Please Confirm", shadowOf(confirm).getTitle().toString());
            // The positive button's handler is posted to the main looper, so idle runs it before
            // the request tasks are run.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        runTasks();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // After each change the cart opens EmptyActivity, and the test brings the cart back by
        // pausing and resuming it, which starts a reload.
        assertEquals(EmptyActivity.class.getName(), started(controller.get()));
        controller.pause().resume();
        // While the reload runs, the adapter shown still holds the rows that the list counts.
        ListView listView = controller.get().findViewById(R.id.listView);
        assertEquals(listView.getCount(), listView.getAdapter().getCount());
        // This second round lets the reload finish, so the caller sees the new rows.
        runTasks();
    }

    @Test
    public void listsTheItemsAndTotals() throws Exception {
        // Product 101 twice and 201 once give two rows: the repeated product shows "2x" at £ 7.00,
        // so one unit is 3.50.
        addToShopCart("101", "201", "101");
        CartActivity activity = openCart().get();

        assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        View first = row(activity, 0);
        assertEquals("Onion Bhaji", text(first, R.id.title));
        assertEquals("2x", text(first, R.id.qty));
        assertEquals("\u00A3 7.00", text(first, R.id.price));
        assertEquals("Order # " + order_no, text(activity, R.id.order_no));
        assertEquals("Subtotal: \u00A315.95", text(activity, R.id.tv_subtotal));
        assertEquals("Discount: -\u00A31.60", text(activity, R.id.tv_discount));
        assertEquals("Total: \u00A314.35", text(activity, R.id.tv_total));
        // The total is also stored as cart_total for the screens that follow.
        assertEquals("14.35", preferences.getString("cart_total", null));
    }

    @Test
    public void anEmptyCartCloses() {
        CartActivity activity = openCart().get();

        // Nothing was added for this order number, so the load toasts and finishes the screen.
        assertEquals("Cart is Empty!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkoutGoesOnOnlyWhenOpen() throws Exception {
        addToShopCart("101");
        // Two cart screens are opened in turn, with the stored flag first closed and then open;
        // the shop's own settings are not changed.
        preferences.edit().putBoolean("is_open", false).putString("closing_notice", "Sorry! We are closed.").commit();
        CartActivity closed = openCart().get();
        closed.findViewById(R.id.checkout_btn).performClick();
        assertEquals("Sorry! We are closed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // When closed, checkout shows the stored closing notice and starts nothing.
        assertEquals(null, shadowOf(closed).getNextStartedActivity());

        preferences.edit().putBoolean("is_open", true).commit();
        CartActivity open = openCart().get();
        open.findViewById(R.id.checkout_btn).performClick();
        assertEquals(OrderDeliveryActivity.class.getName(), started(open));
        assertTrue(open.isFinishing());
    }

    @Test
    public void plusAddsOneAndReloads() throws Exception {
        addToShopCart("101");
        ActivityController<CartActivity> controller = openCart();

        // One unit at 3.50 becomes two, and the total shown is 7.00 less 0.70, which is £6.30.
        tap(controller, 0, R.id.plus_btn, "Cart Updated!");

        assertEquals("2x", text(row(controller.get(), 0), R.id.qty));
        assertEquals("Total: \u00A36.30", text(controller.get(), R.id.tv_total));
    }

    @Test
    public void minusTakesOneAndReloads() throws Exception {
        addToShopCart("101", "101", "201");
        ActivityController<CartActivity> controller = openCart();

        tap(controller, 0, R.id.minus_btn, "Cart Updated!");

        // Minus at a quantity of two updates without asking.
        assertEquals("1x", text(row(controller.get(), 0), R.id.qty));
        // At a quantity of one, minus asks to delete the item.
        tap(controller, 0, R.id.minus_btn, "Item Deleted!");
        // With product 101 gone, the first row is the remaining product.
        assertEquals("Chicken Tikka Masala", text(row(controller.get(), 0), R.id.title));
    }

    @Test
    public void deleteAsksThenRemovesAndReloads() throws Exception {
        addToShopCart("101", "201");
        ActivityController<CartActivity> controller = openCart();

        // Row 1 is product 201; deleting it leaves 101 alone, 3.50 less 0.35, which is £3.15.
        tap(controller, 1, R.id.delete_btn, "Item Deleted!");

        assertEquals(1, ((ListView) controller.get().findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("Total: \u00A33.15", text(controller.get(), R.id.tv_total));
    }
}
