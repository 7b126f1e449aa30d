package com.tordenor.kudoskit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the most recently constructed object is reachable through instance(), because each
 * constructor overwrites TheInstance.
 */
public class KudosKit {

    private static final int SDK_VERSION_MAJOR = 1;
    private static final int SDK_VERSION_MINOR = 5;
    private static final int SDK_VERSION_REVISION = 4;

    /**
     * Listener event kinds: SYNC_ENTER and SYNC_EXIT bracket each sync that actually sends,
     * PRELOADED_RIGHTSPOTS carries the preloaded names as a String array, and PURCHASE_SUCCESS
     * carries the purchased sku.
     */
    public enum EventId {
        EVENT_RIGHTSPOT_ENTER,
        EVENT_RIGHTSPOT_EXIT,
        EVENT_PURCHASE_SUCCESS,
        EVENT_PRELOADED_RIGHTSPOTS,
        EVENT_INAPP_ITEMS,
        EVENT_SYNC_ENTER,
        EVENT_SYNC_EXIT
    };

    /**
     * Modes for startRightspot: START_IF_READY shows only a bundle the server marked ready;
     * START_ALWAYS falls back to a preloaded bundle, then to the built-in failsafe bundle.
     */
    public static final int START_IF_READY = 0;
    public static final int START_ALWAYS = 1;

    private static final String SYNC_URL = "https://sync.example/sync.php";

    // How many secs to wait before retrying a sync when it fails.
    private static final int SYNC_FAILED_DELAY_IN_SECONDS = 30;
    /**
     * The first sync runs one second after setup(), which gives the run event time to be queued
     * before the first batch is read.
     */
    private static final int SYNC_INITIAL_DELAY_IN_SECONDS = 1;
    /**
     * Sentinel interval value: scheduleSync stops rescheduling once mSyncInterval holds it, which
     * happens when a server reply has no "interval".
     */
    private static final int SYNC_STOP = -1;

    /**
     * Divisor for prices in micros, for example 1990000 micros becomes 1 unit and 990000.
     */
    private static final int MILLION = 1000000;

    private static final int TERMINATION_TIMEOUT_IN_MS = 500;

    private static final int BUFFER_SIZE = 16384;

    // Whiner
    static final String TAG = "com.tordenor.kudoskit";
    /**
     * Logging is off by default, so whine prints nothing until setQuiet(false) is called.
     */
    private static boolean Quiet = true;

    protected static final String BUNDLE_NORMAL = "normal";
    protected static final String BUNDLE_INTERNAL = "internal";

    /**
     * Page config passed to RightspotActivity for the debug and failsafe bundles.
     */
    protected static final String BUNDLE_INTERNAL_CONFIG = "{\"orientations\": [\"portrait\", \"landscape\"]}";

    private static KudosKit TheInstance = null;

    /**
     * Seconds until the next sync: 0 means run now, and SYNC_STOP ends the loop. It is atomic
     * because the scheduler thread and the caller's thread both write it.
     */
    private final AtomicInteger mSyncInterval = new AtomicInteger();
    private String mSyncURL = SYNC_URL;

    private final String mAppId;
    private final String mAppKey;
    private final String mUserId;
    private final Context mContext;
    private final ScheduledExecutorService mScheduleService;
    private final Events mEvents;
    /**
     * Stays null until the in-app service reports onConnected, which fills it from a query.
     */
    private List<InApps.Item> mItems;
    private final List<Listener> mListeners;
    private final Handler mHandler;
    private final Map<String, String> mInternalBundles;
    /**
     * Names already passed to isRightspot. The set is never cleared, so each name sends one
     * candidate event per instance.
     */
    private final Set<String> mRightspotNames;
    private InApps mInapps;
    private List<String> mFeatures;
    private boolean mValidKey;

    /**
     * Screen size in density-independent units, plus the density factor used to get them.
     */
    class DeviceDimensions {
        public float width;
        public float height;
        public float scale;
    }

    private class Bundle {
        public String url;
        public String config;

        public Bundle(String url, String config) {
            this.url = url;
            this.config = config;
        }
    }

    /**
     * Both maps are built on the scheduler thread and then replaced as a whole inside a Handler
     * post, so reads from the Handler's thread see either the old pair or the new pair.
     */
    private Map<String, Bundle> mPreloadedRightspots;
    /**
     * Holds only names that also appear in the preloaded map; setReadyRightspots refuses any
     * others.
     */
    private Map<String, Bundle> mReadyRightspots;

