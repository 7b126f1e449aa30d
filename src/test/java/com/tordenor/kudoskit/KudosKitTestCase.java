/*
 * Base for the Robolectric tests. Each test gets the application with one Google account, a
 * temporary bundles folder served by a SyncServer, and a KudosKit whose listener logs everything
 * into heard. Tests call start() first, then drive the kit, the activity or the page. They use
 * waitFor, received and awaitEvent to poll the server's recorded requests while the main looper
 * runs. tearDown destroys the kit and stops the server, so a test that destroys its kit itself
 * sets kit to null.
 */
package com.tordenor.kudoskit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Runs KudosKit against the stand-in sync server, as a host app would.
@RunWith(RobolectricTestRunner.class)
public abstract class KudosKitTestCase {
    static final String APP_ID = "com.example.app";
    static final String KEY = "secret";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    File bundles;
    SyncServer server;
    KudosKit kit;
    // What the app's listener heard, as "EVENT_ID data", and the commands that it handles.
    final List<String> heard = new CopyOnWriteArrayList<>();
    final Set<String> handled = new HashSet<>();

    @Before
    public void setUpApp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The account name is what the kit sends as udid, as SyncTest checks.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        // Folders and zips put here are what the server offers as bundles.
        bundles = tmp.newFolder("bundles");
    }

    @After
    public void tearDown() {
        // Null when start() was never called or the test has already destroyed the kit.
        if (null != kit) {
            kit.onDestroy();
        }
        if (null != server) {
            server.stop();
        }
    }

    /**
     * The server always expects KEY, so any other key leaves the kit's key invalid; a null
     * interval lets syncing stop after a run, and skus are the items the kit offers.
     */
    KudosKit start(String key, Integer interval, String[] features, String... skus) throws IOException {
        server = new SyncServer(KEY, APP_ID, bundles, interval);
        kit = new KudosKit(app, APP_ID, key);
        kit.setSyncURL(server.url("/sync"));
        kit.addListener(new KudosKit.Listener() {
            @Override
            public boolean rightspotCommand(String command, String data) {
                heard.add("command " + command + " " + data);
                // Returns true only for commands a test has put in handled.
                return handled.contains(command);
            }

            @Override
            public void onKudosKitEvent(KudosKit.EventId id, Object data) {
                // Example: String[] {"promo"} logs as EVENT_PRELOADED_RIGHTSPOTS [promo], and null
                // data logs the id alone, as in EVENT_SYNC_EXIT.
                heard.add(id + (data instanceof String[] ? " " + Arrays.toString((String[]) data)
                                : null == data ? "" : " " + data));
            }
        });
        kit.setup(features, skus);
        return kit;
    }

    // Makes the billing stand-in the service that BasicInApps binds.
    void bindBilling(StandInBillingService billing) {
        // Action and package must match the intent BasicInApps.bind() builds, or Robolectric will
        // not hand back this binder.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName("com.android.vending", "Billing"), billing);
    }

    // Adds a bundle folder with an index.html (and a config.json where one is given) to the server.
    File addBundle(String name, String config) throws IOException {
        File folder = new File(bundles, name);
        folder.mkdirs();
        Files.writeString(new File(folder, "index.html").toPath(), "<html>" + name + "</html>");
        if (null != config) {
            Files.writeString(new File(folder, "config.json").toPath(), config);
        }
        return folder;
    }

    // Runs the main looper until the condition holds, for ten seconds at most.
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs what background threads posted to the main looper, so the condition can
            // see it; the assertion fails once 10000 ms have passed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // The events of this type and name that the server has received.
    List<JSONObject> received(String type, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : server.requests()) {
            JSONArray events = request.optJSONArray("events");
            for (int i = 0; i < events.length(); ++i) {
                JSONObject event = events.optJSONObject(i);
                // optString returns an empty string for a missing name, so awaitEvent("developer",
                // "") matches events that have none.
                if (type.equals(event.optString("type")) && name.equals(event.optString("name"))) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    JSONObject awaitEvent(String type, String name) throws InterruptedException {
        waitFor(type + " " + name, () -> !received(type, name).isEmpty());
        // Returns the first matching event, even when more were received.
        return received(type, name).get(0);
    }

    // Opens the RightspotActivity that KudosKit started last.
    RightspotActivity show() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(RightspotActivity.class, intent).setup().get();
    }

    static WebView webView(RightspotActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's first content child holds the web view as its second child, after the
        // loading animation's container.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    // The page's side: what its script sends through the object that the activity added.
    static void page(RightspotActivity activity, String command) {
        ((RightspotWebInterface) shadowOf(webView(activity))
            .getJavascriptInterface(RightspotActivity.JAVASCRIPT_OBJECT_NAME)).runCommand(command);
        // Runs what the command posted to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastLoaded(RightspotActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
