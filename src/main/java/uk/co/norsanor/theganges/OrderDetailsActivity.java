/*
 * Fills the form from shared preferences and, on continue, checks that name and mobile are not
 * blank. It then writes all four values back and opens the review screen. The same keys are both
 * the form's prefill and its output, so whatever was saved last appears next time. The note and
 * payment method are never required.
 */
package uk.co.norsanor.theganges;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Name, mobile, note and payment method for the order. They stay stored after an order is placed,
 * so the next order shows them again.
 */
public class OrderDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    EditText full_name_et, mobile_et, note_et;
    RadioGroup payment_method_rg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView custom_title = findViewById(R.id.custom_title);
        custom_title.setText("Your Details");

        full_name_et = findViewById(R.id.full_name);
        // getString falls back to "", so a first order opens with empty fields.
        full_name_et.setText(sharedPreferences.getString("full_name", ""));
        mobile_et = findViewById(R.id.mobile);
        mobile_et.setText(sharedPreferences.getString("mobile", ""));
        note_et = findViewById(R.id.note);
        note_et.setText(sharedPreferences.getString("note", ""));

        payment_method_rg = findViewById(R.id.payment_method);
        // Only the exact text "Card" selects the card button; an empty or any other stored value
        // selects cash, so one option is checked from the start.
        payment_method_rg.check(sharedPreferences.getString("payment_method", "").equals("Card") ? R.id.card : R.id.cash);

        findViewById(R.id.continue_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Trimming first means input of only spaces counts as empty: a single space in the name
        // shows the alert and opens nothing.
        String full_name = full_name_et.getText().toString().trim();
        String mobile = mobile_et.getText().toString().trim();

        if (full_name.isEmpty() || mobile.isEmpty()) {
            Utils.showAlert(this, "Info", "Please enter your name and mobile number.");
            // Returning here keeps the screen open and stores nothing, not even the fields that
            // were valid.
            return;
        }

        editor = sharedPreferences.edit();
        editor.putString("full_name", full_name);
        editor.putString("mobile", mobile);
        editor.putString("note", note_et.getText().toString().trim());
        // The choice is saved as the same "Card" or "Cash" text that onCreate compares against, so
        // it comes back as it was chosen.
        editor.putString("payment_method", payment_method_rg.getCheckedRadioButtonId() == R.id.card ? "Card" : "Cash");
        editor.apply();

        startActivity(new Intent(OrderDetailsActivity.this, OrderReviewActivity.class));
        // Finishing means back from the review screen cannot land on this instance; the review
        // screen starts a new one instead.
        finish();
    }
}
