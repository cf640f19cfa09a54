/*
 * Shows the cart of the current order and lets the user go on to checkout. onCreate reads the
 * order number, cached totals, opening flag and closing notice from default shared preferences and
 * fills the screen, then GetCartItems posts the order id to the cart endpoint and rebuilds the
 * list and totals from the JSON reply. Row buttons in CartListAdapter change the cart on the
 * server and store "cart_updated" = true; onResume sees that flag, reloads and clears it. When a
 * load leaves the total at "0.00", the screen shows a toast and closes.
 */
package uk.co.norsanor.theganges;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own checkout button through onClick; the toolbar's back arrow arrives in
 * onOptionsItemSelected as android.R.id.home.
 */
public class CartActivity extends AppCompatActivity implements View.OnClickListener{

    ProgressDialog progressDialog;
    CartListAdapter cartListAdapter;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    ListView listView;
    ArrayList<HashMap<String, String>> arrayList;
    /**
     * Read once in onCreate and sent as order_id with every cart load; CartListAdapter reads the
     * same preference key on its own.
     */
    String order_no;

    /**
     * Totals are kept as the server's strings, not numbers, and shown after a pound sign. The
     * first screen shows the cached values, or "0.00" when none is stored, until a load replaces
     * them.
     */
    String cart_subtotal;
    String discount;
    String cart_total;

    TextView tv_subtotal;
    TextView tv_discount;
    TextView cart_total_tv;

