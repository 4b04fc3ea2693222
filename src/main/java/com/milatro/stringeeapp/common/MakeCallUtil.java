/*
 * Starts an outgoing call from a hotline number by finding the portal that serves it and then
 * opening the call-type chooser dialog. call(String, String, String) first looks the hotline up in
 * the local database. On a hit it goes straight to chooseTypeCall. On a miss, getHolineInfor asks
 * the server which portals serve the hotline, and for the entry matching portalId, getPortal
 * fetches the call token and hotlines, connects, shows the chooser and stores the portal. The
 * shared ProgressDialog is shown before the lookup and dismissed in each network callback, and
 * context must be an AppCompatActivity because every dialog goes through its support fragment
 * manager.
 */
package com.milatro.stringeeapp.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.fragment.TypeCallFragment;
import com.milatro.stringeeapp.model.AgentNumber;
import com.milatro.stringeeapp.model.Hotline;
import com.milatro.stringeeapp.model.Portal;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeCallUtil {
    private Context context;
    private ProgressDialog progressDialog;
    private static final String TAG = "MilatroMakecall";

    /**
     * Builds a new instance on every call instead of reusing one, so each caller gets its own
     * context and dialog; nothing else assigns these two fields.
     */
    public static MakeCallUtil getInstance(Context context, ProgressDialog progressDialog) {
        MakeCallUtil makeCallUtil = new MakeCallUtil();
        makeCallUtil.context = context;
        makeCallUtil.progressDialog = progressDialog;
        return makeCallUtil;
    }

    /**
     * hotline is formatted only for the local lookup; chooseTypeCall and getHolineInfor receive
     * the raw value and format it themselves.
     */
    public void call(String portalId, String hotline, String extension) {
        String userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");

        boolean isConnected = Utils.isNetworkAvailable(context);

        // Without a network the user sees only the message: no dialog appears and no lookup runs.
        if (!isConnected) {
            Utils.reportMessage(context, context.getResources().getString(R.string.netword_required));
        } else {
            String formattedHotline = Utils.formatHotline(hotline);

            // The dialog stays up during the local lookup and, on a miss, until one of the network
            // callbacks dismisses it.
            progressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), context.getString(R.string.app_name));

            Portal portal = new DatabaseHandler(context).getPortalByHotline(formattedHotline, userId);

            // A portal whose id is null counts as not stored locally; the lookup result is
            // dereferenced directly, so getPortalByHotline has to return an object, not null, on a
            // miss.
            if (portal.getId() != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                chooseTypeCall(portal, hotline, extension);
            } else {
                // On a miss, portalId decides which of the server's portals for this hotline is
                // used.
                getHolineInfor(portalId, hotline, extension);
            }
        }
    }

    /**
     * Shortcut for a caller that already holds the Portal: there is no network check and no
     * lookup, the chooser receives a null extension, and no agent number is saved.
     */
    public void call(Portal portal, String hotline) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        TypeCallFragment fragment = new TypeCallFragment();
        Bundle args = new Bundle();
        args.putSerializable("portal", portal);
        args.putString("hotline", Utils.formatHotline(hotline));
        args.putString("extension", null);
        fragment.setArguments(args);
        FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        fragment.show(ft, "CALL_TYPE");
    }

    /**
     * Asks the server with a POST which portals serve this hotline. The auth token from
     * preferences goes in a header; if no token is stored, the header is sent empty.
     */
    private void getHolineInfor(final String portalId, final String hotline, final String extension) {
        String url = " https://softphone-api.example/public_html/hotline";

        // Each lookup builds its own Volley queue.
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        Map<String, String> params = new HashMap<>();
        // The body carries only the formatted hotline; portalId is not sent and is matched against
        // the response on the client.
        params.put("hotline", Utils.formatHotline(hotline));

        JSONObject jsonRequest = new JSONObject(params);

        // POST request with a JSON body
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The dialog is dismissed before parsing, so a following getPortal request
                    // runs with no dialog showing.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // r is the server status: 0 carries a data array, -2 is handed to
                    // Utils.disconnect, and any other value shows the generic error.
                    int r = response.getInt("r");
                    if (r == 0) {
                        JSONArray dataArray = response.getJSONArray("data");
                        // Every entry whose portal_id equals portalId starts its own getPortal
                        // request; if none matches, the callback ends with no message. domain and
                        // name are read before the match test, so a missing key in any entry
                        // throws and stops the loop.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject portalJsonObject = dataArray.getJSONObject(i);

                            String domain = portalJsonObject.getString("portal_domain");
                            String name = portalJsonObject.getString("portal_name");

                            String portalIdRepon = portalJsonObject.getString("portal_id");
                            if (portalIdRepon.equals(portalId)) {
                                getPortal(portalId, hotline, extension, domain, name);
                            }
                        }
                    } else if (r == -2) {
                        Utils.disconnect(context);
                    } else {
                        Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
                    }
                } catch (JSONException e) {
                    // Any missing or mistyped field in the response ends here and shows the
                    // generic error.
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for network failures, timeouts and non-2xx statuses; the cause
                // shows only in the log.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.d(TAG, "onErrorResponse: " + error);
                Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefUtils.getInstance(context).getString("com.milatro.milatro_app.auth_token", ""));
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Logs in to the chosen portal with only portal_id in the body; domain and name are carried
     * over from the hotline response and used for the portal link and display name.
     */
    private void getPortal(final String portalId, final String hotline, final String extension, final String domain, final String name) {
        String url = " https://softphone-api.example/public_html/account/login";

        RequestQueue requestQueue = Volley.newRequestQueue(context);

        Map<String, String> params = new HashMap<>();
        params.put("portal_id", portalId);

        JSONObject jsonRequest = new JSONObject(params);

        // POST request with a JSON body
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed before parsing, so it closes even when reading r throws.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    int r = response.getInt("r");
                    if (r == 0) {
                        // On success data must hold call_token, expire_time, project_id and a
                        // hotline array, and any missing key falls to the catch below.
                        JSONObject data = response.getJSONObject("data");
                        String callToken = data.getString("call_token");
                        String expiryTime = data.getString("expire_time");
                        String projectId = data.getString("project_id");
                        String userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");


                        //lấy về danh sách hotline
                        ArrayList<Hotline> hotlineList = new ArrayList<>();
                        JSONArray hotlineArray = data.getJSONArray("hotline");
                        for (int i = 0; i < hotlineArray.length(); i++) {
                            JSONObject hotlineJsonObject = hotlineArray.getJSONObject(i);
                            Hotline hotline = new Hotline();
                            hotline.setPortalId(portalId);
                            hotline.setId(hotlineJsonObject.getString("id"));
                            // Hotline numbers are stored in the same formatted form that call()
                            // uses for its local lookup.
                            hotline.setNumber(Utils.formatHotline(hotlineJsonObject.getString("number")));
                            hotline.setNickName(hotlineJsonObject.getString("nickname"));

                            hotlineList.add(hotline);
                        }

                        Portal portal = new Portal();
                        portal.setId(portalId);
                        portal.setUserId(userId);
                        // The link is the domain with a fixed suffix: for example, domain "acme"
                        // gives "acme.softphone-portal.example".
                        portal.setLinkPortal(domain + ".softphone-portal.example");
                        portal.setName(name);
                        portal.setCallToken(callToken);
                        portal.setExpireTime(expiryTime);
                        portal.setImageUrl("");
                        portal.setHotlines(hotlineList);
                        portal.setProjectId(projectId);

                        //ngắt kết nối portal hiện tại
                        Utils.disconnectCurrentPortal(context, portalId);

                        //kết nối tới portal mới
                        Utils.connectMilatro(context, portal.getCallToken(), portalId, false);

                        // Before this line the previous portal is disconnected and the new one
                        // connected with callToken. The chooser then opens, and insertPortal runs
                        // only afterwards, so updateExtension inside chooseTypeCall may already
                        // have updated this portal before it is inserted.
                        chooseTypeCall(portal, hotline, extension);

                        //lưu giữ thông tin portal
                        new DatabaseHandler(context).insertPortal(portal);
                    } else if (r == -2) {
                        Utils.disconnect(context);
                    } else {
                        Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Sends the same auth header as the hotline request, with an empty value when no
                // token is stored.
                headers.put("X-MILATRO-AUTH", PrefUtils.getInstance(context).getString("com.milatro.milatro_app.auth_token", ""));
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Saves a non-empty extension as an agent number on the portal, then opens the chooser. A null
     * or empty extension skips the save but is still passed to the chooser as it is.
     */
    private void chooseTypeCall(Portal portal, String hotline, String extension) {
        //lưu giữ thông tin extension (a deep link may leave it out)
        if (extension != null && !extension.equals("")) {
            updateExtension(portal, extension);
        }

        TypeCallFragment fragment = new TypeCallFragment();

        //bundle data
        Bundle args = new Bundle();
        args.putSerializable("portal", portal);
        args.putString("hotline", Utils.formatHotline(hotline));
        args.putString("extension", extension);
        fragment.setArguments(args);


        FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        // With the transaction on the back stack, pressing back pops it and dismisses the dialog;
        // show(ft, tag) commits the transaction itself.
        ft.addToBackStack(null);
        fragment.show(ft, "CALL_TYPE");
    }

    /**
     * Appends the extension to the portal's agent numbers, starting a new list when there is none,
     * then writes both the list and the portal; an extension already in the list is appended
     * again.
     */
    private void updateExtension(Portal portal, String extension) {
        String userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");
        List<AgentNumber> agentNumberList = new ArrayList<>();
        if (portal.getAgentNumbers() != null) {
            // When the portal already has a list, that list is changed in place, so the new number
            // also appears through the portal before setAgentNumbers runs.
            agentNumberList = portal.getAgentNumbers();
        }

        AgentNumber agentNumber = new AgentNumber();
        agentNumber.setPortalId(portal.getId());
        agentNumber.setUserId(userId);
        agentNumber.setNumber(extension);

        agentNumberList.add(agentNumber);

        portal.setAgentNumbers(agentNumberList);
        // The whole list, not only the new entry, goes to inserAgentNumber.
        new DatabaseHandler(context).inserAgentNumber(agentNumberList);
        new DatabaseHandler(context).updatePortal(portal);
    }
}
