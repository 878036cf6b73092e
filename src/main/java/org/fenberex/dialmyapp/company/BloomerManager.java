package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;

/**
 * A Bloom filter of every phone number the directory knows, so that numbers of no company are
 * answered without asking the server. Profile updates carry the filter's version ("bloomer");
 * a newer version is downloaded from GET /phone.bloomer?v=version as
 * {"version":v,"size":m,"hashes":k,"bits":"<Base64 of ceil(m/8) bytes>"}
 * and kept in the file bloomer.json. Number n is in the filter when the k bits
 * (h1 + i*h2) mod m, i = 0..k-1, are set, where h1 and h2 are the first and second big-endian
 * unsigned 32-bit words of SHA-256(UTF-8 n); bit j is (bits[j/8] >> (j%8)) & 1.
 */
public class BloomerManager extends Subsystem {

    public static final String NAME = "BloomerManager";
    private static final String FILE_NAME = "bloomer.json";

    public interface BloomerUpdateListener {
        void onBloomerUpdate();
    }

    /**
     * Copy-on-write, so a listener may remove itself while being notified.
     */
    private final List<BloomerUpdateListener> listeners = new CopyOnWriteArrayList<BloomerUpdateListener>();
    private final File file;
    /**
     * Readers take this reference without the lock. A Filter is never changed once built, so a
     * reader sees either the old filter or the new one, never a partial one.
     */
    private volatile Filter filter;
    /**
     * The version being downloaded, 0 when none.
     */
    private long requested;

    public BloomerManager(Context context) {
        super(context, NAME);
        file = new File(application.getConfiguration().getFilesDir(application), FILE_NAME);
        // A missing or unreadable file leaves filter null, and then no number is ruled out. The
        // file carries its own "version", so the fallback 0 applies only if it lacks one.
        filter = Filter.parse(readFile(), 0);
    }

    public void addListener(BloomerUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BloomerUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * True only when a filter is loaded and the number is surely not in it. Without a filter
     * nothing can be ruled out.
     */
    boolean bloomerMightNotContain(String phone) {
        // The local copy keeps a concurrent swap from landing between the null check and the
        // lookup.
        final Filter f = filter;
        return f != null && phone != null && !f.mightContain(phone);
    }

    /**
     * Downloads the filter of this version in the background when it is newer than the loaded
     * one; 0 (an update without "bloomer") does nothing. Listeners are told once it is loaded.
     */
    void requestBloomer(final long version) {
        synchronized (this) {
            final Filter f = filter;
            // Example: with 5 loaded and 7 being downloaded, a request for 6 or 7 is ignored, but
            // 8 starts a second download.
            if (version <= 0 || version <= requested || (f != null && version <= f.version))
                return;
            requested = version;
        }

        execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = download(version);
                final Filter f = Filter.parse(json, version);
                synchronized (BloomerManager.this) {
                    // A newer request made during this download keeps its value, so it is not
                    // reset here.
                    if (requested == version)
                        requested = 0;
                    if (f == null) {
                        e("bloomer " + version + " not loaded");
                        return;
                    }
                    // Checked again under the lock, because a newer filter may have loaded while
                    // this download ran.
                    if (filter != null && filter.version >= f.version)
                        return;
                    // The file is written before the swap and inside the lock, so the file never
                    // holds an older version than memory. writeFile stores the version into the
                    // JSON itself.
                    writeFile(json, f.version);
                    filter = f;
                }
                // Listeners are called outside the lock, on the background thread.
                i("bloomer " + f.version + " loaded");
                for (BloomerUpdateListener listener : listeners)
                    listener.onBloomerUpdate();
            }
        });
    }

    private JSONObject download(long version) {
        NetRequestData requestData = new NetRequestData(RequestMethod.GET, "/phone.bloomer?v=" + version);
        requestData.setReportErrorIfServiceUnavailable(false);
        requestData.setParser(new JsonResponseParser());
        NetResponseData response = NetConnection.getInstance(application).runSyncTask(requestData);
        // A failed request gives null, and parse turns that into "not loaded".
        return response == null ? null : (JSONObject) response.getBody();
    }

    private JSONObject readFile() {
        try {
            return file.exists() ? new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)) : null;
        } catch (IOException | JSONException e) {
            e(e);
            return null;
        }
    }

    private void writeFile(JSONObject json, long version) {
        try {
            FileUtils.writeStringToFile(file, json.put("version", version).toString(), StandardCharsets.UTF_8);
        } catch (IOException | JSONException e) {
            e(e);
        }
    }

    private static class Filter {
        final long version;
        final int size;
        final int hashes;
        final byte[] bits;

        private Filter(long version, int size, int hashes, byte[] bits) {
            this.version = version;
            this.size = size;
            this.hashes = hashes;
            this.bits = bits;
        }

        /**
         * Null for a missing or inconsistent filter.
         */
        static Filter parse(JSONObject json, long fallbackVersion) {
            if (json == null)
                return null;
            final int size = json.optInt("size");
            final int hashes = json.optInt("hashes");
            final byte[] bits;
            try {
                bits = Base64.decode(json.optString("bits"), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }
            // The bits must cover size. For example, size 100 needs 13 bytes (104 bits).
            // Multiplying as a long keeps a large array from overflowing int.
            if (size <= 0 || hashes <= 0 || bits.length * 8L < size)
                return null;
            // A "version" in the JSON wins over the version that was asked for.
            return new Filter(json.optLong("version", fallbackVersion), size, hashes, bits);
        }

        boolean mightContain(String phone) {
            final byte[] d;
            try {
                d = MessageDigest.getInstance("SHA-256").digest(phone.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                // Without SHA-256 nothing can be ruled out, so the number counts as possibly
                // present.
                return true;
            }
            final long h1 = word(d, 0), h2 = word(d, 4);
            for (int i = 0; i < hashes; i++) {
                // h1 and h2 are at most 2^32-1 and i*h2 is computed as a long, so the sum never
                // overflows and the result is never negative. Example: h1=10, h2=3, size 8, k 3
                // gives bits 2, 5 and 0.
                final int bit = (int) ((h1 + i * h2) % size);
                // bit>>>3 picks the byte and bit&7 picks the bit inside it, least significant
                // first.
                if ((bits[bit >>> 3] & (1 << (bit & 7))) == 0)
                    return false;
            }
            return true;
        }

        private static long word(byte[] d, int offset) {
            // & 0xFFL stops sign extension, so each word stays unsigned in 0..2^32-1.
            return ((d[offset] & 0xFFL) << 24) | ((d[offset + 1] & 0xFFL) << 16) | ((d[offset + 2] & 0xFFL) << 8) | (d[offset + 3] & 0xFFL);
        }
    }
}
