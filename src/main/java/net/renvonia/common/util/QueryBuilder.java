package net.renvonia.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a request URL: append(String) adds raw text, append(key, value) adds "&key=value" with
 * the value URL-encoded as UTF-8 (a space becomes %20).
 */
public class QueryBuilder {

    private final StringBuilder mBuilder;

    public QueryBuilder(String base) {
        mBuilder = new StringBuilder(base);
    }

    public QueryBuilder append(String text) {
        mBuilder.append(text);
        return this;
    }

    public QueryBuilder append(String key, String value) {
        mBuilder.append('&').append(key).append('=');
        if (value != null) {
            try {
                // spaces as %20, which every decoder reads as a space
                mBuilder.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                mBuilder.append(value);
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}