    String closing_notice;
    /**
     * Copied from preferences only in onCreate, so a change to the stored flag while this screen
     * is alive is not seen here.
     */
    Boolean is_open = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        order_no = sharedPreferences.getString("order_no", null);
        cart_subtotal = sharedPreferences.getString("cart_subtotal", "0.00");
        discount = sharedPreferences.getString("discount", "0.00");
        cart_total = sharedPreferences.getString("cart_total", "0.00");
        closing_notice = sharedPreferences.getString("closing_notice", "");
        is_open = sharedPreferences.getBoolean("is_open", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView custom_title = findViewById(R.id.custom_title);
        custom_title.setText("Cart");

        TextView order_no_tv = findViewById(R.id.order_no);
        order_no_tv.setText("Order # "+order_no);

        arrayList = new ArrayList<HashMap<String, String>>();

        listView = findViewById(R.id.listView);

        tv_subtotal = findViewById(R.id.tv_subtotal);
        tv_subtotal.setText("Subtotal: £"+cart_subtotal);

        tv_discount = findViewById(R.id.tv_discount);
        tv_discount.setText("Discount: -£"+discount);

        cart_total_tv = findViewById(R.id.tv_total);
        cart_total_tv.setText("Total: £"+cart_total);

        Button checkout_btn = findViewById(R.id.checkout_btn);
        checkout_btn.setOnClickListener(this);

        // First load of the rows; later loads start from onResume when another screen has flagged
        // a change.
        new GetCartItems().execute();
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.checkout_btn) {

            // Checkout is gated on the stored opening flag: true starts the delivery step and
            // finishes this screen, so back does not return to the cart; false shows the stored
            // notice and stays.
            if(is_open) {

                startActivity(new Intent(CartActivity.this, OrderDeliveryActivity.class));
                finish();

            } else {

                Utils.showAlert(CartActivity.this, "Notice", closing_notice);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch(item.getItemId())
        {
            case android.R.id.home:
                // The screen is finished first, and the item is still passed on to the superclass.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume() {

        super.onResume();

        Boolean cart_updated = sharedPreferences.getBoolean("cart_updated", false);

        // Row actions in CartListAdapter store true under this key only after the server confirms
        // a change; reloading and then clearing the flag gives one reload per confirmed change.
        if(cart_updated) {

            new GetCartItems().execute();
            editor = sharedPreferences.edit();
            editor.putBoolean("cart_updated", false);
            editor.apply();

        }

    }

    /**
     * Loads the cart for order_no on a background thread, then rebuilds the list and totals on the
     * UI thread. The JSONObject result is always null; the data travels through this task's
     * cart_rows and the activity's three total fields.
     */
    private class GetCartItems extends AsyncTask<String, String, JSONObject> {

        JSONObject jsonObj;
        JSONObject cart_json;
        String responseStr;
        Integer responseCode;

        // Each load fills its own list, so a reload does not append to the previous rows and the
        // list that the shown adapter reads never changes off the UI thread.
        ArrayList<HashMap<String, String>> cart_rows = new ArrayList<HashMap<String, String>>();

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Kept in the activity field so onPostExecute can dismiss it; not cancelable, so the
            // user waits for the load to end.
            progressDialog = new ProgressDialog(CartActivity.this,R.style.DialogTheme);
            progressDialog.setMessage("Loading Cart...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://takeaway-shop.example/api/get-cart.php");

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("order_id", order_no));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                responseCode = response.getStatusLine().getStatusCode();

                if(entity != null) {

                    responseStr = EntityUtils.toString(entity);
                    responseStr = responseStr.trim();

                    try
                    {

                        // Any missing key or malformed reply throws JSONException, which is
                        // swallowed: rows added before the failure stay, and the totals keep their
                        // earlier values. For example, if the second item lacks "name", only the
                        // first row is shown, with the previous totals.
                        jsonObj = new JSONObject(responseStr);
                        JSONArray cart_items = jsonObj.getJSONArray("cart_items");

                        for(int i=0; i<cart_items.length(); i++) {

                            JSONObject cartItem = cart_items.getJSONObject(i);
                            String product_id = cartItem.getString("product_id");
                            String qty = cartItem.getString("qty");
                            String price = cartItem.getString("price");
                            String product_name = cartItem.getString("name");

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("product_id", product_id);
                            map.put("qty", qty);
                            // Display strings are built here: qty "2" becomes "2x" and price
                            // "4.50" becomes "£ 4.50". The raw qty is kept because the adapter's
                            // minus button compares it.
                            map.put("qty_str", qty+"x");
                            map.put("price", price);
                            map.put("price_pound", "£ "+price);
                            map.put("product_name", product_name);

                            cart_rows.add(map);

                        }

                        // Read after the item loop, so an error inside the loop leaves all three
                        // totals unchanged.
                        cart_subtotal = jsonObj.getString("cart_subtotal");
                        discount = jsonObj.getString("discount");
                        cart_total = jsonObj.getString("cart_total");


                    } catch (JSONException e) {
                    }
                }

            } catch (ClientProtocolException e) {

                // Network errors are only logged; onPostExecute still runs, with whatever rows
                // were built and the old totals.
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

            // A new adapter is built on each load, over this load's rows. It reads order_no from
            // preferences in its own constructor.
            arrayList = cart_rows;
            // The from/to arrays bind product_name, qty_str and price_pound to the row's title,
            // qty and price views in that order.
            cartListAdapter = new CartListAdapter(CartActivity.this,
                                arrayList, R.layout.row_listview_cart,
                                new String[] {"product_name", "qty_str", "price_pound"},
                                new int[] {R.id.title, R.id.qty, R.id.price});
            listView.setAdapter(cartListAdapter);

            tv_subtotal.setText("Subtotal: £"+cart_subtotal);
            tv_discount.setText("Discount: -£"+discount);
            cart_total_tv.setText("Total: £"+cart_total);


            // Stores the totals so the next time this screen opens it shows them before its load
            // finishes.
            editor = sharedPreferences.edit();
            editor.putString("cart_subtotal", cart_subtotal);
            editor.putString("discount", discount);
            editor.putString("cart_total", cart_total);

            // commit writes synchronously and returns whether it succeeded, so the empty check
            // runs only after a successful write. Empty means the exact text "0.00": if the
            // request fails and no total was ever stored, cart_total is still the default "0.00"
            // and the screen closes with the toast.
            if(editor.commit() && cart_total.equals("0.00")) {

                Toast.makeText( CartActivity.this, "Cart is Empty!", Toast.LENGTH_SHORT).show();
                finish();

            }

        }
    }


}
