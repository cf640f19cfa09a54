/*
 * Activity that finishes itself the moment it is created, displaying nothing at all.
 */
package uk.co.norsanor.theganges;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
