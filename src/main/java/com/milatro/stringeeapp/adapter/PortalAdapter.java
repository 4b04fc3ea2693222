/*
 * Lists portals, and a tap either returns the chosen portal id to a target fragment or logs into
 * that portal and places a call. The action string given at construction decides which.
 * "show_portal" delivers an Intent holding portal_id to the fragment's target and pops the back
 * stack. "select_portal" closes the portal dialog, shows the progress dialog and posts a request.
 * On success the response becomes a Portal with hotlines, which is saved to the database; the
 * current portal is disconnected, the new one connected, and the stored hotline dialled through
 * MakeCallUtil. The second constructor supplies the hotline and video flag for that path; with the
 * first they stay null and false.
 */
package com.milatro.stringeeapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.MakeCallUtil;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.ProgressDialog;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.fragment.HotlineFragment;
import com.milatro.stringeeapp.model.Hotline;
import com.milatro.stringeeapp.model.Portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalAdapter extends RecyclerView.Adapter {
    private final String TAG = "MilatroPortalAdapter";

    private Context context;
    private List<Portal> portalList;
    /**
     * Shared across rows: set on each bind, reassigned on a select click, and replaced by the
     * Portal built from a successful response.
     */
    private Portal portal;
    private Fragment fragment;
    /**
     * The number dialled after a successful login; only the six-argument constructor sets it.
     */
    private String hotline;
    /**
     * Fetched from ProgressDialog.getInstance on each bind. It is shown before the request,
     * dismissed by both response callbacks, and handed to MakeCallUtil.
     */
    private ProgressDialog progressDialog;
    private boolean isVideoCall;
    private MakeCallUtil makeCallUtil;
    /**
     * Clicks compare it against "show_portal" and "select_portal"; any other value makes a tap do
     * nothing.
     */
    private String action;
    /**
     * Read from preferences on every bind, or an empty string when none is saved, and copied into
     * the Portal built from the response.
     */
    private String userId;

    public PortalAdapter(Context context, List<Portal> portalList, Fragment fragment, String action) {
        this.context = context;
        this.portalList = portalList;
        this.fragment = fragment;
        this.action = action;
    }

    public PortalAdapter(Context context, List<Portal> portalList, Fragment fragment, String action, String hotline, boolean isVideoCall) {
        this.context = context;
        this.portalList = portalList;
        this.fragment = fragment;
        this.action = action;
        this.hotline = hotline;
        this.isVideoCall = isVideoCall;
    }

    @Override
    public int getItemCount() {
        return portalList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only returns PortalHolder.
        PortalHolder portalHolder = (PortalHolder) holder;
        portal = new Portal();
        portal = portalList.get(position);
        portalHolder.tvName.setText(portal.getName());
        portalHolder.tvLinkPortal.setText(portal.getLinkPortal());
        Utils.displayAvatar(context, portal.getImageUrl(), portal.getName(), portalHolder.ivLogo, position);
        progressDialog = ProgressDialog.getInstance();
        userId = PrefUtils.getInstance(context).getString("com.milatro.milatro_app.user_id", "");
        portalHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action == "show_portal") {
                    // The Intent is never started; it only carries portal_id into the target
                    // fragment's onActivityResult with RESULT_OK.
                    Intent intent = new Intent(context, HotlineFragment.class);
                    intent.putExtra("portal_id", portalList.get(position).getId());
                    // Requires a target fragment set on this fragment; without one,
                    // getTargetFragment returns null and this call throws.
                    fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK, intent);
                    fragment.getFragmentManager().popBackStack();
                } else if (action == "select_portal") {
                    // The dialog tagged LIST_PORTAL is dismissed before the login starts. The null
                    // check lets the list work when it is shown outside that dialog.
                    DialogFragment dialogFragment = (DialogFragment) ((AppCompatActivity) context).getSupportFragmentManager().
                            findFragmentByTag("LIST_PORTAL");
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                    portal = new Portal();
                    portal = portalList.get(position);
                    // The dialog stays up until either the success or the error callback of the
                    // request dismisses it.
                    progressDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), context.getString(R.string.app_name));
                    getPortal(hotline, portal.getId(), portal.getName(), portal.getLinkPortal(), isVideoCall);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rowView = layoutInflater.inflate(R.layout.row_portal, parent, false);
        PortalHolder viewHolder = new PortalHolder(rowView);
        return viewHolder;
    }

    public class PortalHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvLinkPortal;
        private ImageView ivLogo;

        public PortalHolder(View convertView) {
            super(convertView);
            tvName = convertView.findViewById(R.id.tv_portal_name);
            tvLinkPortal = convertView.findViewById(R.id.tv_link_portal);
            ivLogo = convertView.findViewById(R.id.iv_logo);
        }
    }

    /**
     * POSTs the portal id with the saved auth token in the X-MILATRO-AUTH header. A new request
     * queue is built for every call. r == 0 means success, -2 disconnects the session, and any
     * other value shows a generic error.
     */
    private void getPortal(final String hotline, final String portalId, final String portalName, final String domain, final boolean isVideoCall) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("portal_id", portalId);
        // The request body is a JSON object with the single key portal_id.
        JSONObject jsonObjectParam = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, " https://api.softphone.example/softphone-api/public_html/account/login", jsonObjectParam,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        try {
                            // A missing or non-integer r throws JSONException, which the catch
                            // below turns into the generic error message.
                            int r = response.getInt("r");
                            Log.d(TAG, "response: " + r);
                            if (r == 0) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                String callToken = jsonObject.getString("call_token");
                                String expireTime = jsonObject.getString("expire_time");
                                String projectId = jsonObject.getString("project_id");
                                List<Hotline> hotlineList = new ArrayList<>();
                                // Each entry becomes a Hotline tied to portalId, with its number
                                // passed through Utils.formatHotline.
                                JSONArray jsonArray = jsonObject.getJSONArray("hotline");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObjectHotline = jsonArray.getJSONObject(i);
                                    // This local hotline shadows the method parameter only inside
                                    // the loop, so makeCall below still receives the parameter's
                                    // number.
                                    Hotline hotline = new Hotline();
                                    hotline.setPortalId(portalId);
                                    hotline.setId(jsonObjectHotline.getString("id"));
                                    hotline.setNumber(Utils.formatHotline(jsonObjectHotline.getString("number")));
                                    hotline.setNickName(jsonObjectHotline.getString("nickname"));
                                    hotlineList.add(hotline);
                                }
                                // The link is built from the domain argument, which is the tapped
                                // portal's link, plus a fixed suffix; the image URL is left empty.
                                portal = new Portal();
                                portal.setId(portalId);
                                portal.setUserId(userId);
                                portal.setLinkPortal(domain + ".softphone-portal.example");
                                portal.setName(portalName);
                                portal.setCallToken(callToken);
                                portal.setExpireTime(expireTime);
                                portal.setImageUrl("");
                                portal.setHotlines(hotlineList);
                                portal.setProjectId(projectId);
                                // Every key is read before this insert, so a malformed response
                                // throws earlier and nothing is stored or connected.
                                DatabaseHandler databaseHandler = new DatabaseHandler(context);
                                databaseHandler.insertPortal(portal);

                                // The old portal is disconnected before the new call token is used
                                // to connect, and only then is the call placed.
                                Utils.disconnectCurrentPortal(context, portalId);
                                Utils.connectMilatro(context, portal.getCallToken(), portalId, false);
                                makeCall(portal, hotline);
                            } else if (r == -2) {
                                // r == -2 ends the session through Utils.disconnect instead of
                                // showing a message.
                                Utils.disconnect(context);
                            } else {
                                Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures also dismiss the dialog and show the same generic
                // message.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Utils.reportMessage(context, context.getResources().getString(R.string.error_occured));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // An empty string is sent when no auth token is saved in preferences.
                headers.put("X-MILATRO-AUTH", PrefUtils.getInstance(context).getString("com.milatro.milatro_app.auth_token", ""));
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Keeps the MakeCallUtil instance in a field and passes it the same progress dialog that was
     * shown for the login.
     */
    private void makeCall(Portal portal, String phone) {
        makeCallUtil = MakeCallUtil.getInstance(context, progressDialog);
        makeCallUtil.call(portal, phone);
    }
}
