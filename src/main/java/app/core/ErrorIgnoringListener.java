/*
 * A Volley error listener that drops every error, for requests whose failure needs no handling.
 */
package app.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ErrorIgnoringListener implements Response.ErrorListener {

    @Override
    public void onErrorResponse(VolleyError error) {
        // Do nothing.
    }
}
