/*
 * Builds the menu screen from the JSON cached under "menu_json". Each category becomes one row,
 * followed by one row per product, all as string maps that CustomAdapter binds to the title,
 * subtitle and price views. The adapter is also handed the cart total view and the stored
 * "is_open" flag. onResume makes sure an order number exists, then redraws the total from
 * "cart_subtotal" each time the screen comes back.
 */
package uk.co.norsanor.theganges;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu cached by SplashSecondActivity under "menu_json", one row per category and per
 * product, with the running cart total and the way to the cart.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    TextView cart_total_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView custom_title = findViewById(R.id.custom_title);
        custom_title.setText("Menu");

        cart_total_tv = findViewById(R.id.cart_total);
        findViewById(R.id.cart_btn).setOnClickListener(this);

        // Rows are flat string maps, and "type" tells a category row from a product row.
        // price_pound is the display form of price, so "4.25" becomes "£ 4.25".
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        try {
            // With nothing cached, the default "{}" has no "categories", so getJSONArray throws
            // and the list stays empty. A malformed category or product stops parsing at that
            // point, and the rows added before it are kept.
            JSONArray categories = new JSONObject(sharedPreferences.getString("menu_json", "{}")).getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                HashMap<String, String> category_map = new HashMap<String, String>();
                category_map.put("type", "category");
                category_map.put("name", category.getString("name"));
                // optString gives an empty string when the key is missing, so a category without a
                // description gets "".
                category_map.put("product_desc", category.optString("description"));
                arrayList.add(category_map);

                JSONArray products = category.getJSONArray("products");
                for (int j = 0; j < products.length(); j++) {
                    JSONObject product = products.getJSONObject(j);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("type", "product");
                    map.put("id", product.getString("id"));
                    map.put("name", product.getString("name"));
                    map.put("product_desc", product.optString("description"));
                    map.put("price", product.optString("price"));
                    // The flag is stored as "true" or "false" text because the maps hold only
                    // strings, and a missing flag becomes "false".
                    map.put("has_misc_item", String.valueOf(product.optBoolean("has_misc_item")));
                    map.put("price_pound", "\u00A3 " + product.optString("price"));
                    arrayList.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ListView listView = findViewById(R.id.listView);
        // The from and to arrays pair by position: name to title, product_desc to subtitle,
        // price_pound to price. is_open is read once here, so a later change is not seen until the
        // screen is created again.
        listView.setAdapter(new CustomAdapter(this, arrayList, R.layout.row_listview_menu,
                new String[] {"name", "product_desc", "price_pound"},
                new int[] {R.id.title, R.id.subtitle, R.id.price},
                cart_total_tv, sharedPreferences.getBoolean("is_open", false)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A placed order removes order_no and cart_subtotal, so the next order starts here.
        if (!sharedPreferences.contains("order_no")) {
            editor = sharedPreferences.edit();
            // The current time in milliseconds, as text, becomes the order number; this also runs
            // on the very first start.
            editor.putString("order_no", String.valueOf(System.currentTimeMillis()));
            editor.apply();
        }
        // When no subtotal is stored the fallback "0.00" gives "£ 0.00".
        cart_total_tv.setText("\u00A3 " + sharedPreferences.getString("cart_subtotal", "0.00"));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cart_btn) {
            startActivity(new Intent(MainActivity.this, CartActivity.class));
        }
    }
}
