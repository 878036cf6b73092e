package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Downloads URL content once into a subdirectory of the app's cache dir and turns the cached file
 * into a T. The cache is keyed by URL only: content at a URL is taken as immutable, so a cached
 * file is never downloaded again. There is no in-memory cache; every get builds a new T.
 * A Subsystem, so that injection and InjectingRef hand out one instance per subclass.
 */
public abstract class UrlCacheManager<T> extends Subsystem {

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    private final File dir;
    /**
     * Callbacks waiting for a download in flight, by URL, so that a URL is fetched once at a time.
     */
    private final Map<String, List<ITypedCallback<T>>> pending = new HashMap<String, List<ITypedCallback<T>>>();

    public UrlCacheManager(Context context, String subdirName, String name) {
        super(context, name);
        this.dir = new File(application.getCacheDir(), subdirName);
    }

    /**
     * Builds a T from the cached content when requireFile() is false; the stream is closed after.
     */
    protected abstract T createFromInputStream(InputStream is);

    /**
     * True when a T must be built from the cached file itself (createFromFile).
     */
    protected abstract boolean requireFile();

    protected abstract T createFromFile(File file);

    /**
     * What the callbacks get when the content cannot be downloaded.
     */
    protected abstract T createDefault();

    /**
     * The T of an already cached URL, or null when the URL is not cached. Never downloads.
     */
    public T getIfCached(String url) {
        final File file = getFile(url);
        return file.exists() ? load(file) : null;
    }

    /**
     * Calls back exactly once: at once (on this thread) for a cached URL, otherwise after the
     * download on the application's executor, with createDefault() when the download fails.
     */
    public void getData(final String url, final ITypedCallback<T> callback) {
        final File file = getFile(url);
        if (file.exists()) {
            callback.onSucceed(load(file));
            return;
        }

        synchronized (pending) {
            List<ITypedCallback<T>> waiting = pending.get(url);
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            waiting = new ArrayList<ITypedCallback<T>>();
            waiting.add(callback);
            pending.put(url, waiting);
        }

        execute(new Runnable() {
            @Override
            public void run() {
                final boolean downloaded = download(url, file);
                final List<ITypedCallback<T>> waiting;
                synchronized (pending) {
                    waiting = pending.remove(url);
                }
                for (ITypedCallback<T> c : waiting)
                    c.onSucceed(downloaded ? load(file) : createDefault());
            }
        });
    }

    private T load(File file) {
        try {
            if (requireFile())
                return createFromFile(file);
            try (InputStream is = new FileInputStream(file)) {
                return createFromInputStream(is);
            }
        } catch (Exception e) {
            e(e);
            return createDefault();
        }
    }

    /**
     * Writes to a temporary file first and renames it, so a cached file is always complete.
     */
    private boolean download(String url, File file) {
        File tmp = null;
        try {
            i("downloading " + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    i("download of " + url + " answered " + connection.getResponseCode());
                    return false;
                }
                dir.mkdirs();
                tmp = File.createTempFile("download", ".tmp", dir);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    IOUtils.copy(in, out);
                }
            } finally {
                connection.disconnect();
            }
            return tmp.renameTo(file);
        } catch (Exception e) {
            e(e);
            return false;
        } finally {
            if (tmp != null && tmp.exists())
                tmp.delete();
        }
    }

    private File getFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest)
                name.append(String.format("%02x", b));
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
