/*
 * Loading screen that fetches the menu and then the shop settings, caching both in the default
 * shared preferences before opening MainActivity. onCreate starts GetMenuJsonData only when Utils
 * reports a network. The menu task stores the reply text as menu_json only when it parses as JSON,
 * and only then starts GetSettingsJsonData, so the settings request always follows the menu
 * request. The settings task writes the open flags, times, amounts and a composed closing notice,
 * then moves on to MainActivity once a synchronous commit succeeds. progressTextView shows which
 * stage is running.
 */
package uk.co.norsanor.theganges;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashSecondActivity extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    /**
     * Assigned again by each task's onPostExecute before that task writes its values.
     */
    SharedPreferences.Editor editor;

    TextView progressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_second);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Updated from each task's onPreExecute and onPostExecute, which run on the UI thread.
        progressTextView = findViewById(R.id.progressText);

        if (Utils.isNetworkAvailable(this)) {
            GetMenuJsonData task_menu = new GetMenuJsonData();
            task_menu.execute();
        } else {
            progressTextView.setText("Connection Error!");
            // No request starts on this path, so MainActivity is not opened from here.
            Utils.showAlert(this, "No Internet!", "Internet connection is required to use this application.");
        }

    }

    /**
     * Fetches the shop settings and holds each value in its own field until onPostExecute stores
     * them all in one commit.
     */
    private class GetSettingsJsonData extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObj;
        String responseStr;

        /**
         * is_open and has_popup start false, so a reply without them, or a failed request, counts
         * as closed. Only closing_notice starts as "", and the other strings start null.
         */
        Boolean is_open = false, has_popup = false;
        String collection_time, delivery_time, delivery_amount, collection_amount, closing_notice = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressTextView.setText("Just a sec...");
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://restaurant.example/api/settings.php");

                HttpResponse response = httpclient.execute(httppost);

                //Getting response body
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();
                    try {
                        jsonObj = new JSONObject(responseStr);

                        // The getters run in order, and the first missing key throws and skips the
                        // rest. For example, a reply without "delivery_time" still sets is_open,
                        // has_popup and collection_time, but leaves delivery_time and both amounts
                        // null and closing_notice as "".
                        is_open = jsonObj.getBoolean("is_open");
                        has_popup = jsonObj.getBoolean("has_popup");
                        collection_time = jsonObj.getString("collection_time");
                        delivery_time = jsonObj.getString("delivery_time");
                        collection_amount = jsonObj.getString("collection_amount");
                        delivery_amount = jsonObj.getString("delivery_amount");

                        // A missing "schedule" object or day key throws before the assignment
                        // below completes, so closing_notice stays "".
                        JSONObject jsonObj_schedule = jsonObj.getJSONObject("schedule");

                        // Text is a fixed apology, a blank line, then one "Day: value" line for
                        // each of Sunday to Saturday, Christmas and Boxing. There is no newline
                        // after the last line.
                        closing_notice = "Sorry! We are closed at the moment. Please check the opening hours before creating your order. Thank you.\n\n"
                                + "Sunday: " + jsonObj_schedule.getString("sun") + "\n"
                                + "Monday: " + jsonObj_schedule.getString("mon") + "\n"
                                + "Tuesday: " + jsonObj_schedule.getString("tue") + "\n"
                                + "Wednesday: " + jsonObj_schedule.getString("wed") + "\n"
                                + "Thursday: " + jsonObj_schedule.getString("thu") + "\n"
                                + "Friday: " + jsonObj_schedule.getString("fri") + "\n"
                                + "Saturday: " + jsonObj_schedule.getString("sat") + "\n"
                                + "Christmas: " + jsonObj_schedule.getString("chr") + "\n"
                                + "Boxing: " + jsonObj_schedule.getString("box");

                    } catch (JSONException e) {
                        // Handle a malformed JSON response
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
            progressTextView.setText("Let's Start!");

            // Passing null to putString removes that key, so strings the reply lacked are cleared
            // rather than kept from an earlier run.
            editor = sharedPreferences.edit();
            editor.putBoolean("is_open", is_open);
            editor.putBoolean("has_popup", has_popup);
            editor.putString("collection_time", collection_time);
            editor.putString("delivery_time", delivery_time);
            editor.putString("collection_amount", collection_amount);
            editor.putString("delivery_amount", delivery_amount);
            editor.putString("closing_notice", closing_notice);

            // commit writes synchronously and returns whether it succeeded, so MainActivity starts
            // only after the values are stored. If commit fails, the screen stays on "Let's
            // Start!".
            if(editor.commit()) {
                startActivity(new Intent(SplashSecondActivity.this, MainActivity.class));
                finish();
            }

        }
    }

    /**
     * Fetches the menu and keeps the trimmed body in responseStr and the parsed object in jsonObj.
     * onPostExecute reads these two fields, not the returned value.
     */
    private class GetMenuJsonData extends AsyncTask<String, String, JSONObject> {
        JSONObject jsonObj;
        String responseStr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressTextView.setText("Getting ready...");
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {

                //instantiates httpclient to make request
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://restaurant.example/api/menu.php");
                // The list is empty, so the request is sent with an empty form body.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);

                //Getting response body
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    responseStr = EntityUtils.toString(entity).trim();
                    try {
                        jsonObj = new JSONObject(responseStr);

                    } catch (JSONException e) {
                        // Malformed JSON leaves jsonObj null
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
            // Only a reply that parses as JSON is cached, and only then does the settings request
            // run. Otherwise the screen shows "Connection Error!".
            if (jsonObj != null) {
                editor = sharedPreferences.edit();
                // The raw trimmed text is cached, not the parsed object, so readers of menu_json
                // parse it again. apply writes asynchronously.
                editor.putString("menu_json", responseStr);
                editor.apply();

                GetSettingsJsonData settingsTask = new GetSettingsJsonData();
                settingsTask.execute();


            } else {
                progressTextView.setText("Connection Error!");
            }
        }
    }
}
