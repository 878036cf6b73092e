package org.fenberex.dialmyapp.netconnection.responseparsers;

/**
 * Turns the text of a successful answer into the body NetResponseData carries.
 */
public interface ResponseParser<T> {
    T parseResponseText(String text) throws Exception;
}
