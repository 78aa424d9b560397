package com.zenvobex.android.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encoded name=value pairs joined by '&', for a query string or a form body. A null value is
 * sent empty.
 */
public class QueryString {

    private final StringBuilder query = new StringBuilder();

    public QueryString(String name, String value) {
        encode(name, value);
    }

    public void add(String name, String value) {
        query.append('&');
        encode(name, value);
    }

    private void encode(String name, String value) {
        try {
            query.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