    /**
     * No events are queued and no sync starts here; setup() must be called afterwards to do both.
     */
    public KudosKit(Context context, String appId, String appKey) {
        mContext = context;
        mScheduleService = Executors.newScheduledThreadPool(1);
        mEvents = new Events(context);
        mReadyRightspots = new HashMap<>();
        mPreloadedRightspots = new HashMap<>();
        mRightspotNames = new HashSet<>();
        mInternalBundles = new HashMap<>();
        mAppId = appId;
        mAppKey = appKey;
        // Reads device accounts through mContext, so mContext must be assigned before this line.
        mUserId = getUserId();
        mListeners = new ArrayList<>();
        mSyncInterval.set(SYNC_INITIAL_DELAY_IN_SECONDS);
        // Handler() binds to the constructing thread's Looper, so listener notifications later
        // posted from the sync thread run on that thread.
        mHandler = new Handler();
        mFeatures = new ArrayList<>();
        mValidKey = false;
        TheInstance = this;
    }

    public static KudosKit instance() {
        return TheInstance;
    }

    public void setSyncURL(final String url) {
        mSyncURL = url;
    }

    // Must be called right after the constructor for correct
    // startup event ordering.
    public void setup(String[] featuresArray, String[] skuList) {
        // Arrays.asList gives a fixed-size view backed by the caller's array. A null featuresArray
        // throws here, before any event is queued.
        mFeatures = Arrays.asList(featuresArray);

        // Queued before scheduleSync so the run event is part of the first batch sent.
        newRunEvent();
        scheduleSync();

        ArrayList<String> inappIds = new ArrayList<>(Arrays.asList(skuList));
        setupInapps(inappIds);
    }

    public int getMajorVersion() {
        return SDK_VERSION_MAJOR;
    }

    public int getMinorVersion() {
        return SDK_VERSION_MINOR;
    }

    public int getRevision() {
        return SDK_VERSION_REVISION;
    }

    public String getVersionString() {
        return Integer.toString(SDK_VERSION_MAJOR) + "." +
            Integer.toString(SDK_VERSION_MINOR) + "." +
            Integer.toString(SDK_VERSION_REVISION);
    }

    public List<String> getFeatures() {
        return mFeatures;
    }
    /** This one does two things in one: asks if a rightspot is available, and
     * signals to the SDK that we are about to ask for it, so that it remembers
     * it and triggers the appropriate dashboard events.
     */
    public boolean isRightspot(String rightspotName) {
        boolean retval = true;

        // A null name returns false without recording anything, so no candidate event is sent for
        // it.
        if (null == rightspotName) {
            whine(Log.WARN, "Null rightspot name.");
            retval = false;
        } else {
            // If the name is already in set, no events are sent.
            if (!mRightspotNames.contains(rightspotName)) {
                mRightspotNames.add(rightspotName);
                rightspotCandidateEvent(rightspotName);
            }

            // true only after a sync has put the name in the ready map; a merely preloaded bundle
            // does not count.
            retval = mReadyRightspots.containsKey(rightspotName);
        }

        return retval;
    }

    public boolean startRightspot() {
        return startRightspot("", START_IF_READY);
    }

    public boolean startRightspot(String rightspotName) {
        return startRightspot(rightspotName, START_IF_READY);
    }

