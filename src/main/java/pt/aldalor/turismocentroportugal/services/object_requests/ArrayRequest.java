/*
 * Fetches a JSON array with GET through AuthRequest's token header and text decoding; an answer
 * that is not a JSON array becomes a ParseError.
 */
package pt.aldalor.turismocentroportugal.services.object_requests;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A GET that answers a JSON array.
 */
public class ArrayRequest extends AuthRequest<JSONArray> {

    public ArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String token) {
        super(Method.GET, url, listener, errorListener, token);
    }

    @Override
    JSONArray parse(String text) throws JSONException {
        return new JSONArray(text);
    }
}
