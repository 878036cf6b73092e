package org.fenberex.dialmyapp.netconnection.responseparsers;

/**
 * Ignores the answer text: a successful answer gets the empty string as body.
 */
public class DummyResponseParser implements ResponseParser<String> {
    @Override
    public String parseResponseText(String text) {
        return "";
    }
}
