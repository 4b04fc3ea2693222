/*
 * Shows a dial pad that types digits into a phone field, and on call it resolves the typed number
 * as a hotline with the server and places the call through a portal. Key presses edit the text at
 * the cursor through setNumber or the clear button, while a text watcher keeps the text field in
 * step with the field's content. Pressing call runs checkHotline, then getHolineInfor, which
 * either shows a portal picker when several portals answer, calls a portal already stored for this
 * user, or logs in to the portal through getPortal before calling. Every server reply first
 * dismisses the shared progress dialog and stops if the fragment has lost its context.
 */
package com.milatro.stringeeapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.MakeCallUtil;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.ProgressDialog;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.Hotline;
import com.milatro.stringeeapp.model.Portal;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "MilatroDial";

    /**
     * Copy of the phone field's content that setNumber and the backspace branch rebuild from;
     * afterTextChanged overwrites it on every edit, so it matches the field after each change.
     */
    private String text = "";

    private EditText etPhone;
    private Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnSao, btnThang;
    private ImageView btnClear;
    private View vCall, vHide;

    /**
     * Read from preferences in onCreate with an empty default; it scopes the portal lookups in the
     * local database.
     */
    private String userId;
    private DatabaseHandler db;
    /**
     * Portal of the most recent call, set either from the database or from a fresh login in
     * getPortal.
     */
    private Portal portal;
    private ProgressDialog progressDialog;
    private MakeCallUtil makeCallUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dial, container, false);
        etPhone = view.findViewById(R.id.et_phone);
        btn0 = view.findViewById(R.id.btn_0);
        btn0.setOnClickListener(this);
        btn1 = view.findViewById(R.id.btn_1);
        btn1.setOnClickListener(this);
        btn2 = view.findViewById(R.id.btn_2);
        btn2.setOnClickListener(this);
        btn3 = view.findViewById(R.id.btn_3);
        btn3.setOnClickListener(this);
        btn4 = view.findViewById(R.id.btn_4);
        btn4.setOnClickListener(this);
        btn5 = view.findViewById(R.id.btn_5);
        btn5.setOnClickListener(this);
        btn6 = view.findViewById(R.id.btn_6);
        btn6.setOnClickListener(this);
        btn7 = view.findViewById(R.id.btn_7);
        btn7.setOnClickListener(this);
        btn8 = view.findViewById(R.id.btn_8);
        btn8.setOnClickListener(this);
        btn9 = view.findViewById(R.id.btn_9);
        btn9.setOnClickListener(this);
        btnSao = view.findViewById(R.id.btn_sao);
        btnSao.setOnClickListener(this);
        btnThang = view.findViewById(R.id.btn_thang);
        btnThang.setOnClickListener(this);
        btnClear = view.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(this);
        // A long press on the clear button empties the whole number instead of deleting one
        // character.
        btnClear.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                etPhone.setText("");
                return false;
            }
        });
        vCall = view.findViewById(R.id.v_call);
        vCall.setOnClickListener(this);
        vHide = view.findViewById(R.id.v_hide);
        vHide.setOnClickListener(this);
        // The font is loaded from the app's assets each time the view is created and applied to
        // the field and to all twelve keys.
        Typeface robotoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        etPhone.setTypeface(robotoLight);
        btn0.setTypeface(robotoLight);
        btn1.setTypeface(robotoLight);
        btn2.setTypeface(robotoLight);
        btn3.setTypeface(robotoLight);
        btn4.setTypeface(robotoLight);
        btn5.setTypeface(robotoLight);
        btn6.setTypeface(robotoLight);
        btn7.setTypeface(robotoLight);
        btn8.setTypeface(robotoLight);
        btn9.setTypeface(robotoLight);
        btnSao.setTypeface(robotoLight);
        btnThang.setTypeface(robotoLight);
        // From Lollipop on, focusing the field no longer opens the soft keyboard, so only the
        // on-screen keys enter text; older versions fall back to making the text selectable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etPhone.setShowSoftInputOnFocus(false);
        } else {
            etPhone.setTextIsSelectable(true);
        }
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or whitespace-only number hides the clear button and disables the
                // field; any other content shows the button and enables the field.
                String number = s.toString();
                if (number.trim().length() > 0) {
                    btnClear.setVisibility(View.VISIBLE);
                    etPhone.setEnabled(true);
                } else {
                    btnClear.setVisibility(View.GONE);
                    etPhone.setEnabled(false);
                }
                text = number;
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        String number = "";
        // Each key branch appends one character through setNumber, with btnSao giving "*" and
        // btnThang giving "#".
        switch (v.getId()) {
            case R.id.btn_1:
                number = "1";
                setNumber(number);
                break;
            case R.id.btn_2:
                number = "2";
                setNumber(number);
                break;
            case R.id.btn_3:
                number = "3";
                setNumber(number);
                break;
            case R.id.btn_4:
                number = "4";
                setNumber(number);
                break;
            case R.id.btn_5:
                number = "5";
                setNumber(number);
                break;
            case R.id.btn_6:
                number = "6";
                setNumber(number);
                break;
            case R.id.btn_7:
                number = "7";
                setNumber(number);
                break;
            case R.id.btn_8:
                number = "8";
                setNumber(number);
                break;
            case R.id.btn_9:
                number = "9";
                setNumber(number);
                break;
            case R.id.btn_sao:
                number = "*";
                setNumber(number);
                break;
            case R.id.btn_0:
                number = "0";
                setNumber(number);
                break;
            case R.id.btn_thang:
                number = "#";
                setNumber(number);
                break;
            case R.id.v_call:
                // An empty field on call does not dial; it refills the field with the last number
                // called so a second press redials it.
                if (TextUtils.isEmpty(etPhone.getText().toString())) {
                    etPhone.setText(Common.previousNumber);
                } else {
                    Common.previousNumber = etPhone.getText().toString();
                    // The typed number is stored as the last number before the lookup, and the
                    // call is always a voice call here.
                    checkHotline(etPhone.getText().toString(), false);
                }
                break;
            case R.id.btn_clear:
                // Backspace removes the character just before the cursor, e.g. text "123" with the
                // cursor at 2 becomes "13" with the cursor at 1; a cursor at 0 deletes nothing.
                int index = etPhone.getSelectionStart();
                if (index > 0) {
                    StringBuilder backspace = new StringBuilder(text);
                    backspace = backspace.deleteCharAt(index - 1);
                    text = backspace.toString();
                    etPhone.setText(backspace.toString());
                    etPhone.setSelection(index - 1);
                    // When the last character is removed the button is made invisible here, and
                    // the watcher then sets it to gone.
                    if (text.length() == 0)
                        btnClear.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.v_hide:
                // The dial pad hides itself by removing the fragment registered under the "DIAL"
                // tag with a slide-up animation, and does nothing if no such fragment is found.
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("DIAL");
                if (fragment != null) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                    ft.remove(fragment);
                    ft.commit();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = ProgressDialog.getInstance();
        userId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.user_id", "");
        db = new DatabaseHandler(getContext());
    }

    /**
     * The progress dialog is shown only when the network is available, and the request response
     * handlers dismiss it; without a network only a message is shown.
     */
    private void checkHotline(String hotline, boolean videoCall) {
        if (Utils.isNetworkAvailable(getContext())) {
            progressDialog.show(getActivity().getSupportFragmentManager(), getString(R.string.app_name));
            getHolineInfor(hotline, videoCall);
        } else {
            Utils.reportMessage(getContext(), getContext().getResources().getString(R.string.netword_required));
        }
    }

    private void getHolineInfor(final String hotline, final boolean isVideoCall) {
        // The server receives the formatted hotline, while the number as typed is what gets passed
        // on to the portal picker, getPortal and makeCall.
        final String hotlineFormat = Utils.formatHotline(hotline);
        // A new request queue is created for every lookup.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        Map map = new HashMap();
        map.put("hotline", hotlineFormat);
        JSONObject jsonRequest = new JSONObject(map);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, " https://api.softphone.example/softphone-new-api/public_html/hotline", jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The user may have left the dial pad while the request ran.
                    if (getContext() == null) {
                        return;
                    }
                    // The result code picks the path: 0 is success, -2 disconnects the account, 3
                    // reports a wrong hotline, and any other value reports a general error.
                    int r = response.getInt("r");
                    if (r == 0) {
                        JSONArray jsonArray = response.getJSONArray("data");
                        // With more than one portal the user picks one in ListPortalFragment; one
                        // portal is handled directly below, and an empty array makes
                        // getJSONObject(0) throw, which ends in the general error message.
                        if (jsonArray.length() > 1) {
                            ArrayList<Portal> portalList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Portal portal = new Portal();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Entries without a portal id are left out of the picker list.
                                if (jsonObject.has("portal_id")) {
                                    String portalId = jsonObject.getString("portal_id");
                                    String domain = jsonObject.getString("portal_domain");
                                    String name = jsonObject.getString("portal_name");
                                    portal.setId(portalId);
                                    portal.setName(name);
                                    portal.setLinkPortal(domain + ".portal.example");
                                    portalList.add(portal);
                                }
                            }
                            ListPortalFragment fragment = new ListPortalFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("portal", portalList);
                            bundle.putBoolean("is_video_call", isVideoCall);
                            bundle.putString("hotline", hotline);
                            fragment.setArguments(bundle);
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            // add to back stack
                            ft.addToBackStack(null);
                            // The picker is shown as a dialog under the "LIST_PORTAL" tag,
                            // receiving the portal list, the video flag and the typed hotline as
                            // arguments.
                            fragment.show(ft, "LIST_PORTAL");
                        } else {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String portalId = jsonObject.getString("portal_id");
                            String domain = jsonObject.getString("portal_domain");
                            String name = jsonObject.getString("portal_name");
                            // A portal already stored for this user is called straight away with
                            // its saved data, while an unknown portal is logged in first through
                            // getPortal.
                            if (db.portalExists(portalId, userId)) {
                                // The dialog was dismissed at the top of this handler, so it is
                                // shown again for the call setup.
                                progressDialog.show(getActivity().getSupportFragmentManager(), getString(R.string.app_name));
                                portal = db.getPortal(portalId, userId);
                                makeCall(portal, hotline);
                            } else {
                                getPortal(hotline, portalId, name, domain, isVideoCall);
                            }
                        }
                    } else if (r == -2) {
                        Utils.disconnect(getContext());
                    } else if (r == 3) {
                        Utils.reportMessage(getContext(), getResources().getString(R.string.wrong_hotline));
                    } else {
                        Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getContext() == null) {
                    return;
                }
                Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Each request carries the stored auth token in a custom header, sent as an empty
                // string when none is saved.
                headers.put("X-MILATRO-AUTH", PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.auth_token", ""));
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Logs in to one portal, stores it with its hotlines, switches the Milatro connection over to
     * it, and then places the call.
     */
    private void getPortal(final String hotline, final String portalId, final String portalName, final String domain, final boolean isVideoCall) {
        // The request body holds only the portal id, and the reply carries the call token, expiry
        // time, project id and the portal's hotlines.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        Map map = new HashMap();
        map.put("portal_id", portalId);
        JSONObject jsonRequest = new JSONObject(map);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, " https://api.softphone.example/softphone-new-api/public_html/account/login", jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getContext() == null) {
                    return;
                }
                try {
                    int r = response.getInt("r");
                    if (r == 0) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        String callToken = jsonObject.getString("call_token");
                        String expireTime = jsonObject.getString("expire_time");
                        String projectId = jsonObject.getString("project_id");
                        // This local user id is read again from preferences and hides the field of
                        // the same name.
                        String userId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.user_id", "");
                        ArrayList<Hotline> hotlineList = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("hotline");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject hotlineJsonObject = jsonArray.getJSONObject(i);
                            Hotline hotlineItem = new Hotline();
                            hotlineItem.setPortalId(portalId);
                            hotlineItem.setId(hotlineJsonObject.getString("id"));
                            // Hotline numbers are stored in the same formatted form that
                            // getHolineInfor sends to the server.
                            hotlineItem.setNumber(Utils.formatHotline(hotlineJsonObject.getString("number")));
                            hotlineItem.setNickName(hotlineJsonObject.getString("nickname"));
                            hotlineList.add(hotlineItem);
                        }
                        portal = new Portal();
                        portal.setId(portalId);
                        portal.setUserId(userId);
                        portal.setLinkPortal(domain + ".portal.example");
                        portal.setName(portalName);
                        portal.setCallToken(callToken);
                        portal.setExpireTime(expireTime);
                        portal.setImageUrl("");
                        portal.setHotlines(hotlineList);
                        portal.setProjectId(projectId);
                        // The portal is saved before connecting so that later lookups through
                        // portalExists find it.
                        db.insertPortal(portal);
                        // The current portal connection is closed before connecting with the new
                        // call token, and a "select_portal" broadcast carrying the portal id lets
                        // listeners switch to this portal.
                        Utils.disconnectCurrentPortal(getContext(), portalId);
                        Utils.connectMilatro(getContext(), portal.getCallToken(), portalId, false);
                        Intent intent = new Intent("select_portal");
                        intent.putExtra("portal_id", portalId);
                        getContext().sendBroadcast(intent);
                        progressDialog.show(getActivity().getSupportFragmentManager(), getString(R.string.app_name));
                        makeCall(portal, hotline);
                    } else if (r == -2) {
                        Utils.disconnect(getContext());
                    } else {
                        Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getContext() == null) {
                    return;
                }
                Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-MILATRO-AUTH", PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.auth_token", ""));
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    private void makeCall(Portal portal, String hotline) {
        // The call helper is obtained through getInstance with the current context and the shared
        // progress dialog, and is kept in a field.
        makeCallUtil = MakeCallUtil.getInstance(getContext(), progressDialog);
        makeCallUtil.call(portal, hotline);
    }

    private void setNumber(String num) {
        // The key's character is inserted at the cursor and the cursor moves one place right, e.g.
        // text "123" with the cursor at 1 and key "5" gives "1523" with the cursor at 2; a cursor
        // at or past the end appends.
        int cursorPosition = etPhone.getSelectionStart();
        if (cursorPosition < text.length()) {
            text = text.substring(0, cursorPosition) + num + text.substring(cursorPosition, text.length());
        } else
            text = text + num;
        etPhone.setText(text);
        etPhone.setSelection(cursorPosition + 1);
    }
}
