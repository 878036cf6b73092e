package org.fenberex.dialmyapp.stubs.backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * One request as the stub backend received it (test side): method, scheme ("http"/"https"), the
 * Host header, path, raw query, headers (lower-case names, first value) and the body bytes.
 */
public final class RecordedRequest {

    public final String method;
    public final String scheme;
    public final String host;
    public final String path;
    public final String query;
    public final Map<String, String> headers;
    public final byte[] body;

    RecordedRequest(String method, String scheme, String host, String path, String query,
                    Map<String, String> headers, byte[] body) {
        this.method = method;
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.query = query;
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The first value of a query parameter, URL-decoded, or null. */
    public String param(String name) {
        return queryParam(query, name);
    }

    static String queryParam(String query, String name) {
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name))
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    @Override
    public String toString() {
        return method + " " + scheme + "://" + host + path + (query != null ? "?" + query : "")
                + (body.length > 0 ? " body=" + bodyText() : "");
    }
}
