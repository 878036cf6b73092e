package org.fenberex.dialmyapp.netconnection.responseparsers;

/**
 * The answer text as it is.
 */
public class StringResponseParser implements ResponseParser<String> {
    @Override
    public String parseResponseText(String text) {
        return text;
    }
}
