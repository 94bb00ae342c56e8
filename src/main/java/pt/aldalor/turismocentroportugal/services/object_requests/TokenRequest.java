package pt.aldalor.turismocentroportugal.services.object_requests;

import com.android.volley.Response;

import java.util.Collections;
import java.util.Map;

/**
 * Asks for a back-office token with a form body (grant_type=client_credentials) and answers the
 * JSON text holding access_token.
 */
public class TokenRequest extends StringRequest {

    public TokenRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener, null);
    }

    @Override
    protected Map<String, String> getParams() {
        return Collections.singletonMap("grant_type", "client_credentials");
    }
}
