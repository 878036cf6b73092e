package org.fenberex.dialmyapp.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fenberex.dialmyapp.netconnection.responseparsers.ResponseParser;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;

/**
 * One request for NetConnection. A url starting with "/" is relative to the API host. Without a
 * parser the body is kept as text.
 */
public class NetRequestData {
    private static final int MAX_RETRIES = 3;

    private final RequestMethod method;
    private final String url;
    /**
     * LinkedHashMap sends headers in the order they were added; adding a name again replaces its
     * value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String body;
    private ResponseParser<?> parser = new StringResponseParser();
    private NetConnectionCallback callback;
    /**
     * Total number of tries, not extra retries: 1 means the request is sent once.
     */
    private int attempts = 1;
    private boolean reportErrorIfServiceUnavailable;

    public NetRequestData(RequestMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setParser(ResponseParser<?> parser) {
        this.parser = parser;
    }

    public void setCallback(NetConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * true: a failed request is tried up to MAX_RETRIES times; false: once.
     */
    public void setMaxRetries(boolean retry) {
        // MAX_RETRIES counts the first try too, so true gives 3 tries in all.
        this.attempts = retry ? MAX_RETRIES : 1;
    }

    /**
     * true: a failure because the server cannot be reached or answers 5xx is logged as an error
     * instead of as information.
     */
    public void setReportErrorIfServiceUnavailable(boolean report) {
        this.reportErrorIfServiceUnavailable = report;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The live map is returned, so headers the caller puts into it are sent as well.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public ResponseParser<?> getParser() {
        return parser;
    }

    public NetConnectionCallback getCallback() {
        return callback;
    }

    public int getAttempts() {
        return attempts;
    }

    public boolean isReportErrorIfServiceUnavailable() {
        return reportErrorIfServiceUnavailable;
    }
}
