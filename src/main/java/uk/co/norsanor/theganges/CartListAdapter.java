/*
 * Binds cart rows to the row layout and wires each row's plus, minus and delete buttons to server
 * calls that change one product in the current order. A button stores the product id in
 * update_product_id and starts one of three AsyncTasks. Each task posts order_id and product_id,
 * reads a boolean from the JSON reply, and on true shows a toast, commits "cart_updated" = true to
 * default shared preferences and starts EmptyActivity. CartActivity reads that flag in onResume to
 * reload. Delete asks for confirmation first, and minus on a quantity of one goes through the
 * delete path.
 */
package uk.co.norsanor.theganges;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row list is also held in arrayList so that getView can read the raw product_id and qty,
 * which the from/to mapping does not show.
 */
public class CartListAdapter extends SimpleAdapter {

    final String TAG = "CartListAdapter";
    ArrayList<HashMap<String, String>> arrayList;
    LayoutInflater inflater;
    Context context;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Read once in the constructor; CartActivity builds a new adapter on each load, so this
     * follows the value stored at that load.
     */
    String order_no;

    /**
     * Shared by the three tasks, which read it when their background step runs, not when they are
     * created; it holds the id of the row last tapped at that moment.
     */
    String update_product_id;

    public CartListAdapter(Context context, ArrayList<HashMap<String, String>> arrayList, int layout, String[] from, int[] to) {

        super(context, arrayList, layout, from, to);

        this.context = context;
        this.arrayList = arrayList;
        LayoutInflater.from(context);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        order_no = sharedPreferences.getString("order_no", null);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // super.getView inflates or reuses the row view and fills the mapped text views. The
        // listeners are set again on each call because a reused view still carries the listeners
        // of the row it last showed.
        View view = super.getView(position, convertView, parent);
        ImageButton plus_btn = view.findViewById(R.id.plus_btn);
        ImageButton minus_btn = view.findViewById(R.id.minus_btn);
        ImageButton delete_btn = view.findViewById(R.id.delete_btn);

        HashMap<String, String> cartItem = arrayList.get(position);

        // Captured as finals for the listeners below, with the values the row had when it was
        // bound.
        final String product_id = cartItem.get("product_id");
        final String qty = cartItem.get("qty");

        plus_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                plus_item_qty(product_id);
            }
        });

        minus_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                minus_item_qty(product_id, qty);
            }
        });

        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                delete_item(product_id);
            }
        });


        return view;

    }

    @Override
    public int getCount() {

        return super.getCount();
    }

    public void plus_item_qty(String product_id) {

        update_product_id = product_id;
        new PlusCartItem().execute();

    }

    /**
     * The quantity is compared as exact text. "1" goes to delete_item and its confirmation dialog,
     * while for example "3" posts straight to the minus endpoint.
     */
    public void minus_item_qty(String product_id, String qty) {

        update_product_id = product_id;

        if(qty.equals("1"))
            delete_item(product_id);
        else
            new MinusCartItem().execute();

    }

    /**
     * The id is stored before the dialog opens. Only "Yes" starts the request; "No", or closing
     * the dialog with back since it is cancelable, sends nothing.
     */
    public void delete_item(String product_id) {

        update_product_id = product_id;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Please Confirm");
        builder.setMessage("Are you sure that you want to remove the item from your cart?");

        builder.setCancelable(true);

        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DeleteCartItem().execute();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Posts the order and product ids to the delete endpoint. cart_updated starts false and only a
     * reply whose "cart_updated" reads true flips it, so a network error, a missing key or a
     * non-JSON reply ends with just the dialog being dismissed.
     */
    private class DeleteCartItem extends AsyncTask<String, String, JSONObject> {

        JSONObject jsonObj;
        String responseStr;
        Integer responseCode;
        ProgressDialog progressDialog;

        Boolean cart_updated = false;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Built on the adapter's context and not cancelable, so the user waits for the reply.
            progressDialog = new ProgressDialog(context,R.style.DialogTheme);
            progressDialog.setMessage("Deleting...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://takeaway-shop.example/api/delete-from-cart.php");

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("order_id", order_no));
                nameValuePairs.add(new BasicNameValuePair("product_id", update_product_id));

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

                        jsonObj = new JSONObject(responseStr);
                        // getBoolean throws JSONException when the key is absent or not a boolean;
                        // that is caught below and the flag stays false.
                        cart_updated = jsonObj.getBoolean("cart_updated");

                    } catch (JSONException e) {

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


            // On success the flag is committed synchronously, and EmptyActivity starts only if
            // that write succeeded. CartActivity then finds the flag in onResume and reloads the
            // cart.
            if(cart_updated) {

                Toast.makeText( context, "Item Deleted!", Toast.LENGTH_SHORT).show();

                editor = sharedPreferences.edit();
                editor.putBoolean("cart_updated", true);

                if(editor.commit())
                    context.startActivity(new Intent(context, EmptyActivity.class));

            }

        }
    }

    /**
     * Same flow as DeleteCartItem against the minus endpoint, with no confirmation and a "Cart
     * Updated!" toast. It is reached only when the row's qty text is not "1".
     */
    private class MinusCartItem extends AsyncTask<String, String, JSONObject> {

        JSONObject jsonObj;
        String responseStr;
        Integer responseCode;
        ProgressDialog progressDialog;

        Boolean cart_updated = false;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = new ProgressDialog(context,R.style.DialogTheme);
            progressDialog.setMessage("Updating Cart...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://takeaway-shop.example/api/minus-from-cart.php");

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("order_id", order_no));
                nameValuePairs.add(new BasicNameValuePair("product_id", update_product_id));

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

                        jsonObj = new JSONObject(responseStr);
                        // A missing or non-boolean key throws, is logged, and leaves cart_updated
                        // false, so no toast or restart follows.
                        cart_updated = jsonObj.getBoolean("cart_updated");

                    } catch (JSONException e) {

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


            // Writes the same preference key as the delete task, so CartActivity treats every
            // confirmed change the same way.
            if(cart_updated) {

                Toast.makeText( context, "Cart Updated!", Toast.LENGTH_SHORT).show();

                editor = sharedPreferences.edit();
                editor.putBoolean("cart_updated", true);

                if(editor.commit())
                    context.startActivity(new Intent(context, EmptyActivity.class));

            }

        }
    }

    /**
     * Posts to the add endpoint with the same two fields. Its reply is checked under
     * "added_to_cart" instead of "cart_updated", but success still sets the "cart_updated"
     * preference.
     */
    private class PlusCartItem extends AsyncTask<String, String, JSONObject> {

        JSONObject jsonObj;
        String responseStr;
        Integer responseCode;
        ProgressDialog progressDialog;

        Boolean added_to_cart = false;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = new ProgressDialog(context,R.style.DialogTheme);
            progressDialog.setMessage("Updating Cart...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://takeaway-shop.example/api/add-to-cart.php");

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("order_id", order_no));
                nameValuePairs.add(new BasicNameValuePair("product_id", update_product_id));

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

                        jsonObj = new JSONObject(responseStr);
                        // Any JSON failure here leaves added_to_cart false, so onPostExecute only
                        // dismisses the dialog.
                        added_to_cart = jsonObj.getBoolean("added_to_cart");

                    } catch (JSONException e) {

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


            // The commit result again decides whether EmptyActivity starts; a failed write shows
            // the toast but starts nothing.
            if(added_to_cart) {

                Toast.makeText( context, "Cart Updated!", Toast.LENGTH_SHORT).show();

                editor = sharedPreferences.edit();
                editor.putBoolean("cart_updated", true);

                if(editor.commit())
                    context.startActivity(new Intent(context, EmptyActivity.class));

            }

        }
    }
}
