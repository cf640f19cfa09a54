/*
 * Shows two buttons that share one click handler. Whichever is tapped writes its own label into
 * shared preferences, and the review screen later shows that value as the delivery process.
 */
package uk.co.norsanor.theganges;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The customer chooses how the order reaches them. The choice is stored as "delivery_process",
 * then OrderDetailsActivity opens.
 */
public class OrderDeliveryActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_delivery);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView custom_title = findViewById(R.id.custom_title);
        custom_title.setText("Delivery");

        findViewById(R.id.collection_btn).setOnClickListener(this);
        // Both buttons go to the same onClick, so any further button registered here would also
        // have its text stored.
        findViewById(R.id.delivery_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The button's text is the stored value: "Collection" or "Delivery".
        editor = sharedPreferences.edit();
        editor.putString("delivery_process", ((Button) view).getText().toString());
        // apply updates the in-memory preferences at once, so the screens that follow read the new
        // value even before the disk write ends.
        editor.apply();

        startActivity(new Intent(OrderDeliveryActivity.this, OrderDetailsActivity.class));
        // Finishing drops this screen from the back stack, so back from the next screen does not
        // return here.
        finish();
    }
}