    /**
     * Returns true only when a bundle was found and an activity start was requested. A null name
     * returns false and sends no events.
     */
    public boolean startRightspot(String rightspotName, int mode) {
        boolean retval = false;

        if (rightspotName != null) {
            // If we got here without calling 'isRightspot' first,
            // let's call it ourselves to have a consistent flow
            // for the dashboard.
            isRightspot(rightspotName);

            Bundle bundle = null;

            // Fallback to the preloaded bundle, which is presumably
            // a fail-safe bundle.
            switch (mode) {
            // If the failsafe extraction throws an IOException, bundle stays null and the method
            // returns false. A missing index html throws RuntimeException instead, which reaches
            // the caller.
            case START_ALWAYS:
                bundle = mPreloadedRightspots.get(rightspotName);
                if (null == bundle) {
                    try {
                        // Each call extracts the embedded failsafe zip again into
                        // cache/TAG/failsafe before showing it.
                        String url = extractFailsafeBundle();
                        setInternalBundleName(url, "failsafe");
                        bundle = new Bundle(url, BUNDLE_INTERNAL_CONFIG);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;

            // Any mode other than START_ALWAYS behaves as START_IF_READY.
            default:
                bundle = mReadyRightspots.get(rightspotName);
                break;
            }

            if (null != bundle) {
                showBundle(rightspotName, bundle.url, bundle.config);
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Only queues an "active" state event; nothing is sent until the next sync.
     */
    public void onStart() {
        activeEvent();
    }

    /**
     * Forces an immediate sync so events queued up to now, including the inactive state, are
     * posted without waiting for the current interval.
     */
    public void onStop() {
        inactiveEvent();
        syncNow();
    }

    /**
     * Requires setup() to have run first, since mInapps is only assigned there.
     */
    public void onDestroy() {
        mScheduleService.shutdown();
        try {
            // Gives a sync in progress up to 500 ms to finish; whatever is still pending after
            // that is cancelled by shutdownNow below.
            mScheduleService.awaitTermination(TERMINATION_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Technicalities: shutdownNow shall be called after awaitTermination.
        mScheduleService.shutdownNow();

        mInapps.unbind();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Queues a developer event, extracts the embedded debug bundle and opens it under the
     * rightspot name "debug" with the internal config.
     */
    public void debug() {
        developerEvent();

        try {
            String url = extractDebugBundle();
            setInternalBundleName(url, "debug");
            showBundle("debug", url, BUNDLE_INTERNAL_CONFIG);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts RightspotActivity with the name, URL and config as extras. If any argument is null,
     * it only logs a warning and starts nothing.
     */
    private void showBundle(String rightspotName, String url, String config) {
        if (null != rightspotName && null != url && null != config) {
            Intent intent = new Intent(mContext, RightspotActivity.class);
            intent.putExtra(RightspotActivity.RIGHTSPOT_NAME, rightspotName);
            intent.putExtra(RightspotActivity.RIGHTSPOT_URL, url);
            intent.putExtra(RightspotActivity.RIGHTSPOT_CONFIG, config);
            mContext.startActivity(intent);
        } else {
            whine(Log.WARN, "showBundle with a null argument: " + rightspotName + ", " + url + ", " + config);
        }
    }

    public static void setQuiet(boolean enabled) {
        Quiet = enabled;
    }

    /**
     * Only Log.WARN is logged as a warning; every other level goes to Log.i.
     */
    public static void whine(int level, String what)
    {
        if (!Quiet) {
            switch (level) {
            case Log.WARN:
                Log.w(TAG, what);
                break;

            default:
                Log.i(TAG, what);
                break;
            }
        }
    }

    public static void whine(String what)
    {
        whine(Log.INFO, what);
    }

    /**
     * Index 0 of DebugBundleData.Zip is used as a complete zip archive held in memory.
     */
    private String extractDebugBundle() throws IOException {
        return extractLocalBundle("debug", DebugBundleData.Zip[0]);
    }

    private String extractFailsafeBundle() throws IOException {
        return extractLocalBundle("failsafe", FailsafeBundleData.Zip[0]);
    }

    public boolean isKeyValid() {
        return mValidKey;
    }

    private String extractLocalBundle(String localName, byte[] data) throws IOException {
        String dir = getZipDirectory(localName);
        File f = new File(dir);
        f.mkdirs();

        InputStream stream = new ByteArrayInputStream(data);
        try {
            extractZipAux(stream, dir);
        } finally {
            stream.close();
        }

        String indexHtml = scanIndexHtml(dir);
        if (null == indexHtml) {
            throw new RuntimeException("No " + localName + " bundle index html?");
        }

        return "file://" + dir + File.separatorChar + indexHtml;
    }

    /*******************
     * Events sending
     *******************/

    private void activeEvent() {
        mEvents.make("state")
            .put("name", "active")
            .put("value", "true")
            .queue();
    }

    private void inactiveEvent() {
        mEvents.make("state")
            .put("name", "active")
            .put("value", "false")
            .queue();
    }

    /**
     * Sends every queried item as an {id, price} object in one "in_apps" state event. An item
     * whose put fails is skipped and the rest are still sent.
     */
    private void validInappsEvent(List<InApps.Item> items) {
        JSONArray inapps = new JSONArray();

        for (InApps.Item item : items) {
            JSONObject inapp = new JSONObject();

            try {
                inapp.put("id", item.sku);
                inapp.put("price", item.price);
                inapps.put(inapp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mEvents.make("state")
            .put("name", "in_apps")
            .put("values", inapps)
            .queue();
    }

    /**
     * price and currency are left out when null, which happens when the purchased sku was not
     * among the queried items.
     */
    private void purchaseSuccessEvent(String inappId, String price, String currency) {
        mEvents.make("purchase")
            .put("name", "success")
            .put("value", inappId)
            .putIfNotNull("price", price)
            .putIfNotNull("currency", currency)
            .queue();
    }

    protected void purchaseEvent(String result, String inappId) {
        mEvents.make("purchase")
            .put("name", result)
            .put("value", inappId)
            .queue();
    }

    /**
     * Width and height are in dp, "locale" is the default locale's tag form, and
     * "preferred_language" is its display name.
     */
    private void newRunEvent() {
        DeviceDimensions dimensions = getDeviceDimensions();

        mEvents.make("state")
            .put("name", "run")
            .put("device_type", Build.DEVICE)
            .put("device_name", getDeviceName())
            .put("device_width", dimensions.width)
            .put("device_height", dimensions.height)
            .put("device_scale", dimensions.scale)
            .put("locale", Locale.getDefault().toString())
            .put("os_version", System.getProperty("os.version"))
            .put("preferred_language", Locale.getDefault().getDisplayLanguage())
            .put("bundle_version", getBundleVersion())
            .put("sdk_version", getVersionString())
            .putArray("features", mFeatures)
            .queue();
    }

    /**
     * Called from outside this file to report rightspot display state. orientation is left out
     * when null.
     */
    protected void rightspotEvent(String what, String mode, String rsName, String orientation) {
        mEvents.make("state")
            .put("name", "rightspot")
            .put("value", what)
            .put("mode", mode)
            .put("rightspot_name", rsName)
            .putIfNotNull("orientation", orientation)
            .queue();
    }

    private void rightspotCandidateEvent(String rsName) {
        mEvents.make("candidate")
            .put("name", rsName)
            .queue();
    }

    /**
     * "varupdate" reports a change to a named counter, while counterSetEvent below sends "varset"
     * with the absolute value.
     */
    public void counterUpdateEvent(String name, double value) {
        mEvents.make("varupdate")
            .put("name", name)
            .put("value", value)
            .queue();
    }

    public void counterSetEvent(String name, double value) {
        mEvents.make("varset")
            .put("name", name)
            .put("value", value)
            .queue();
    }

    public void durationStartEvent(String name) {
        mEvents.make("timer")
            .put("name", name)
            .put("value", "start")
            .queue();
    }

    public void durationEndEvent(String name) {
        mEvents.make("timer")
            .put("name", name)
            .put("value", "stop")
            .queue();
    }

    public void recordEvent(String type, String data) {
        mEvents.make("record")
            .put("name", type)
            .put("value", data)
            .queue();
    }

    /**
     * Carries only the event type, with no name or value.
     */
    public void developerEvent() {
        mEvents.make("developer")
            .queue();
    }

    public void shareEvent(String method) {
        mEvents.make("share")
            .put("name", method)
            .queue();
    }

    public void shareEvent(String method, String shareText) {
        mEvents.make("share")
            .put("name", method)
            .put("value", shareText)
            .queue();
    }

    /*******************
     * Server Sync
     *******************/
    private void syncNow() {
        // Setting 0 makes the next scheduled run start immediately. scheduleSync then raises the
        // stored value to 30 s so a failed or empty run does not loop at zero delay.
        mSyncInterval.set(0);
        scheduleSync();
    }

    // Infinite rescheduling loop.
    private void scheduleSync() {
        if (mSyncInterval.get() != SYNC_STOP) {
            // Each run reschedules itself on exit, so every call to scheduleSync starts a chain
            // that lasts until the interval becomes SYNC_STOP.
            mScheduleService.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        KudosKit.this.sync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, including a non-200 response or a server "result" other
                        // than "ok", retries after 30 seconds.
                        mSyncInterval.set(SYNC_FAILED_DELAY_IN_SECONDS);
                    }

                    // The delay used here is whatever sync or the catch left in mSyncInterval: the
                    // server's interval, 30, SYNC_STOP, or the unchanged value when nothing was
                    // sent.
                    scheduleSync();
                }
            }, mSyncInterval.get(), TimeUnit.SECONDS);

            // Checked after schedule has already read 0, so only the runs that follow use the 30 s
            // value, unless a successful sync overwrites it.
            if (mSyncInterval.get() == 0) {
                mSyncInterval.set(SYNC_FAILED_DELAY_IN_SECONDS);
            }
        }
    }

    /**
     * Runs on the scheduler thread. Throws on network, HTTP or server errors so the runnable in
     * scheduleSync can apply the retry delay.
     */
    private void sync() throws Exception {
        JSONArray events = mEvents.getArray();
        // With nothing queued, no request is made and no SYNC_ENTER or SYNC_EXIT is posted.
        if (events.length() == 0)
            return;

        // Keep sending events only while connected. 'mSyncInterval'
        // is kept unchanged.
        if (!isConnected())
            return;

        // Posted rather than called so listeners run on the Handler's thread. The matching
        // SYNC_EXIT is posted in the outer finally, on success or failure.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(EventId.EVENT_SYNC_ENTER, null);
            }
        });

        try {
            byte[] request = getSyncRequest(events);
            URL url = new URL(mSyncURL);

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            try {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // The length is the byte count of the encoded body, not the string length, so it
                // matches what is written.
                conn.setRequestProperty("Content-Length", Integer.toString(request.length));
                conn.setUseCaches(false);

                OutputStream out = conn.getOutputStream();
                try {
                    out.write(request);
                } finally {
                    out.close();
                }

                int responseCode = conn.getResponseCode();
                // Any status other than 200 throws before mEvents.clear(), so the queued events
                // stay for the retry.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new RuntimeException("Bad response code from server: " + Integer.toString(responseCode));
                }

                // Events are dropped as soon as the server answers 200, before the body is read. A
                // body that fails to parse or reports an error does not bring them back.
                mEvents.clear();

                String json = slurp(conn.getInputStream());
                JSONObject response = new JSONObject(json);

                /* If no exception was thrown, we're connected
                 * and identified. */
                handleSyncResponse(response);
            } finally {
                conn.disconnect();
            }
        } finally {
            // Posted from finally so every SYNC_ENTER is followed by a SYNC_EXIT.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(EventId.EVENT_SYNC_EXIT, null);
                }
            });
        }
    }

    /**
     * Throws unless "result" is "ok". Builds new preloaded and ready maps off the main thread,
     * sets the next interval, and hands the maps to the Handler thread for the swap.
     */
    private void handleSyncResponse(JSONObject response) throws Exception {
        String result = response.getString("result");
        if (!result.equals("ok")) {
            String detail = response.optString("detail", "no details available");
            throw new RuntimeException("Server returned error: " + detail);
        } else {
            mValidKey = true;
        }

        final Map<String, Bundle> preloadedRightspots = new HashMap<>();

        // Without a "preload" key the previous preloaded bundles are kept as they are; with one,
        // the new map holds only what this reply lists.
        if (response.isNull("preload")) {
            preloadedRightspots.putAll(mPreloadedRightspots);
        } else {
            setPreloadRightspots(preloadedRightspots, response.getJSONArray("preload"));
        }

        // Entries under "ready" are also loaded as preloads, so a name listed only as ready still
        // gets a bundle. Names already added from "preload" are skipped.
        if (!response.isNull("ready")) {
            setPreloadRightspots(preloadedRightspots, response.getJSONArray("ready"));
        }

        final Map<String, Bundle> readyRightspots = new HashMap<>();
        // The ready map is rebuilt from scratch each time, so a reply without "ready" leaves no
        // rightspot ready.
        if (!response.isNull("ready")) {
            setReadyRightspots(preloadedRightspots, readyRightspots, response.getJSONArray("ready"));
        }

        // A missing "interval" ends the sync loop; only syncNow, from onStop or a purchase,
        // restarts it.
        if (!response.isNull("interval")) {
            mSyncInterval.set(response.getInt("interval"));
        } else {
            mSyncInterval.set(SYNC_STOP);
        }

        // The swap and the notification share one post, so listeners receive exactly the names now
        // held in mPreloadedRightspots.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPreloadedRightspots = preloadedRightspots;
                mReadyRightspots = readyRightspots;
                Set<String> names = mPreloadedRightspots.keySet();
                String[] array = new String[names.size()];
                notifyListeners(EventId.EVENT_PRELOADED_RIGHTSPOTS, names.toArray(array));
            }
        });
    }

    /**
     * Adds one Bundle per array entry into the map. The first entry for a name wins, and an entry
     * that fails to parse or download is logged and skipped without stopping the loop.
     */
    private void setPreloadRightspots(Map<String, Bundle> preloadedRightspots, JSONArray preloadArray) {
        for (int i = 0; i < preloadArray.length(); ++i) {
            try {
                JSONObject rightspot = preloadArray.getJSONObject(i);
                String name = rightspot.getString("name");
                // This check is what makes "ready" entries already listed under "preload" keep
                // their first bundle and skip a second download.
                if (!preloadedRightspots.containsKey(name)) {
                    JSONObject config = rightspot.optJSONObject("config");
                    // config is optional; when absent the bundle carries an empty config string.
                    String strConfig = (null == config) ? "" : config.toString();
                    String url = rightspot.getString("url");

                    if (url.endsWith(".zip")) {
                        url = handleZip(preloadedRightspots, name, url);

                        if (null == url) {
                            continue;
                        }
                    }

                    Bundle bundle = new Bundle(url, strConfig);
                    preloadedRightspots.put(name, bundle);
                    whine("Rightspot preloaded: " + name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a Bundle reference from the preloaded map for each name under "ready", so ready and
     * preloaded entries share the same objects.
     */
    private void setReadyRightspots(Map<String, Bundle> preloadedRightspots,
                                    Map<String, Bundle> readyRightspots,
                                    JSONArray readyArray) {
        for (int i = 0; i < readyArray.length(); ++i) {
            try {
                JSONObject rightspot = readyArray.getJSONObject(i);
                String name = rightspot.getString("name");
                // A name whose preload failed, because handleZip removed it or skipped it, ends up
                // here and is only warned about.
                if (preloadedRightspots.containsKey(name)) {
                    Bundle bundle = preloadedRightspots.get(name);
                    readyRightspots.put(name, bundle);
                    whine("Rightspot ready: " + name);
                } else {
                    whine(Log.WARN, "Rightspot \"" + name + "\" ready but not preloaded?");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Server sync JSON request.
    private byte[] getSyncRequest(JSONArray events) throws JSONException {
        JSONObject request = new JSONObject();

        request.put("key", mAppKey);
        request.put("udid", mUserId);
        request.put("appid", mAppId);
        request.put("sdk_version", getVersionString());
        request.put("date", Events.getTimestamp());
        request.put("type", "sync");
        request.put("events", events);

        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        return request.toString().getBytes();
    }

    /**
     * readLine drops line terminators, so a multi-line body is joined without newlines. That is
     * harmless for JSON, where newlines are only whitespace.
     */
    private String slurp(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in), BUFFER_SIZE);
        String line;

        while ((line = r.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Used as the "udid" in every sync request. Prefers the first account whose type matches the
     * string below, then the first account of any type, then the device's ANDROID_ID.
     */
    private String getUserId() {
        AccountManager manager = (AccountManager)mContext.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccounts();

        for (Account account : accounts) {
            if (account.type.equalsIgnoreCase("com.google")) {
                return account.name;
            }
        }

        // If there is no google account return first.
        if (accounts.length > 0) {
            return accounts[0].name;
        }

        // No accounts at all?
        return getDeviceName();
    }

    private String getDeviceName() {
        return Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Converts pixel size to dp by dividing by density; for example 1080 px at density 2.625 gives
     * a width of about 411.4.
     */
    private DeviceDimensions getDeviceDimensions() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        DeviceDimensions dimensions = new DeviceDimensions();

        dimensions.scale = metrics.density;
        // Float division, because metrics.density is a float.
        dimensions.width = metrics.widthPixels / metrics.density;
        dimensions.height = metrics.heightPixels / metrics.density;

        return dimensions;
    }

    /**
     * Returns the host app's versionName, or "unknown" if the package lookup fails.
     */
    private String getBundleVersion() {
        String retval = "unknown";

        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            retval = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        return retval;
    }

    // Returns the index.html URL for a zip bundle. If the bundle couldn't be extracted,
    // the Rightspot is erased from preloadedRightspots and it returns null.
    private String handleZip(Map<String, Bundle> preloadedRightspots, String rightspotName, String zipURL)
        throws IOException {
        // A malformed URL or a rejected directory name throws before the try, so the exception
        // reaches setPreloadRightspots, which logs it and skips the entry.
        URL url = new URL(zipURL);
        // For a URL like ".../bundles/promo.zip" this gives "promo", so files go to
        // cache/TAG/<rightspot>/promo.
        String bundleName = bundleNameFromURL(zipURL);
        String dir = getZipDirectory(rightspotName, bundleName);
        File f = new File(dir);

        try {
            // MTime is half-baked. It is in HTTP time format so it loses
            // one second resolution. No millisecs, thanks.
            long mtime = f.lastModified();

            // The directory's mtime is read before mkdirs. A directory that did not exist yet
            // gives 0, so the request carries no real If-Modified-Since date and the zip is
            // downloaded in full.
            f.mkdirs();
            String indexHtml = extractZip(mtime, url, dir);
            if (null != indexHtml) {
                return "file://" + dir + File.separatorChar + indexHtml;
            }
        } catch (Exception e) {
            // The bundle may be incomplete, so it is erased.
            preloadedRightspots.remove(rightspotName);
            // Removes the whole directory tree so a half-extracted bundle is not reused by a later
            // 304 response.
            deleteFile(f);
            e.printStackTrace();
        }

        return null;
    }

    // Extracted zip contents get stored here. The directory name comes
    // from a server string, and is refused if it leads outside of the bundle area.
    private String getZipDirectory(String rightspotName) throws IOException {
        // Bundle area is <cache dir>/com.tordenor.kudoskit; every bundle, local or downloaded,
        // lives below it.
        String area = mContext.getCacheDir().getPath() + File.separatorChar + TAG;
        // Called only for its check: it throws IOException when rightspotName, for example "../x",
        // would resolve outside the area.
        zipEntryFile(area, rightspotName);
        return area + File.separatorChar + rightspotName;
    }

    /**
     * A null bundleName, which comes from a URL without '/', puts the files directly in the
     * rightspot's directory.
     */
    private String getZipDirectory(String rightspotName, String bundleName) throws IOException {
        if (null == bundleName) {
            return getZipDirectory(rightspotName);
        } else {
            String dir = getZipDirectory(rightspotName);
            zipEntryFile(dir, bundleName);
            return dir + File.separatorChar + bundleName;
        }
    }

    // The base file name of the URL is used to store the ZIP
    // contents. The extension is dropped, the rest is not sanitized.
    private String bundleNameFromURL(String url) {
        int p = url.lastIndexOf('/');
        return (p == -1) ? null : url.substring(p + 1, url.length() - 4);
    }

    // Returns the index html file name for the ZIP, or null if there is none.
    private String extractZip(long mtime, URL url, String dir)
        throws IOException {
        // Only 304 and 200 are handled; any other status throws, which makes handleZip delete the
        // directory and drop the rightspot.
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        try {
            // The server can answer 304 when the zip is no newer than the time stored on the
            // directory after the last successful download.
            conn.setIfModifiedSince(mtime);
            conn.connect();

            int respCode = conn.getResponseCode();
            String indexHtml = null;

            switch (respCode) {
            // 304 reuses the files already extracted, and only the entry page is looked up again.
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                indexHtml = scanIndexHtml(dir);
                break;

            case HttpURLConnection.HTTP_OK:
                whine("Extracting bundle zip to " + dir);
                InputStream in = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
                try {
                    extractZipAux(in, dir);
                } finally {
                    in.close();
                }

                // getLastModified returns 0 when the response has no Last-Modified header; in that
                // case the directory keeps its current mtime, which is then sent on the next
                // request.
                long lastmodified = conn.getLastModified();
                if (lastmodified != 0) {
                    File f = new File(dir);
                    f.setLastModified(lastmodified);
                }

                indexHtml = scanIndexHtml(dir);
                break;

            default:
                throw new RuntimeException("HTTP error when retrieving ZIP");
            }

            return indexHtml;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Writes every entry of the zip stream under dir. Entry names are checked through zipEntryFile
     * and file contents against the stored CRC32. Closing the ZipInputStream also closes the
     * stream passed in.
     */
    private void extractZipAux(InputStream is, String dir) throws IOException {
        ZipInputStream in = new ZipInputStream(is);

        try {
            ZipEntry ze;

            // getNextEntry positions the stream at the next entry's data, so reading to -1 below
            // reads only the current entry.
            while ((ze = in.getNextEntry()) != null) {
                try {
                    if (ze.isDirectory()) {
                        File f = zipEntryFile(dir, ze.getName());
                        f.mkdirs();
                    } else {
                        FileOutputStream out = new FileOutputStream(zipEntryFile(dir, ze.getName()));
                        try {
                            // The checksum wraps the ZipInputStream itself, so it covers exactly
                            // the bytes copied into the output file.
                            CheckedInputStream check = new CheckedInputStream(in, new CRC32());
                            copyStream(check, out);

                            // getCrc returns -1 when the archive did not record a checksum; in
                            // that case no check is made.
                            if (ze.getCrc() != -1 && check.getChecksum().getValue() != ze.getCrc()) {
                                throw new RuntimeException("Bad checksum for " + ze.getName());
                            }
                        } finally {
                            out.close();
                        }
                    }
                } finally {
                    // closeEntry in finally skips any unread data of the entry so the next
                    // getNextEntry starts at a clean position.
                    in.closeEntry();
                }
            }
        } finally {
            in.close();
        }
    }

    // Resolves a zip entry (or bundle directory) name below 'dir', rejecting names that lead outside of it.
    private static File zipEntryFile(String dir, String entryName) throws IOException {
        // Both paths are canonicalized so that ".." parts and symlinks are resolved before
        // comparison.
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        // The separator suffix keeps a sibling such as "/c/tt" from passing a prefix test against
        // "/c/t". An entry "../x" under "/c/t" becomes "/c/x" and is refused.
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside of bundle directory: " + entryName);
        }
        return target;
    }

    /**
     * Copies until read returns -1. Neither stream is closed here; the caller owns both.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int c;

        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
    }

    // Reads a resource that the build puts in the classpath beside this class.
    static byte[] readResource(String name) {
        // A name without a leading '/' is resolved relative to this class's package. A read
        // failure becomes IllegalStateException, so callers have no checked exception to handle.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = KudosKit.class.getResourceAsStream(name)) {
            copyStream(in, out);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read resource " + name, e);
        }
        return out.toByteArray();
    }

    // For root of bundle at 'dir', this gets the index URL, i.e. index.html
    // or something else.
    private String scanIndexHtml(final String dir) {
        // Looks only at the top level of dir. "index.html" wins wherever it is listed; otherwise
        // the shortest ".html" name wins, and ties keep the first name listed.
        String indexHtml = null;
        File f = new File(dir);

        for (File child : f.listFiles()) {
            if (child.getName().equals("index.html")) {
                indexHtml = child.getName();
            } else if (child.getName().endsWith(".html")) {
                // For example "about.html" then "a.html" ends with "a.html", and a later
                // "index.html" would replace both.
                if (null == indexHtml) {
                    indexHtml = child.getName();
                } else if (!indexHtml.equals("index.html") &&
                    child.getName().length() < indexHtml.length()) {
                    indexHtml = child.getName();
                }
            }
        }

        if (null == indexHtml) {
            whine(Log.WARN, "Bundle without index html in " + dir);
        }

        return indexHtml;
    }

    /**
     * Deletes children first, because File.delete only removes a directory once it is empty.
     */
    private static void deleteFile(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                deleteFile(child);
            }
        }

        f.delete();
    }

    /**
     * Calls listeners in the order they were added, on the calling thread; the sync code posts
     * these calls through mHandler.
     */
    protected void notifyListeners(EventId id, Object data) {
        whine("Event " + id.toString());

        for (Listener listener : mListeners) {
            listener.onKudosKitEvent(id, data);
        }
    }

    /**
     * Every listener is called, since |= does not short-circuit. The result is true if any
     * listener reports it handled the command.
     */
    protected boolean notifyRightspotCommand(String command, String arg) {
        whine("Rightspot command " + command);

        boolean result = false;
        for (Listener listener : mListeners) {
            result |= listener.rightspotCommand(command, arg);
        }

        return result;
    }

    /**
     * rightspotCommand receives commands from rightspot pages and returns whether it handled them;
     * onKudosKitEvent receives the EventId notifications with their data.
     */
    public interface Listener {
        boolean rightspotCommand(String command, String data);
        void onKudosKitEvent(EventId id, Object data);
    }

    /** The real in-app service is only used when at least one in-app id
     * has been requested.
     */
    private void setupInapps(ArrayList<String> skuList) {
        // The sku list decides the implementation once, in setup(); it is not revisited later.
        if (skuList.isEmpty()) {
            mInapps = new NullInApps();
        } else {
            mInapps = new BasicInApps(mContext, mAppId);
        }

        mInapps.bind();

        // The listener is added after bind(), so it only receives callbacks that arrive after this
        // point.
        mInapps.addListener(new InApps.Listener() {
            @Override
            public void onPurchase(final String result, String sku) {
                if (result.equals("success")) {
                    whine("Successful purchase for " + sku);
                    String price = null;
                    String currency = null;
                    // Looks in mItems, which is filled by onConnected below.
                    InApps.Item item = getItem(sku);
                    if (null == item) {
                        whine(Log.WARN, "Can't find item in kudosKit inapps.");
                    } else {
                        // For example, priceAmountMicros "1990000" is sent as the price
                        // "1.990000".
                        price = formatPrice(item.priceAmountMicros);
                        currency = item.priceCurrencyCode;
                    }
                    purchaseSuccessEvent(sku, price, currency);
                    notifyListeners(EventId.EVENT_PURCHASE_SUCCESS, sku);
                } else {
                    // Non-success results, for example a cancel, are sent with the raw result
                    // string and sku and no price.
                    purchaseEvent(result, sku);
                }
                // Sync after purchasing. Doesn't hurt.
                syncNow();
            }

            @Override
            public void onConnected() {
                // Items the store could not return are missing from mItems, which is why the size
                // check below only warns.
                mItems = mInapps.query(skuList);
                if (mItems.size() != skuList.size()) {
                    whine(Log.WARN, "Couldn't query all kudosKit product IDs");
                }
                validInappsEvent(mItems);

                // Posted so listeners get EVENT_INAPP_ITEMS on the Handler's thread, whatever
                // thread onConnected runs on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(EventId.EVENT_INAPP_ITEMS, null);
                    }
                });
            }
        });
    }

    protected InApps getInApps() {
        return mInapps;
    }

    protected List<InApps.Item> getInappItems() {
        return mItems;
    }

    /**
     * Linear search by sku; returns null when no queried item matches.
     */
    protected InApps.Item getItem(String sku) {
        for (InApps.Item item : mItems) {
            if (sku.equals(item.sku)) {
                return item;
            }
        }

        return null;
    }

    protected String getAppId() {
        return mAppId;
    }

    private void setInternalBundleName(String url, String name) {
        // Remembers which internal bundle a URL belongs to.
        mInternalBundles.put(url, name);
    }

    /**
     * Returns null for any URL that is not a debug or failsafe extraction.
     */
    protected String getInternalBundleName(String url) {
        return mInternalBundles.get(url);
    }

    // Formats a price given in micros as units and a six-digit fraction.
    @SuppressLint("DefaultLocale")
    protected static String formatPrice(String micros) {
        long value = Long.parseLong(micros);
        // value / MILLION gives the whole units and value % MILLION the six-digit fraction, padded
        // with zeros: 5000 gives "0.005000". A non-numeric string throws NumberFormatException
        // from parseLong.
        return String.format("%d.%06d", value / MILLION, value % MILLION);
    }

    // Requires android.permission.ACCESS_NETWORK_STATE.
    protected boolean isConnected() {
        // sync calls this from the scheduler thread and skips sending whenever it returns false,
        // leaving events queued for a later run.
        ConnectivityManager cm = (ConnectivityManager)
            mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return (activeNetwork != null && activeNetwork.isConnected());
    }
}
