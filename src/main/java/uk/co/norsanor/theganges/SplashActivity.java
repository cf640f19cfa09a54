/*
 * Entry screen that either shows a notification's title and body in a dialog or goes straight to
 * SplashSecondActivity. The presence of a "body" extra in the launching intent picks the path. On
 * the dialog path, SplashSecondActivity starts only after OK is pressed, since the dialog cannot
 * be cancelled.
 */
package uk.co.norsanor.theganges;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // A "title" without "body" is ignored. A missing title with a body still shows, and string
        // concatenation prints it as "null" on the first line.
        if (bundle != null && (bundle.getString("body") != null)) {

            String title = bundle.getString("title");
            String body = bundle.getString("body");
            openNotificationPopup(title, body);

        } else {
            Intent i = new Intent(SplashActivity.this, SplashSecondActivity.class);
            startActivity(i);
            finish();
        }
    }

    public void openNotificationPopup(String title, final String body) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle("Notification");
        builder.setMessage(title + "\n" + body)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(SplashActivity.this, SplashSecondActivity.class);
                        startActivity(i);
                        finish();
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }
}
