package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenberex.dialmyapp.app.InjectingRef;

/**
 * Fetches the "prefetch" URLs of a profile ahead of time, so that the WebView can be served from
 * the cache (getIfCached, under the "prefetch" subdirectory). A zip:// URL prefetches its archive
 * through ZipCacheManager, where zip:// content is served from.
 */
public class PrefetchManager extends UrlCacheManager<InputStream> {

    public static final String PREFETCH_MANAGER_SUBDIR = "prefetch";

    public PrefetchManager(Context context) {
        super(context, PREFETCH_MANAGER_SUBDIR, "PrefetchManager");
    }

    /**
     * Calls whenDone exactly once, after every URL is fetched or has failed (at once for an empty
     * set); possibly on another thread.
     */
    public void prefetchAll(Set<String> urls, final ITypedCallback<Void> whenDone) {
        // An empty set has nothing to count down, so whenDone is called here.
        if (urls.isEmpty()) {
            whenDone.onSucceed(null);
            return;
        }

        // Counts the URLs. Each onSucceed, a null result included, takes one off, and the last one
        // calls whenDone.
        final AtomicInteger left = new AtomicInteger(urls.size());
        final ITypedCallback fetched = new ITypedCallback() {
            @Override
            public void onSucceed(Object result) {
                // Nothing here reads the content: a stream or an archive is closed at once.
                if (result instanceof Closeable) {
                    try {
                        ((Closeable) result).close();
                    } catch (IOException e) {
                    }
                }
                if (left.decrementAndGet() == 0)
                    whenDone.onSucceed(null);
            }
        };

        for (String url : urls) {
            if (url.startsWith("zip://"))
                prefetchZip(url, fetched);
            else
                getData(url, fetched);
        }
    }

    /**
     * "zip://host/a/app.zip/index.html" (or ".../app.zip") fetches http://host/a/app.zip.
     */
    private void prefetchZip(String url, ITypedCallback fetched) {
        String httpUrl = "http://" + url.substring("zip://".length());
        int end = httpUrl.indexOf(".zip/");
        if (end != -1)
            httpUrl = httpUrl.substring(0, end + ".zip".length());

        // A URL with no ".zip" archive fetches nothing but still counts as done, so whenDone is
        // not held up.
        if (!httpUrl.endsWith(".zip")) {
            fetched.onSucceed(null);
            return;
        }
        InjectingRef.getManager(application).get(ZipCacheManager.class).getData(httpUrl, fetched);
    }

    @Override
    protected InputStream createFromInputStream(InputStream is) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean requireFile() {
        return true;
    }

    /**
     * A fresh stream over the cached file; the reader closes it.
     */
    @Override
    protected InputStream createFromFile(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // A missing file gives null, the same as createDefault.
            return null;
        }
    }

    @Override
    protected InputStream createDefault() {
        return null;
    }
}
