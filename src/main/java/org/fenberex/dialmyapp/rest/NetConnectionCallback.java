package org.fenberex.dialmyapp.rest;

/**
 * Result of an asynchronous request: onSuccess for a 2xx answer (body parsed by the request's
 * parser), onFailure for anything else.
 */
public interface NetConnectionCallback {
    /**
     * response.getBody() holds the request parser's result, so cast it to that parser's type.
     */
    void onSuccess(NetResponseData response);

    void onFailure(Exception e);
}
