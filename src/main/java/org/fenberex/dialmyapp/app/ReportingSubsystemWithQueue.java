package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A reporting subsystem whose data is a persisted queue of strings: report adds an entry and
 * schedules a send through WorkManager, so entries queued close together go out in one send;
 * doSend reads the queue and removes what it sent.
 */
public abstract class ReportingSubsystemWithQueue extends ReportingSubsystem {
    protected final Queue queue;

    public ReportingSubsystemWithQueue(Context context, String name, String url) {
        super(context, name, url);
        queue = new Queue(name + "_queue");
    }

    public void report(String data) {
        queue.add(data);
        // Only the entry is persisted; the scheduled wakeup sends whatever the queue holds when it
        // runs, so several reports before it fires go out together.
        scheduleWakeupOnce(0, new Bundle());
    }

    /**
     * For data reported once a call is over: it is sent at once.
     */
    public void reportAfterCall(String data) {
        queue.add(data);
        // The entry is stored before the send starts, so it stays in the queue whatever the send
        // does; tryReport runs off the caller's thread.
        execute(new Runnable() {
            @Override
            public void run() {
                tryReport();
            }
        });
    }

    /**
     * Entries in the order they were added, kept in the preferences as a JSON array.
     */
    public class Queue {
        private final String key;

        Queue(String key) {
            this.key = key;
        }

        /**
         * Each change reads, edits and rewrites the whole stored array. Locking on this Queue
         * keeps two concurrent adds from losing one.
         */
        public synchronized void add(String data) {
            JSONArray entries = read();
            entries.put(data);
            application.getPreferences().putString(key, entries.toString());
        }

        public synchronized List<String> getAll() {
            JSONArray entries = read();
            List<String> result = new ArrayList<String>(entries.length());
            for (int i = 0; i < entries.length(); i++) {
                result.add(entries.optString(i));
            }
            return result;
        }

        /**
         * Removes the first count entries.
         */
        public synchronized void remove(int count) {
            // Only the first count entries go, so entries added after getAll are kept. For
            // example, count 2 on [a,b,c] leaves [c]. A count past the end leaves an empty array,
            // and a count of 0 or less keeps everything.
            JSONArray entries = read();
            JSONArray rest = new JSONArray();
            for (int i = count; i < entries.length(); i++) {
                rest.put(entries.opt(i));
            }
            application.getPreferences().putString(key, rest.toString());
        }

        private JSONArray read() {
            String stored = application.getPreferences().getString(key, null);
            if (stored == null)
                return new JSONArray();
            try {
                return new JSONArray(stored);
            } catch (JSONException e) {
                // An unreadable value is treated as empty, and the next add or remove overwrites
                // it.
                e("queue " + key + " unreadable, dropped: " + e);
                return new JSONArray();
            }
        }
    }
}
