package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.fenberex.dialmyapp.company.WellknownManager;

public class ZipCacheManager extends UrlCacheManager<ZipFile> {

    public static final String ZIP_CACHE_MANAGER_SUBDIR = "zips";
    private WellknownManager wellknownManager;

    public ZipCacheManager(Context context) {
        super(context, ZIP_CACHE_MANAGER_SUBDIR, "ZipCacheManager");
    }

    /**
     * Only file-based creation is implemented: requireFile returns true, and this method throws.
     */
    @Override
    protected ZipFile createFromInputStream(InputStream is) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean requireFile() {
        return true;
    }

    @Override
    protected ZipFile createFromFile(File file) {
        try {
            return new ZipFile(file);
        } catch (IOException e) {
            e(e);
            return null;
        }
    }

    public InputStream openResource(String url) {
        if (url==null || !url.startsWith("zip://"))
            return null;

        url = "http://" + url.substring("zip://".length());
        final int endIndex = url.indexOf(".zip/");
        if(endIndex == -1)
            return null;

        final ITypedCallback.Await<ZipFile> zipResponse = new ITypedCallback.Await<>();
        getData(url.substring(0, endIndex + ".zip".length()), zipResponse);
        return new PendingInputStream(zipResponse, url.substring(endIndex + ".zip/".length()));
    }

    /**
     * Opens the entry lazily on the first read, so openResource can return before getData has
     * delivered the archive.
     */
    private static class PendingInputStream extends InputStream {

        private final ITypedCallback.Await<ZipFile> callback;
        private final String                        path;
        /**
         * Volatile so that the unsynchronized null checks in checkUnder see a stream assigned
         * under the lock.
         */
        volatile      InputStream                   under;

        public PendingInputStream(ITypedCallback.Await<ZipFile> callback, String path) {
            this.callback = callback;
            this.path = path;
        }

        @Override
        public int read() throws IOException {
            checkUnder();
            return under.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            checkUnder();
            return under.read(buffer, offset, length);
        }

        /**
         * Closes only the entry stream, and does nothing if no read has opened one yet.
         */
        @Override
        public void close() throws IOException {
            if (under != null)
                under.close();
        }

        /**
         * Uses double-checked locking: the first reader gets the zip from callback.await and opens
         * the entry; a null zip or a missing entry installs a stream that always returns -1, so
         * reads see end of stream rather than a null.
         */
        private void checkUnder() throws IOException {
            if (under==null) {
                synchronized (this) {
                    if (under==null) {
                        final ZipFile zf = callback.await(null);
                        if (zf != null) {
                            // Open the entry stream while holding the zip file's lock.
                            synchronized (zf) {
                                ZipEntry entry = zf.getEntry(path);
                                if (entry != null) {
                                    under = zf.getInputStream(entry);
                                }
                            }
                        }
                    }
                    if (under==null)
                        under = new DummyInputStream();
                }
            }
        }

        private static class DummyInputStream extends InputStream {
            @Override
            public int read() throws IOException {
                return -1;
            }
        }
    }

    @Override
    protected ZipFile createDefault() {
        return null;
    }

    public void pingResource(String _url, final ITypedCallback<InputStream> callback) {
        if (_url==null || !_url.startsWith("zip://")) {
            callback.onSucceed(null);
            return;
        }

        // Known URLs are served from the bytes WellknownManager returns; a null result falls
        // through to loading the archive.
        if (WellknownManager.isWellknownZipUrl(_url)) {
            byte[] data = wellknownManager.getStream(_url);
            if (data!=null) {
                callback.onSucceed(new ByteArrayInputStream(data));
                return;
            }
        }

        final String url = "http://" + _url.substring("zip://".length());
        final int endIndex = url.indexOf(".zip/");
        final int dzipstart;
        if(endIndex == -1) {
            if (!url.endsWith(".zip")) {
                callback.onSucceed(null);
                return;
            }
            dzipstart = url.length()-".zip".length();
        } else {
            dzipstart = endIndex;
        }

        // The NOOP callback is passed through unwrapped, so the archive is still requested but no
        // entry is opened.
        getData(url.substring(0, dzipstart + ".zip".length()), callback == ITypedCallback.NOOP ?
                ITypedCallback.NOOP : new ITypedCallback<ZipFile>() {
            @Override
            public void onSucceed(ZipFile zip) {
                if( zip != null) {
                    if (url.endsWith(".zip")) {
                        callback.onSucceed(null);
                    }
                    else {
                        ZipEntry entry = zip.getEntry(url.substring(dzipstart + ".zip/".length()));
                        InputStream inputStream = null;
                        // An IOException while opening the entry is reported as a null stream.
                        if (entry != null) {
                            try {
                                inputStream = zip.getInputStream(entry);
                            } catch (IOException e) {}
                        }
                        callback.onSucceed(inputStream);
                    }
                } else {
                    callback.onSucceed(null);
                }
            }
        });
    }

}
