/*
 * Sends an optional JSON object as a UTF-8 body and parses the answer as a JSON object through
 * AuthRequest.
 */
package pt.aldalor.turismocentroportugal.services.object_requests;

import com.android.volley.Response;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an optional JSON body and answers a JSON object.
 */
public class ObjectRequest extends AuthRequest<JSONObject> {

    private final JSONObject body;
    private final boolean emptyIsSuccess;

    public ObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener, String token) {
        this(method, url, body, listener, errorListener, token, false);
    }

    /**
     * With emptyIsSuccess, an empty answer body counts as success and arrives as an empty JSONObject.
     */
    public ObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener, String token, boolean emptyIsSuccess) {
        super(method, url, listener, errorListener, token);
        this.body = body;
        this.emptyIsSuccess = emptyIsSuccess;
    }

    @Override
    JSONObject parse(String text) throws JSONException {
        // With the flag, "" or whitespace gives {}; without it, new JSONObject("") throws, which
        // AuthRequest turns into a ParseError.
        return emptyIsSuccess && text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    @Override
    public String getBodyContentType() {
        // The JSON content type is reported even when there is no body.
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body returns null, so Volley writes no request body.
        return body == null ? null : body.toString().getBytes(Charset.forName("UTF-8"));
    }
}
