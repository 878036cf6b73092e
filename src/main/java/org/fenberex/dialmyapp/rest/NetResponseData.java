package org.fenberex.dialmyapp.rest;

import java.util.Map;

/**
 * An HTTP answer: status code, headers keyed by lower-case name, and the body as produced by the
 * request's parser (null when the request failed).
 */
public class NetResponseData {
    private final int code;
    private final Map<String, String> headers;
    private final Object body;

    public NetResponseData(int code, Map<String, String> headers, Object body) {
        this.code = code;
        // The map is kept as passed, so later changes to it show through getHeaders.
        this.headers = headers;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }
}
