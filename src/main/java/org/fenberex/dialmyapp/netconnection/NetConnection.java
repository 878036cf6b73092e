package org.fenberex.dialmyapp.netconnection;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.rest.NetConnectionCallback;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;

/**
 * The SDK's HTTP client (HttpURLConnection, so http and https). Requests run on the caller's
 * thread (runSyncTask, getSyncResponse) or on this class's own threads (runJSONTask), so a caller
 * that waits for asynchronous answers never blocks the threads that deliver them.
 */
public class NetConnection {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static NetConnection instance;

    private final Context context;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private NetConnection(Context context) {
        this.context = context;
    }

    public static synchronized NetConnection getInstance(Context context) {
        if (instance == null) {
            instance = new NetConnection(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Never null: without an answer the code is -1. The body is the parsed text of a 2xx answer,
     * null otherwise.
     */
    public NetResponseData runSyncTask(NetRequestData request) {
        NetResponseData response = getSyncResponse(request);
        return response != null ? response : new NetResponseData(-1, new HashMap<String, String>(), null);
    }

    /**
     * The answer with its code and headers (e.g. a 304), or null when the server could not be
     * reached. Unreachable servers and 5xx answers are retried as the request allows.
     */
    public NetResponseData getSyncResponse(NetRequestData request) {
        String url = resolve(request.getUrl());
        NetResponseData response = null;
        for (int attempt = 1; attempt <= request.getAttempts(); attempt++) {
            try {
                response = perform(url, request);
                if (response.getCode() < HttpURLConnection.HTTP_INTERNAL_ERROR)
                    return response;
                logFailure(request, url, "HTTP " + response.getCode());
            } catch (IOException e) {
                response = null;
                logFailure(request, url, e.toString());
            }
        }
        return response;
    }

    /**
     * Runs the request on a background thread and reports to its callback: onSuccess for a 2xx
     * answer with a body, onFailure otherwise.
     */
    public void runJSONTask(final NetRequestData request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NetResponseData response = getSyncResponse(request);
                NetConnectionCallback callback = request.getCallback();
                if (callback == null)
                    return;
                try {
                    if (response != null && isSuccess(response.getCode()) && response.getBody() != null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure(new IOException((response == null ? "no answer" : "HTTP " + response.getCode())
                                + " from " + request.getUrl()));
                    }
                } catch (RuntimeException e) {
                    BaseApplication.e("NetConnection: callback failed for " + request.getUrl() + ": " + e);
                }
            }
        });
    }

    private String resolve(String url) {
        if (url.startsWith("/"))
            return "https://" + RestClientConfiguration.getAPIServerHost(context) + url;
        return url;
    }

    private NetResponseData perform(String url, NetRequestData request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            String body = request.getBody();
            if (body != null) {
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", body.startsWith("{") || body.startsWith("[")
                            ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
                }
                byte[] bytes = body.getBytes(UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes under a null name.
                if (header.getKey() != null)
                    headers.put(header.getKey().toLowerCase(Locale.US), TextUtils.join(", ", header.getValue()));
            }
            Object parsed = null;
            if (isSuccess(code)) {
                InputStream in = connection.getInputStream();
                String text;
                try {
                    text = IOUtils.toString(in, UTF_8);
                } finally {
                    in.close();
                }
                try {
                    parsed = request.getParser().parseResponseText(text);
                } catch (Exception e) {
                    BaseApplication.i("NetConnection: cannot parse the answer of " + url + ": " + e);
                }
            }
            BaseApplication.i("NetConnection: " + request.getMethod() + " " + url + " -> " + code);
            return new NetResponseData(code, headers, parsed);
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }

    private static void logFailure(NetRequestData request, String url, String reason) {
        String message = "NetConnection: " + request.getMethod() + " " + url + " failed: " + reason;
        if (request.isReportErrorIfServiceUnavailable()) {
            BaseApplication.e(message);
        } else {
            BaseApplication.i(message);
        }
    }
}
