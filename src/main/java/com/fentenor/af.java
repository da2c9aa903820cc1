/*
 * Immutable outcome built by ad: either a status with body text, or code 0 with null text and the
 * exception.
 */
package com.fentenor;

/**
 * A response: the status and body of an answer, or the cause when no answer came.
 */
public class af {
    private final int mCode;
    private final Body mBody;
    private final Exception mCause;

    af(int code, String body, Exception cause) {
        mCode = code;
        mBody = new Body(body);
        mCause = cause;
    }

    public boolean e() {
        // Only 200 to 299 count. A failed request has code 0, so it is never successful.
        return mCode >= 200 && mCode < 300;
    }

    public Body c() {
        return mBody;
    }

    public String d() {
        return "HTTP " + mCode + ": " + mBody.a();
    }

    public static String a(af result) {
        // A null result, or an answer without a cause, gives the fixed message. Otherwise the
        // result is the exception's toString: its class name, followed by its message when it has
        // one.
        if (result == null || result.mCause == null) {
            return "Adhoc http request failed.";
        }
        return result.mCause.toString();
    }

    public static class Body {
        private final String mText;

        Body(String text) {
            mText = text;
        }

        public String a() {
            return mText;
        }
    }
}
