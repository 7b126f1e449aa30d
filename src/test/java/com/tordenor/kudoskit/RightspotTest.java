/*
 * Exercises rightspots, the pages KudosKit shows in RightspotActivity. The tests cover when a
 * rightspot counts as ready, which bundle and config its start intent carries, and the built-in
 * debug and failsafe bundles. They also cover how the activity shows the page and answers its
 * commands. Most tests start the kit against the local server and wait for a sync. They then read
 * the intent the kit started, or open the activity and send page commands. Results are checked in
 * the started intents, the files extracted under the cache, the listener's log, and the events the
 * server receives after onStop forces a sync.
 */
package com.tordenor.kudoskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RightspotTest extends KudosKitTestCase {
    private static final String[] NONE = {};

    /**
     * Path under the app's cache; a synced rightspot extracts into a folder named twice, as in
     * promo/promo/index.html, while built-in bundles sit at debug/ and failsafe/.
     */
    private File cached(String path) {
        return new File(app.getCacheDir(), "com.tordenor.kudoskit/" + path);
    }

    @Test
    public void askingSendsOneCandidateAndStartsOnlyAReadyRightspot() throws Exception {
        // No config.json is written, so the start intent later carries an empty config.
        addBundle("promo", null);
        start(KEY, null, NONE);
        // Before the first sync the rightspot is not ready, so the start is refused and no
        // activity is launched.
        assertFalse(kit.isRightspot("promo"));
        assertFalse(kit.startRightspot("promo"));
        assertNull(shadowOf(app).getNextStartedActivity());

        waitFor("ready", () -> kit.isRightspot("promo"));
        // Asked before the sync and polled many times while waiting, the name still gives one
        // candidate event.
        assertEquals(1, received("candidate", "promo").size());
        assertTrue(kit.startRightspot("promo"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RightspotActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("promo", intent.getStringExtra(RightspotActivity.RIGHTSPOT_NAME));
        assertEquals("file://" + cached("promo/promo/index.html"), intent.getStringExtra(RightspotActivity.RIGHTSPOT_URL));
        assertEquals("", intent.getStringExtra(RightspotActivity.RIGHTSPOT_CONFIG));
    }

    @Test
    public void startAlwaysShowsThePreloadedRightspotElseTheFailsafeBundle() throws Exception {
        addBundle("promo", "{\"orientations\": [\"portrait\"]}");
        start(KEY, null, NONE);
        waitFor("preloaded", () -> heard.contains("EVENT_PRELOADED_RIGHTSPOTS [promo]"));

        // START_ALWAYS with a preloaded name shows that rightspot's own bundle.
        assertTrue(kit.startRightspot("promo", KudosKit.START_ALWAYS));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("file://" + cached("promo/promo/index.html"), intent.getStringExtra(RightspotActivity.RIGHTSPOT_URL));
        // The config arrives reserialized, so the spacing in the file is gone.
        assertEquals("{\"orientations\":[\"portrait\"]}", intent.getStringExtra(RightspotActivity.RIGHTSPOT_CONFIG));

        // A name with nothing preloaded still starts, using the failsafe bundle extracted into the
        // cache and the internal config.
        assertTrue(kit.startRightspot("other", KudosKit.START_ALWAYS));
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals("other", intent.getStringExtra(RightspotActivity.RIGHTSPOT_NAME));
        assertEquals("file://" + cached("failsafe/index.html"), intent.getStringExtra(RightspotActivity.RIGHTSPOT_URL));
        assertEquals(KudosKit.BUNDLE_INTERNAL_CONFIG, intent.getStringExtra(RightspotActivity.RIGHTSPOT_CONFIG));
        assertTrue(cached("failsafe/index.html").isFile());
    }

    @Test
    public void debugSendsTheDeveloperEventAndShowsTheDebugBundle() throws Exception {
        start(KEY, null, NONE);
        // debug() starts the activity at once, with no sync needed first.
        kit.debug();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("debug", intent.getStringExtra(RightspotActivity.RIGHTSPOT_NAME));
        assertEquals("file://" + cached("debug/index.html"), intent.getStringExtra(RightspotActivity.RIGHTSPOT_URL));
        assertTrue(cached("debug/index.html").isFile());
        // onStop makes the queued developer event reach the server.
        kit.onStop();
        awaitEvent("developer", "");
    }

    // Shows the debug page once the first sync is over, the last one with no interval.
    private RightspotActivity openDebug(String... features) throws Exception {
        start(KEY, null, features);
        waitFor("first sync", () -> heard.contains("EVENT_SYNC_EXIT"));
        kit.debug();
        return show();
    }

    @Test
    public void theScreenOpensAndClosesAtThePagesCommand() throws Exception {
        RightspotActivity activity = openDebug();

        // The debug config allows portrait and landscape and the test device is portrait, so
        // portrait is requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The page gets its config as a URL-encoded query parameter.
        assertEquals("file://" + cached("debug/index.html") + "?config="
            + "%7B%22orientations%22%3A%20%5B%22portrait%22%2C%20%22landscape%22%5D%7D", lastLoaded(activity));
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View animation = ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
        AnimationDrawable frames = (AnimationDrawable) animation.getBackground();
        // Three frames, one for each PNG in LoadAnimationData.
        assertEquals(3, frames.getNumberOfFrames());
        assertTrue(frames.isRunning());
        // The page stays hidden behind the animation until it sends open.
        assertEquals(View.INVISIBLE, webView(activity).getVisibility());

        page(activity, "open");
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertFalse(frames.isRunning());
        assertTrue(heard.contains("EVENT_RIGHTSPOT_ENTER debug"));
        String message = lastLoaded(activity);
        // On open the kit pushes a status message to the page, starting with the SDK version and
        // whether the key is valid.
        assertTrue(message, message.startsWith("javascript:AppreciateSDK_OnMessage({\"version\":\"1.5.4\",\"key_valid\":"));

        page(activity, "close");
        assertTrue(heard.contains("EVENT_RIGHTSPOT_EXIT debug"));
        // The activity finishes only after a delay, so the looper is advanced by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());

        kit.onStop();
        waitFor("rightspot events", () -> received("state", "rightspot").size() == 2);
        List<JSONObject> events = received("state", "rightspot");
        // The start event carries the orientation shown; the stop event has none, which describe
        // prints as null.
        assertEquals("start internal debug portrait", describe(events.get(0)));
        assertEquals("stop internal debug null", describe(events.get(1)));
    }

    private static String describe(JSONObject event) {
        // Joins the fields of a rightspot state event, using null for a missing orientation.
        return event.optString("value") + " " + event.optString("mode") + " " + event.optString("rightspot_name")
            + " " + event.optString("orientation", "null");
    }

    @Test
    public void theOrientationFollowsTheConfigAndTheDevice() throws Exception {
        start(KEY, null, NONE);
        // A landscape-only config forces landscape; a config that is not JSON falls back to
        // portrait on a portrait device.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, open("{\"orientations\": [\"landscape\"]}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, open("not json"));

        // With the device in landscape, a single allowed orientation still wins, while allowing
        // both follows the device.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, open("{\"orientations\": [\"portrait\"]}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, open("{\"orientations\": [\"portrait\", \"landscape\"]}"));
    }

    private int open(String config) {
        // Builds the activity straight from an intent, without the kit, and returns the
        // orientation it requested.
        Intent intent = new Intent(app, RightspotActivity.class)
            .putExtra(RightspotActivity.RIGHTSPOT_NAME, "promo")
            .putExtra(RightspotActivity.RIGHTSPOT_URL, "file:///promo/index.html")
            .putExtra(RightspotActivity.RIGHTSPOT_CONFIG, config);
        return Robolectric.buildActivity(RightspotActivity.class, intent).setup().get().getRequestedOrientation();
    }

    @Test
    public void shareCommandsStartTheirIntentsAndSendShareEvents() throws Exception {
        // Only gift is a feature here, so the activity handles the share commands itself; in the
        // next test facebook is a feature and goes to the app instead.
        RightspotActivity activity = openDebug("gift");
        ShadowActivity shadow = shadowOf(activity);

        page(activity, "rate");
        // rate opens the store page for the app id.
        assertEquals("market://details?id=com.example.app", shadow.getNextStartedActivity().getDataString());
        page(activity, "twitter Hello you");
        // Command text is form-encoded, so the space becomes a plus sign.
        assertEquals("https://twitter.com/intent/tweet?source=webclient&text=Hello+you",
            shadow.getNextStartedActivity().getDataString());
        page(activity, "facebook http://example.com/app");
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fexample.com%2Fapp",
            shadow.getNextStartedActivity().getDataString());
        // Once an app answers ACTION_SEND for plain text from this package, facebook with no text
        // shares KUDOSKIT_URL_STRING through it instead of the web sharer.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        page(activity, "facebook");
        Intent share = shadow.getNextStartedActivity();
        assertEquals("com.facebook.Share", share.getComponent().getClassName());
        assertEquals(RightspotActivity.KUDOSKIT_URL_STRING, share.getStringExtra(Intent.EXTRA_TEXT));
        page(activity, "openurl example.com/more");
        assertEquals("http://example.com/more", shadow.getNextStartedActivity().getDataString());
        page(activity, "mail Try this app");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Try this app", mail.getStringExtra(Intent.EXTRA_TEXT));

        kit.onStop();
        awaitEvent("share", "mail");
        // Both facebook commands count: the web sharer and the app share.
        assertEquals(2, received("share", "facebook").size());
        // The server gets the URL as the page sent it, without the added scheme.
        assertEquals("example.com/more", received("share", "openurl").get(0).getString("value"));
        // Sizes are whole numbers, so a product of 1 means exactly one rate and one twitter event.
        assertEquals(1, received("share", "rate").size() * received("share", "twitter").size());
    }

    @Test
    public void otherCommandsGoToTheAppAndSoundPlaysTheFileBesideThePage() throws Exception {
        // An array so the lambda can store the shadow of the player the activity creates.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        String sound = cached("debug/ding.mp3").getPath();
        // Registers the file with a 100 ms duration and no preparation delay, so playback can
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        RightspotActivity activity = openDebug("facebook", "gift");

        // With facebook a feature, the command goes to the app's listener and no intent starts.
        page(activity, "facebook Look");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(heard.contains("command facebook Look"));
        // Before gift is handled, the last script loaded into the page carries gift as false; once
        // the listener returns true for gift, the next one carries true.
        assertTrue(lastLoaded(activity).contains("\"gift\":false"));
        handled.add("gift");
        page(activity, "gift 5");
        assertTrue(heard.contains("command gift 5"));
        assertTrue(lastLoaded(activity).contains("\"gift\":true"));

        // sound plays the named file from the page's own bundle folder.
        page(activity, "sound ding.mp3");
        assertEquals(DataSource.toDataSource(sound), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }
}
