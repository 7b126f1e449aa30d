/*
 * Keeps a JSON array of pending events, loaded from and saved back as one string in private
 * SharedPreferences after each change. Callers build an Event with make(), add fields and queue()
 * it. A sync takes a copy with getArray() and afterwards calls clear(), which drops only the
 * events that copy held. Queueing, copying and clearing all lock the Events object, so the
 * handed-out count always matches the front of the queue.
 */
package com.tordenor.kudoskit;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The queue of events not yet sent to the server. It is kept in the app's
// private storage so that it survives a restart.
class Events {
    private static final String PREFERENCES_NAME = KudosKit.TAG + ".events";
    private static final String QUEUE_KEY = "queue";

    private final SharedPreferences mPreferences;
    private JSONArray mQueue;
    // How many events the last getArray handed out, so that clear()
    // keeps those queued since.
    private int mHandedOut;

    /**
     * Type and timestamp are set when the event is made, not when it is queued.
     */
    public class Event {
        private final JSONObject mJson = new JSONObject();

        private Event(String type) {
            put("type", type);
            put("timestamp", getTimestamp());
        }

        public Event put(String name, Object value) {
            try {
                // A value that JSONObject rejects, such as a non-finite number, is left out with
                // only a printed stack trace.
                mJson.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Event putIfNotNull(String name, Object value) {
            return (null == value) ? this : put(name, value);
        }

        public Event putArray(String name, List<String> values) {
            return put(name, new JSONArray(values));
        }

        public Event queue() {
            synchronized (Events.this) {
                mQueue.put(mJson);
                save();
            }
            return this;
        }
    }

    public Events(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            // Stored text that does not parse starts an empty queue, dropping whatever was stored.
            mQueue = new JSONArray(mPreferences.getString(QUEUE_KEY, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            mQueue = new JSONArray();
        }
    }

    public Event make(String type) {
        return new Event(type);
    }

    public synchronized JSONArray getArray() {
        mHandedOut = mQueue.length();
        try {
            // Reparsing the text gives a copy that later queue() calls do not change.
            return new JSONArray(mQueue.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void clear() {
        // Example: three events handed out and two queued since; three removals from the front
        // leave the two, and the count ends at zero, so a second clear() removes nothing.
        for (; mHandedOut > 0; --mHandedOut) {
            mQueue.remove(0);
        }
        save();
    }

    public static String getTimestamp() {
        // UTC with milliseconds and a literal Z suffix; the US locale fixes the digits used.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void save() {
        // apply() updates the preferences in memory at once and writes to disk in the background.
        mPreferences.edit().putString(QUEUE_KEY, mQueue.toString()).apply();
    }
}
