/*
 * A Volley JSON request that carries the session token in a custom auth header. getHeaders builds
 * a fresh map holding only that header, so this class supplies no other headers. The token is
 * fixed at construction.
 */
package app.core;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AuthJsonRequest extends JsonObjectRequest {

    public final String authToken;

    public AuthJsonRequest(
            int method,
            String url,
            JSONObject body,
            Response.Listener<JSONObject> responseListener,
            Response.ErrorListener errorListener,
            String authToken) {
        super(method, url, body, responseListener, errorListener);
        this.authToken = authToken;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-MILATRO-AUTH", authToken);
        return headers;
    }
}
