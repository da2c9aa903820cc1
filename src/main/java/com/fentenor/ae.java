/*
 * Fluent builder whose package-private fields ad reads directly. Each setter returns this so calls
 * chain, and fields left unset stay null or zero.
 */
package com.fentenor;

/**
 * A request: a GET, or a POST when it carries a JSON body.
 */
public class ae {
    int mTimeout;
    String mBody;
    String mUrl;

    public static ae a() {
        return new ae();
    }

    public ae a(int timeout) {
        mTimeout = timeout;
        return this;
    }

    public ae b(String jsonBody) {
        mBody = jsonBody;
        return this;
    }

    public ae a(String url) {
        mUrl = url;
        return this;
    }
}
