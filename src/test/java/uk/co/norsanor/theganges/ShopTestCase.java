package uk.co.norsanor.theganges;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import shop.ShopServer;

/** The app against the stub shop server, with its AsyncTasks run when a test says so. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {

    static final File DATA = new File("stubs/data");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final PausedExecutorService background = new PausedExecutorService();
    SharedPreferences preferences;
    String order_no = String.valueOf(System.nanoTime());

    @Before
    public void startShop() throws Exception {
        ShopServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putString("order_no", order_no).commit();
    }

    @After
    public void resetShop() {
        ShopServer.data = DATA;
    }

    /** Runs the started tasks' background work (the real https posts), then their results. */
    void runTasks() {
        background.runAll();
        idle();
    }

    /** Runs what the main thread has been handed, such as a dialog button's click. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the activity that activity started last. */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The row at position of the activity's listView, as its adapter binds it. */
    static View row(Activity activity, int position) {
        ListView listView = activity.findViewById(R.id.listView);
        return listView.getAdapter().getView(position, null, listView);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shop serves its settings with key set to value (null: without the key). */
    void shopSetting(String key, Object value) throws Exception {
        File data = folder.newFolder();
        Files.copy(new File(DATA, "menu.json").toPath(), new File(data, "menu.json").toPath());
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(new File(DATA, "settings.json").toPath()), "UTF-8"));
        Files.write(new File(data, "settings.json").toPath(), settings.put(key, value).toString().getBytes("UTF-8"));
        ShopServer.data = data;
    }

    /** Puts the products in this test's order on the shop's side, as the menu's add button does. */
    void addToShopCart(String... product_ids) throws Exception {
        for (String product_id : product_ids)
            ShopServer.answer("/api/add-to-cart.php", Map.of("order_id", order_no, "product_id", product_id));
    }
}
