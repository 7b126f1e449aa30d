/*
 * Covers the sync cycle between KudosKit and the local server. Tests check the run event and
 * request fields sent on setup, lifecycle and app events, rescheduling by interval, and key
 * checks. They also cover bundle download and extraction, and the event queue that persists across
 * kits. Most tests start the kit and poll the events the server has recorded, calling onStop to
 * force another sync once the first one was the last.
 */
package com.tordenor.kudoskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.StandInBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class SyncTest extends KudosKitTestCase {
    private static final String[] NONE = {};

    @Test
    public void setupSendsTheRunEventWithKeyUdidAndAppId() throws Exception {
        start(KEY, null, new String[] {"coins"});

        JSONObject run = awaitEvent("state", "run");
        // The features passed to start come back as the run event's features array.
        assertEquals("[\"coins\"]", run.getJSONArray("features").toString());
        assertEquals("1.5.4", run.getString("sdk_version"));
        assertTrue(run.has("device_width") && run.has("locale") && run.has("timestamp"));
        JSONObject request = server.requests().get(0);
        assertEquals(KEY, request.getString("key"));
        // udid is the Google account added in setUpApp.
        assertEquals("user@example.com", request.getString("udid"));
        assertEquals(APP_ID, request.getString("appid"));
    }

    @Test
    public void lifecycleQueuesActivityAndOnStopSyncsAtOnce() throws Exception {
        start(KEY, null, NONE);
        awaitEvent("state", "run");  // no interval: syncing stops after this one

        // onStart and onStop each queue an active state, and onStop also syncs at once, so both
        // arrive in that order.
        kit.onStart();
        kit.onStop();

        waitFor("active false", () -> received("state", "active").size() == 2);
        assertEquals("true", received("state", "active").get(0).getString("value"));
        assertEquals("false", received("state", "active").get(1).getString("value"));
    }

    @Test
    public void onDestroyStopsSyncingAndUnbindsTheInAppService() throws Exception {
        bindBilling(new StandInBillingService(app));
        // With interval 1 syncs repeat, so the 1.5 s wait after onDestroy would normally leave
        // time for another sync.
        start(KEY, 1, NONE, "coins");
        awaitEvent("state", "run");

        kit.onDestroy();
        kit.counterSetEvent("late", 1);
        Thread.sleep(1500);

        // onDestroy unbinds the billing connection that the coins SKU made the kit open.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(received("varset", "late").isEmpty());
        // Already destroyed, so tearDown skips onDestroy.
        kit = null;
    }

    @Test
    public void appEventsReachTheServerWithTheirFields() throws Exception {
        start(KEY, null, NONE);
        kit.counterUpdateEvent("coins", 2.5);
        kit.counterSetEvent("level", 3);
        kit.durationStartEvent("round");
        kit.durationEndEvent("round");
        kit.recordEvent("score", "1200");
        kit.shareEvent("mail");
        kit.shareEvent("openurl", "http://example.com/");
        kit.developerEvent();

        assertEquals(2.5, awaitEvent("varupdate", "coins").getDouble("value"), 0);
        assertEquals(3, awaitEvent("varset", "level").getDouble("value"), 0);
        List<String> timer = new ArrayList<>();
        for (JSONObject event : received("timer", "round")) {
            timer.add(event.getString("value"));
        }
        // A duration start and end each send a timer event for the name, in that order.
        assertEquals(List.of("start", "stop"), timer);
        assertEquals("1200", awaitEvent("record", "score").getString("value"));
        // shareEvent without a value sends the event with no value field.
        assertFalse(awaitEvent("share", "mail").has("value"));
        assertEquals("http://example.com/", awaitEvent("share", "openurl").getString("value"));
        // developerEvent has no name, matched here as the empty string.
        awaitEvent("developer", "");
    }

    @Test
    public void syncPreloadsZipsAndReadiesCandidates() throws Exception {
        addBundle("promo", "{\"orientations\": [\"landscape\"]}");
        start(KEY, null, NONE);
        // Not ready until the first sync has preloaded it.
        assertFalse(kit.isRightspot("promo"));

        waitFor("preloaded", () -> heard.contains("EVENT_PRELOADED_RIGHTSPOTS [promo]") && heard.contains("EVENT_SYNC_EXIT"));
        assertTrue(kit.isKeyValid());
        assertTrue(kit.isRightspot("promo"));
        assertTrue(heard.indexOf("EVENT_SYNC_ENTER") < heard.indexOf("EVENT_SYNC_EXIT"));
        // Synced bundles extract to the kit's cache folder under the rightspot name twice over.
        File index = new File(app.getCacheDir(), "com.tordenor.kudoskit/promo/promo/index.html");
        assertEquals("<html>promo</html>", Files.readString(index.toPath()));

        // Not modified since: the second sync gets 304 and keeps what was extracted.
        Files.writeString(index.toPath(), "kept");
        heard.clear();
        kit.onStop();
        waitFor("second sync", () -> heard.contains("EVENT_PRELOADED_RIGHTSPOTS [promo]"));
        // The edit survives, so the 304 answer left the files alone and the rightspot stays ready.
        assertEquals("kept", Files.readString(index.toPath()));
        assertTrue(kit.isRightspot("promo"));
    }

    @Test
    public void aWrongKeyIsRefused() throws Exception {
        start("wrong", null, NONE);

        waitFor("sync exit", () -> heard.contains("EVENT_SYNC_EXIT"));
        // With the wrong key, the kit reports an invalid key and the server records no request.
        assertFalse(kit.isKeyValid());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void theIntervalReschedulesAndItsAbsenceStopsSyncing() throws Exception {
        start(KEY, 1, NONE);
        waitFor("first sync", () -> heard.contains("EVENT_SYNC_EXIT"));

        // The next answer carries no interval, so the sync that sends rescheduled is the last one.
        server.setInterval(null);
        kit.counterSetEvent("rescheduled", 1);
        awaitEvent("varset", "rescheduled");
        kit.counterSetEvent("stopped", 1);
        Thread.sleep(1500);

        // Nothing syncs after that, so stopped never arrives.
        assertTrue(received("varset", "stopped").isEmpty());
    }

    @Test
    public void badZipsAreRefusedAndAFailedDownloadDropsTheRightspot() throws Exception {
        File cache = new File(app.getCacheDir(), "com.tordenor.kudoskit");
        // An entry named with ../ must not be written outside its folder, and that bundle is not
        // extracted at all.
        writeZip(new File(bundles, "escape.zip"), "../outside.html", "<html>out</html>");
        File crc = new File(bundles, "crc.zip");
        writeZip(crc, "index.html", "<html>crc</html>");
        start(KEY, null, NONE);

        waitFor("preloaded", () -> heard.contains("EVENT_PRELOADED_RIGHTSPOTS [crc]"));
        assertFalse(new File(cache, "escape/outside.html").exists());
        assertFalse(new File(cache, "escape/escape").exists());
        assertTrue(new File(cache, "crc/crc/index.html").exists());

        // A newer zip whose data no longer matches its checksum.
        byte[] zip = Files.readAllBytes(crc.toPath());
        // The entry is stored uncompressed, so its text appears verbatim; ISO-8859-1 maps each
        // byte to one char and back, keeping the other bytes intact while the CRC no longer
        // matches.
        String text = new String(zip, StandardCharsets.ISO_8859_1).replace("<html>crc", "<html>CRC");
        Files.write(crc.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        // A modification time ahead of the first download, so the server sends the changed zip
        // rather than 304.
        crc.setLastModified(System.currentTimeMillis() + 10000);
        // A rightspot name that leads outside of the bundle area.
        server.alias("../escaped", "crc");
        heard.clear();
        kit.onStop();

        waitFor("second sync", () -> heard.contains("EVENT_PRELOADED_RIGHTSPOTS []"));
        // The failed extraction removes the crc rightspot's folder and drops it from the preloaded
        // list.
        assertFalse(new File(cache, "crc/crc").exists());
        // The ../escaped name creates nothing beside the kit's cache folder.
        assertFalse(new File(app.getCacheDir(), "escaped").exists());
    }

    @Test
    public void clearingAfterASyncKeepsTheEventsQueuedMeanwhile() throws Exception {
        Events events = new Events(app);
        events.make("sent").queue();
        events.getArray();
        events.make("queued").queue();
        // sent was handed out and queued arrived afterwards, so clear() removes only sent and
        // leaves queued first.
        events.clear();

        assertEquals("queued", events.getArray().getJSONObject(0).getString("type"));
    }

    @Test
    public void eventsSurviveANewKudosKitOnTheSameApp() throws Exception {
        // This kit never syncs, but its event is stored in the app's preferences.
        new KudosKit(app, APP_ID, KEY).counterSetEvent("before", 7);

        start(KEY, null, NONE);

        // The started kit reads the stored queue and sends the earlier event along with its own
        // run event.
        assertEquals(7, awaitEvent("varset", "before").getDouble("value"), 0);
        assertNotEquals(0, received("state", "run").size());
    }

    private static void writeZip(File file, String entry, String content) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            ZipEntry ze = new ZipEntry(entry);
            // STORED entries need size and CRC set before putNextEntry, and they keep the bytes
            // uncompressed for the CRC test to edit.
            ze.setMethod(ZipEntry.STORED);
            ze.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            ze.setCrc(crc.getValue());
            zip.putNextEntry(ze);
            zip.write(data);
            zip.closeEntry();
        }
    }
}
