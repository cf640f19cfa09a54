/*
 * Shows a read-only summary of an order from values already stored in the default shared
 * preferences, and submits the order to the server when the continue button is pressed. onCreate
 * copies the stored strings into fields and fills the labels. onClick starts the PlaceOrder
 * background task only when the payment method is not "Card". PlaceOrder posts the order number,
 * name, phone and note as a form and reads order_submitted and error_code from the JSON reply. On
 * success it removes the order and price keys from preferences and shows a confirmation dialog.
 * Both Back and the toolbar home button reopen OrderDetailsActivity and finish this screen.
 */
package uk.co.norsanor.theganges;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderReviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The app's default preferences, set in onCreate before any task can run. The delivery_time
     * and collection_time read here are the values SplashSecondActivity stores from the settings
     * reply.
     */
    SharedPreferences sharedPreferences;
    /**
     * Created only in PlaceOrder.onPostExecute, when a submitted order's keys are cleared.
     */
    SharedPreferences.Editor editor;

    String TAG = "OrderReviewActivity";

    TextView order_no_tv, subtotal_tv, discount_tv, total_amount_tv,
            delivery_process_tv, payment_method_tv, payment_status_tv;

    /**
     * Order values kept as the strings exactly as stored. Prices are shown without parsing or
     * rounding, so a stored "12.5" displays as "£ 12.5".
     */
    String order_no, cart_subtotal, cart_total, discount, full_name, mobile,
            payment_method, delivery_process, note, delivery_time, collection_time, transaction_id,
            stripe_session_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_review);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Missing keys fall back to these defaults: an empty order number shows "Order # " and a
        // missing total shows "Total Amount: £ 0.00".
        order_no = sharedPreferences.getString("order_no", "");
        cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
        discount = sharedPreferences.getString("discount", "0.00");
        cart_total = sharedPreferences.getString("cart_total", "0.00");
        full_name = sharedPreferences.getString("full_name", "");
        mobile = sharedPreferences.getString("mobile", "");
        note = sharedPreferences.getString("note", "");
        delivery_process = sharedPreferences.getString("delivery_process", "");
        payment_method = sharedPreferences.getString("payment_method", "");
        collection_time = sharedPreferences.getString("collection_time", "");
        delivery_time = sharedPreferences.getString("delivery_time", "");

        //Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        // The built-in title is hidden, so the custom_title TextView supplies the heading text.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        TextView mTitle = findViewById(R.id.custom_title);
        mTitle.setText("Review Order");

        Button continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(this);

        // The match is exact and case-sensitive, so "card" keeps the layout's default button
        // label.
        if (payment_method.equals("Card")) {
            continue_btn.setText("Pay Now & Place Order");
        }

        order_no_tv = findViewById(R.id.order_no);
        order_no_tv.setText("Order # " + order_no);

        subtotal_tv = findViewById(R.id.subtotal);
        subtotal_tv.setText("Subtotal: " + "\u00A3 " + cart_subtotal);

        discount_tv = findViewById(R.id.discount);
        discount_tv.setText("Discount: " + "\u00A3 " + discount);

        total_amount_tv = findViewById(R.id.total_amount);
        total_amount_tv.setText("Total Amount: " + "\u00A3 " + cart_total);

        delivery_process_tv = findViewById(R.id.delivery_process);
        delivery_process_tv.setText("Delivery Process: " + delivery_process);

        payment_method_tv = findViewById(R.id.payment_method);
        payment_method_tv.setText("Payment Method: " + payment_method);

        payment_status_tv = findViewById(R.id.payment_status);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.continue_btn:
                // The order is submitted from this handler only when payment_method is not exactly
                // "Card".
                if (!payment_method.equals("Card")) {
                    // A new task is made for each click because an AsyncTask instance can be
                    // executed only once.
                    PlaceOrder task = new PlaceOrder();
                    task.execute();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home arrow explicitly starts OrderDetailsActivity and finishes this screen, the
            // same as the Back override below.
            case android.R.id.home:
                Intent detailsIntent = new Intent(OrderReviewActivity.this, OrderDetailsActivity.class);
                startActivity(detailsIntent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the session id as a query parameter and copies the reply's "id" field into the
     * activity's transaction_id. The progress dialog spans the request, and because doInBackground
     * returns null, onPostExecute only dismisses the dialog.
     */
    private class GetPaymentDetails extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObject;
        ProgressDialog progressDialog;
        String responseStr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(OrderReviewActivity.this, R.style.DialogTheme);
            progressDialog.setMessage("Verifying payment...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {

                //instantiates httpclient to make request
                HttpClient client = new DefaultHttpClient();

                //url with the session id
                String url = "https://app.vendor.example/client/shop/get-payment-details.php?session_id=" + stripe_session_id;
                HttpPost httppost = new HttpPost(url);

                //execute the request
                HttpResponse response = client.execute(httppost);

                //Getting response body
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    // The body is trimmed before parsing, so surrounding whitespace or newlines
                    // from the server do not break the JSON parse.
                    responseStr = EntityUtils.toString(entity).trim();
                    Log.v(TAG, "Response: " + responseStr);

                    try {
                        jsonObject = new JSONObject(responseStr);
                        // getString throws when "id" is missing, and the empty catch then leaves
                        // transaction_id at its previous value.
                        transaction_id = jsonObject.getString("id");
                    } catch (JSONException e) {
                    }
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

        }
    }

    /**
     * Submits the order on a background thread while a non-cancelable dialog is shown. Results
     * reach onPostExecute through the order_submitted and error_code fields, not through the
     * returned value, which is always null.
     */
    private class PlaceOrder extends AsyncTask<String, String, JSONObject> {

        JSONObject jsonObj;
        ProgressDialog progressDialog;
        String responseStr;
        /**
         * error_code starts at 0 and order_submitted at false. A network exception, a null entity
         * or an unparsable reply therefore falls into the generic "try again" branch, because the
         * order is not submitted and error_code is not 2.
         */
        Integer responseCode, error_code = 0;
        Boolean order_submitted = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(OrderReviewActivity.this, R.style.DialogTheme);
            progressDialog.setMessage("Placing Order...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {

                HttpClient httpclient = new DefaultHttpClient();

                String url = "https://restaurant.example/api/submit-order.php";
                HttpPost httppost = new HttpPost(url);
                //Adding parameter
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("order_id", order_no));
                nameValuePairs.add(new BasicNameValuePair("c_name", full_name));
                nameValuePairs.add(new BasicNameValuePair("c_phone", mobile));
                nameValuePairs.add(new BasicNameValuePair("note", note));
                // The form is URL-encoded as UTF-8, so non-ASCII characters in the name or note
                // are percent-encoded as UTF-8 bytes.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                //execute the request
                HttpResponse response = httpclient.execute(httppost);

                //Getting response body
                HttpEntity entity = response.getEntity();

                responseCode = response.getStatusLine().getStatusCode();

                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();

                    try {
                        jsonObj = new JSONObject(responseStr);

                        // order_submitted is read first. If it parses as true but "error_code" is
                        // missing, getInt throws after the flag is already set, so the order still
                        // counts as submitted.
                        order_submitted = jsonObj.getBoolean("order_submitted");
                        error_code = jsonObj.getInt("error_code");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Runs on the UI thread after doInBackground and reads the fields that it set.
            if (order_submitted) {
                // Only the order number, prices and session id are removed, so the next order
                // starts without them. Name, mobile, note, delivery process and payment method
                // stay stored. apply writes to disk asynchronously.
                editor = sharedPreferences.edit();
                editor.remove("order_no");
                editor.remove("cart_subtotal");
                editor.remove("discount");
                editor.remove("cart_total");
                editor.remove("stripe_session_id");
                editor.apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(OrderReviewActivity.this);
                builder.setTitle("Order Successful!");
                // The dialog body is the stored delivery_time text for a "Delivery" order, else
                // collection_time. The dialog cannot be cancelled, so the activity finishes only
                // through OK.
                builder.setMessage(delivery_process.equals("Delivery") ? delivery_time : collection_time)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                OrderReviewActivity.this.finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Only error_code 2 gets the closed-restaurant alert and keeps this screen open.
                // Every other failure, including the default 0 after a network error, shows a
                // toast and finishes the screen.
                if (error_code == 2) {
                    Utils.showAlert(OrderReviewActivity.this, "Order Failed", "Sorry! We can not take orders when the restaurant is closed.");
                } else {
                    Toast.makeText(OrderReviewActivity.this, "Order Failed. Please try again.", Toast.LENGTH_LONG).show();
                    OrderReviewActivity.this.finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

      }

    @Override
    public void onBackPressed() {
        // Default Back handling runs first. OrderDetailsActivity is then started explicitly, so
        // Back lands on the details screen the same way the toolbar arrow does.
        super.onBackPressed();
        Intent detailsIntent = new Intent(this, OrderDetailsActivity.class);
        startActivity(detailsIntent);
        finish();
    }
}
