/*
 * Base of the app's Volley requests: it adds the bearer header, decodes the answer bytes to text
 * and hands the text to the subclass's parse, turning parse or charset failures into a ParseError
 * for the error listener. Subclasses choose only the result type and how to parse.
 */
package pt.aldalor.turismocentroportugal.services.object_requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A request that sends the back-office token as "Authorization: Bearer" (when there is one) and
 * reads the answer as text, UTF-8 unless the answer names another charset.
 */
abstract class AuthRequest<T> extends Request<T> {

    private final Response.Listener<T> listener;
    private final String token;

    AuthRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener, String token) {
        super(method, url, errorListener);
        this.listener = listener;
        this.token = token;
    }

    abstract T parse(String text) throws JSONException;

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // A null token, as TokenRequest passes, sends no Authorization header.
        if (token != null)
            headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // parseCacheHeaders lets Volley cache the answer as the server's headers allow.
            return Response.success(parse(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on the main thread with the parsed value.
        listener.onResponse(response);
    }
}
