/*
 * Walks the three checkout screens one at a time, each built directly after its state is put into
 * shared preferences. placeOrder stores a full set of order keys, taps continue on the review
 * screen and runs the order request against the stub shop. The three order tests differ only in
 * what the shop holds: a cart item with the shop open, a cart item with it closed, or an empty
 * cart. A success clears the order keys but keeps the customer's details, while a refusal keeps
 * the order number.
 */
package uk.co.norsanor.theganges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckoutTest extends ShopTestCase {

    @Test
    public void choosingHowTheOrderComesStoresItAndGoesOn() {
        OrderDeliveryActivity activity = Robolectric.buildActivity(OrderDeliveryActivity.class).setup().get();

        activity.findViewById(R.id.delivery_btn).performClick();

        // The stored value is the tapped button's label.
        assertEquals("Delivery", preferences.getString("delivery_process", null));
        assertEquals(OrderDetailsActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailsAreShownAgainCheckedAndStored() {
        // Details stored beforehand must appear in the fields once the screen is created.
        preferences.edit().putString("full_name", "Sam Patel").putString("mobile", "07700 900123").commit();
        OrderDetailsActivity activity = Robolectric.buildActivity(OrderDetailsActivity.class).setup().get();
        EditText full_name = activity.findViewById(R.id.full_name);
        assertEquals("Sam Patel", full_name.getText().toString());

        // A single space trims to empty, so the name check fails.
        full_name.setText(" ");
        activity.findViewById(R.id.continue_btn).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        full_name.setText("Sam");
        ((EditText) activity.findViewById(R.id.note)).setText("No onions");
        ((RadioGroup) activity.findViewById(R.id.payment_method)).check(R.id.card);
        activity.findViewById(R.id.continue_btn).performClick();
        assertEquals("Sam", preferences.getString("full_name", null));
        // The mobile was never edited, so its prefilled value is stored again unchanged.
        assertEquals("07700 900123", preferences.getString("mobile", null));
        assertEquals("No onions", preferences.getString("note", null));
        assertEquals("Card", preferences.getString("payment_method", null));
        assertEquals(OrderReviewActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    private OrderReviewActivity placeOrder() {
        // These keys mirror what the earlier screens store, including both times the loading
        // screen caches, so the test can see which time the success alert picks.
        preferences.edit().putString("full_name", "Sam").putString("mobile", "07700 900123").putString("note", "")
                .putString("delivery_process", "Delivery").putString("payment_method", "Cash")
                .putString("collection_time", "Ready in 20 minutes.").putString("delivery_time", "With you in 45 minutes.")
                .putString("cart_subtotal", "3.50").putString("cart_total", "3.15").commit();
        OrderReviewActivity activity = Robolectric.buildActivity(OrderReviewActivity.class).setup().get();
        activity.findViewById(R.id.continue_btn).performClick();
        // Runs the order request's background work and then its result on the main thread.
        runTasks();
        return activity;
    }

    @Test
    public void aPlacedOrderIsConfirmedAndItsKeysCleared() throws Exception {
        addToShopCart("101");
        OrderReviewActivity activity = placeOrder();

        assertEquals("Delivery Process: Delivery", text(activity, R.id.delivery_process));
        assertEquals("Payment Method: Cash", text(activity, R.id.payment_method));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Order Successful!", shadowOf(alert).getTitle().toString());
        // With delivery chosen, the alert shows the delivery time rather than the collection time.
        assertEquals("With you in 45 minutes.", shadowOf(alert).getMessage().toString());
        // With order_no gone, the menu stores a new number on its next resume; full_name stays for
        // the next order.
        assertFalse(preferences.contains("order_no"));
        assertFalse(preferences.contains("cart_total"));
        assertEquals("Sam", preferences.getString("full_name", null));
        // Dismissing the success alert finishes the review screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClosedShopRefusesTheOrderAndTheScreenStays() throws Exception {
        addToShopCart("101");
        // The shop now serves settings with is_open false, and the order comes back refused with
        // the closed message.
        shopSetting("is_open", false);
        OrderReviewActivity activity = placeOrder();

        assertEquals("Sorry! We can not take orders when the restaurant is closed.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused order leaves order_no as it was and the screen open.
        assertEquals(order_no, preferences.getString("order_no", null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anotherRefusalToastsAndCloses() {
        // No item was added under this order number, so the shop refuses for another reason, which
        // gives a toast rather than an alert.
        OrderReviewActivity activity = placeOrder();

        assertEquals("Order Failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(order_no, preferences.getString("order_no", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsToTheDetails() {
        OrderReviewActivity activity = Robolectric.buildActivity(OrderReviewActivity.class).setup().get();

        // Back starts the details screen rather than only closing.
        activity.onBackPressed();

        assertEquals(OrderDetailsActivity.class.getName(), started(activity));
    }
}
