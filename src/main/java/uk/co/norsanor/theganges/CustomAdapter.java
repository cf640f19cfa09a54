/*
 * Binds a list of maps to product rows, styling category headers and rows flagged with misc items
 * apart from ordinary products, and wires each row's add-to-cart button. When the shop is open, a
 * tap stores the product id and price in adapter fields and starts a background task that posts
 * the order number and product id as a form. Otherwise the tap shows the closing notice read from
 * preferences. On success the task adds the stored price to the subtotal kept in shared
 * preferences, shows it in the cart total view and saves it back.
 */
package uk.co.norsanor.theganges;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdapter extends SimpleAdapter{
    final String TAG = "CustomAdapter";
    Context context;
    ArrayList<HashMap<String, String>> arrayList;
    LayoutInflater inflater;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    TextView cart_total;
    /**
     * Set once at construction; decides on every tap whether to post the item or show the notice.
     */
    Boolean is_open;
    /**
     * Read here and again in add_to_cart, so each request sends the order number currently in
     * preferences.
     */
    String order_no;
    String schedule_str;
    /**
     * Written by add_to_cart just before a task starts and read by that task, which takes no
     * arguments.
     */
    String current_product_id;
    String current_product_price = "0.00";
    public CustomAdapter(
            Context context,
            ArrayList<HashMap<String, String>> data,
            int resource,
            String[] from,
            int[] to,
            TextView cart_total,
            Boolean is_open
            ) {

        // The parent fills the mapped text views; the list is also kept so getView can read keys
        // that are not mapped.
        super(context, data, resource, from, to);
        this.context = context;
        arrayList = data;
        this.cart_total = cart_total;
        this.is_open = is_open;
        LayoutInflater.from(context);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        order_no = sharedPreferences.getString("order_no", null);
        schedule_str = sharedPreferences.getString("closing_notice", "");
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Views may be recycled from another row, so every style change below is set in both
        // branches rather than only where it differs.
        View view = super.getView(position, convertView, parent);
        TextView title = view.findViewById(R.id.title);
        TextView subtitle = view.findViewById(R.id.subtitle);
        TextView price = view.findViewById(R.id.price);
        ImageButton add_to_cart = view.findViewById(R.id.add_to_cart);
        HashMap<String, String> item = arrayList.get(position);
        String type = item.get("type");
        String has_misc_item = item.get("has_misc_item");
        String product_desc = item.get("product_desc");
        final String product_price = item.get("price");
        final String product_id = item.get("id");

        // Category rows act as section headers and cannot be added to the cart
        if (type != null && type.equals("category")) {

            title.setTextColor(context.getResources().getColor(R.color.white));
            subtitle.setTextColor(Color.LTGRAY);
            title.setTypeface(null, Typeface.BOLD);
            price.setVisibility(View.GONE);
            add_to_cart.setVisibility(View.GONE);
            view.setBackgroundColor(context.getResources().getColor(R.color.green));
        } else {
            // Undoes each change the header branch makes, since this view may previously have
            // shown a category.
            title.setTextColor(context.getResources().getColor(R.color.black));
            subtitle.setTextColor(Color.BLACK);
            title.setTypeface(null, Typeface.NORMAL);
            view.setBackgroundColor(Color.WHITE);
            price.setVisibility(View.VISIBLE);
            add_to_cart.setVisibility(View.VISIBLE);
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // Runs after the type branch so it overrides it: such rows stay bold with no price or
        // button.
        if (has_misc_item != null && has_misc_item.equals("true")) {

            title.setTypeface(null, Typeface.BOLD);
            price.setVisibility(View.GONE);
            add_to_cart.setVisibility(View.GONE);
        }

        // An empty description hides the subtitle so the row does not reserve a blank line.
        if (product_desc.equals("")) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
        }


        // The listener captures this row's final id and price, so each button adds its own
        // product.
        add_to_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_open) {
                    add_to_cart(product_id, product_price);
                } else {
                    Utils.showAlert(context, "Notice", schedule_str);
                }
            }
        });


        return view;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * The dialog is shown and the result handled on the UI thread, while the POST runs in
     * doInBackground; the outcome travels in the added_to_cart field, not the returned value.
     */
    private class AddToCart extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObj;
        Integer responseCode;
        String responseStr;
        /**
         * Starts false, so a network, parse or missing-body failure all lead to the failure alert.
         */
        Boolean added_to_cart = false;
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context, R.style.DialogTheme);
            progressDialog.setMessage("Adding to Cart...");
            // Not cancelable, so the user cannot dismiss the dialog while the request is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected JSONObject doInBackground(String... args) {
            HttpEntity httpEntity = null;
            HttpResponse httpResponse = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://shop.example/api/add-to-cart.php");
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(2);
                nameValuePairList.add(new BasicNameValuePair("order_id", order_no));
                nameValuePairList.add(new BasicNameValuePair("product_id", current_product_id));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8);
                httpPost.setEntity(urlEncodedFormEntity);
                httpResponse = httpClient.execute(httpPost);
                httpEntity = httpResponse.getEntity();
                responseCode = httpResponse.getStatusLine().getStatusCode();
                if (httpEntity != null) {
                    // Whitespace is trimmed before parsing so it does not disturb the JSON parser.
                    responseStr = EntityUtils.toString(httpEntity).trim();
                    try {
                        jsonObj = new JSONObject(responseStr);
                        // getBoolean throws JSONException when the key is absent or not a boolean,
                        // leaving the flag false.
                        added_to_cart = jsonObj.getBoolean("added_to_cart");

                    } catch (JSONException e) {
                        // a malformed response leaves added_to_cart false
                    }
                }
            } catch (ClientProtocolException e) {
                // writing exception to log
                e.printStackTrace();
            } catch (IOException e) {
                // writing exception to log
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (added_to_cart) {
                Toast.makeText(context, "Added to Cart", Toast.LENGTH_SHORT).show();
                String cart_subtotal_sp = sharedPreferences.getString("cart_subtotal", "0.00");
                Double cart_subtotal = Double.valueOf(cart_subtotal_sp);
                // Example: stored "12.50" plus price "3.25" gives 15.75, saved as "15.75" and
                // shown as "£ 15.75".
                cart_subtotal += Double.valueOf(current_product_price);
                // Locale.US forces a dot separator so Double.valueOf can parse the saved value on
                // the next add.
                String cart_subtotal_2_dp = String.format(Locale.US, "%.2f", cart_subtotal);
                cart_total.setText("\u00A3 " + cart_subtotal_2_dp);
                editor = sharedPreferences.edit();
                editor.putString("cart_subtotal", cart_subtotal_2_dp);
                // apply writes the preference asynchronously without blocking the UI thread.
                editor.apply();
            } else {
                Utils.showAlert(context, "Info", "Failed to add to cart. Please try again.");
            }
        }
    }

    public void add_to_cart(String product_id, String product_price) {

        order_no = sharedPreferences.getString("order_no", null);
        current_product_price = product_price;
        current_product_id = product_id;
        // A fresh task is created on each call because an AsyncTask instance can only be executed
        // once.
        new AddToCart().execute();
    }
}
