/*
 * Passes the decoded text through unchanged, so only an unsupported charset in AuthRequest can
 * turn an answer into a ParseError.
 */
package pt.aldalor.turismocentroportugal.services.object_requests;

import com.android.volley.Response;

/**
 * Answers the body as text.
 */
public class StringRequest extends AuthRequest<String> {

    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String token) {
        super(method, url, listener, errorListener, token);
    }

    @Override
    String parse(String text) {
        return text;
    }
}
