/*
 * Runs the verification-code step of sign-in. The fragment takes the phone number and an optional
 * ISO code from its arguments and shows a PIN entry. Once a code is entered, it posts phone, code
 * and ISO code to the account confirm endpoint. The server's integer field "r" picks the outcome:
 * 0 stores the returned auth token and moves on to the main screen or to login, -2 reports an
 * expired code, and any other value reports a wrong code. A 60-second countdown held in a static
 * timer keeps the resend control disabled; resending posts the phone to the register endpoint and
 * restarts the countdown.
 */
package com.milatro.stringeeapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.goodiebag.pinview.Pinview;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.LoginActivity;
import com.milatro.stringeeapp.activity.MainActivity;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.ProgressDialog;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.User;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationFragment extends Fragment implements View.OnClickListener {
    private String TAG = "SoftphoneAuthentication";
    private Pinview vCode;
    private View vResend;
    private ImageButton btnBack;
    private String phone;
    private TextView tvWrongCode, tvResend;
    private ProgressDialog progressDialog;
    /**
     * Stays null unless the arguments carry "iso_code"; checkCode adds the field to the request
     * body only when it is non-null.
     */
    private String isoCode = null;

    /**
     * Static, so it is shared by every instance of this fragment. initCountDown replaces it, and
     * a successful confirm, the back button and onDestroy cancel whichever timer it currently
     * holds.
     */
    public static CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, phone and isoCode both remain null, and the requests are built with
        // those values.
        Bundle bundle = getArguments();
        if (bundle != null) {
            phone = bundle.getString("phone");
            isoCode = bundle.getString("iso_code");
        }
        // This one dialog is shown before each confirm or resend request and dismissed on every
        // success, failure and offline path.
        progressDialog = ProgressDialog.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown would otherwise tick on after the screen is gone, with no activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication, container, false);
        vResend = view.findViewById(R.id.v_resend);
        vResend.setOnClickListener(this);
        btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        tvWrongCode = view.findViewById(R.id.tv_wrong_code);
        tvResend = view.findViewById(R.id.tv_resend);
        vCode = view.findViewById(R.id.v_code);
        // Focusing the PIN view and opening the keyboard lets the user type the code straight
        // away.
        vCode.requestFocus();
        Utils.showSoftInputKeyboard(getActivity());
        vCode.setPinViewEventListener(new Pinview.PinViewEventListener() {
            @Override
            public void onDataEntered(Pinview pinview, boolean fromUser) {
                final String value = pinview.getValue();
                tvWrongCode.setVisibility(View.INVISIBLE);
                // The dialog is shown before the network check, so the offline branch has to
                // dismiss it again.
                progressDialog.show(getActivity().getSupportFragmentManager(), getString(R.string.app_name));
                if (!Utils.isNetworkAvailable(getContext())) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Utils.reportMessage(getContext(), getResources().getString(R.string.netword_required));
                } else {
                    Utils.hideSoftInputKeyboard(getActivity());
                    checkCode(value);
                }
            }
        });
        // Starting the countdown with the view keeps resend unclickable for the first 60 seconds.
        initCountDown();

        return view;
    }

    /**
     * Builds a JSON body such as {"phone":…, "code":"1234"}, posts it through Volley and handles
     * the reply in the two listeners below. Each listener first closes the progress dialog.
     */
    private void checkCode(final String code) {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        HashMap<String, String> postParam = new HashMap<>();
        postParam.put("phone", phone);
        postParam.put("code", code);
        if (isoCode != null) {
            postParam.put("iso_code", isoCode);
        }
        JSONObject jsonBody = new JSONObject(postParam);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                " https://v2.softphone.example/softphone-new-api/public_html/account/confirm", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The user may have left the code screen while the request ran.
                if (getContext() == null) {
                    return;
                }
                try {
                    // A reply without an integer "r" throws JSONException, which ends in the
                    // generic error message below.
                    int result = response.getInt("r");
                    if (result == 0) {
                        String token = response.getJSONObject("data").getString("auth_token");
                        // The resend countdown is stopped before this screen goes away, so its
                        // ticks no longer update views.
                        countDownTimer.cancel();
                        DatabaseHandler db = new DatabaseHandler(getContext());
                        // The fragment is removed before the next activity starts; the rest of
                        // this callback still uses getContext().
                        removeAuthenticationFragment();

                        // Read here but used only in the condition that guards the main-screen
                        // launch.
                        String phoneCall = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.action", "");
                        Intent intent;
                        // A number already in the local database is treated as a returning user.
                        // The new token is saved under the user's id, and the user is read back so
                        // the session preferences hold the stored id and the new token.
                        if (db.userExists(phone)) {
                            db.updateUserAuthToken(db.getUser(phone).getId(), token);
                            User user = db.getUser(phone);
                            final PrefUtils prefUtils = PrefUtils.getInstance(getContext());
                            // These three preferences mark the session as logged in before either
                            // MainActivity launch.
                            prefUtils.putBoolean("com.milatro.milatro_app.logined", true);
                            prefUtils.putString("com.milatro.milatro_app.user_id", user.getId());
                            prefUtils.putString("com.milatro.milatro_app.auth_token", user.getAuthenToken());
                            if (phoneCall != null || !phoneCall.equals("")) {
                                // A pending call request saved in preferences decides between a
                                // plain main-screen launch and a launch that starts a call.
                                boolean requireCall = PrefUtils.getInstance(getContext()).getBoolean("com.milatro.milatro_app.require_call", false);
                                if (!requireCall) {
                                    intent = new Intent(getContext(), MainActivity.class);
                                    // Clearing the task means Back from the main screen cannot
                                    // return to this verification flow.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    getContext().startActivity(intent);
                                } else {
                                    String hotline = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.hotline", "");
                                    String portalId = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.portal_id", "");
                                    String extension = PrefUtils.getInstance(getContext()).getString("com.milatro.milatro_app.extension", "");
                                    // The stored call details are wiped before launching, so the
                                    // pending call is acted on once only.
                                    PrefUtils.getInstance(getContext()).putBoolean("com.milatro.milatro_app.require_call", false);
                                    PrefUtils.getInstance(getContext()).putString("com.milatro.milatro_app.hotline", "");
                                    PrefUtils.getInstance(getContext()).putString("com.milatro.milatro_app.portal_id", "");
                                    PrefUtils.getInstance(getContext()).putString("com.milatro.milatro_app.extension", "");
                                    intent = new Intent(getContext(), MainActivity.class);
                                    // The "call" action, together with the hotline, portal and
                                    // extension extras, tells MainActivity to place the call.
                                    intent.setAction("call");
                                    intent.putExtra("hotline", hotline);
                                    intent.putExtra("portal_id", portalId);
                                    intent.putExtra("extension", extension);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            // An unknown number goes to LoginActivity with the phone and fresh
                            // token. No login preferences are written on this path.
                            intent = new Intent(getContext(), LoginActivity.class);
                            intent.putExtra("phone", phone);
                            intent.putExtra("auth_token", token);
                            startActivity(intent);
                        }
                    } else if (result == -2) {
                        tvWrongCode.setText(getResources().getString(R.string.expired_code));
                        tvWrongCode.setVisibility(View.VISIBLE);
                        // After 2000 ms the message is hidden and the PIN is cleared so another
                        // code can be typed.
                        Utils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tvWrongCode.setVisibility(View.INVISIBLE);
                                vCode.setValue("");
                            }
                        }, 2000);
                    } else {
                        // Any other result value, for example -1 or 1, is reported as a wrong
                        // code.
                        tvWrongCode.setText(getResources().getString(R.string.wrong_code));
                        tvWrongCode.setVisibility(View.VISIBLE);
                        Utils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tvWrongCode.setVisibility(View.INVISIBLE);
                                vCode.setValue("");
                            }
                        }, 2000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this on transport failures and error HTTP statuses; the user sees
                // only the generic message.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getContext() == null) {
                    return;
                }
                Utils.reportMessage(getContext(), getResources().getString(R.string.error_occured));
            }
        });

        requestQueue.add(jsObjRequest);
    }

    /**
     * Creates the timer on the UI thread, so its callbacks run there and can update views. It
     * counts down 60000 ms in 1000 ms ticks.
     */
    private void initCountDown() {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        vResend.setClickable(false);
                        // Integer division floors the seconds, so 45500 ms remaining shows as
                        // "45".
                        tvResend.setText(String.format(getActivity().getString(R.string.resend_countdown), String.valueOf(millisUntilFinished / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        // Resend becomes clickable again only when the full minute has run out.
                        vResend.setClickable(true);
                        tvResend.setText(getActivity().getString(R.string.resend_code));
                    }
                }.start();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                Utils.hideSoftInputKeyboard(getActivity());
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The fragment is removed only if one is registered under the tag
                // "AUTHENTICATION"; otherwise just the keyboard and timer are handled.
                Fragment fragment = fm.findFragmentByTag("AUTHENTICATION");
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commit();
                }
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countDownTimer.cancel();
                    }
                });
                break;
            case R.id.v_resend:
                // Without a network, resend shows a message and makes no request.
                if (!Utils.isNetworkAvailable(getContext())) {
                    Utils.reportMessage(getContext(), getResources().getString(R.string.netword_required));
                } else {
                    resendCode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the back handler, this does no null check, so a fragment must be registered under
     * "AUTHENTICATION" when it runs.
     */
    private void removeAuthenticationFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("AUTHENTICATION");
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Posts only the phone number to the register endpoint to get a new code; the dialog is shown
     * first and dismissed in both listeners.
     */
    private void resendCode() {
        progressDialog.show(getActivity().getSupportFragmentManager(), getString(R.string.app_name));
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        HashMap<String, String> postParam = new HashMap<>();
        postParam.put("phone", phone);
        JSONObject jsonBody = new JSONObject(postParam);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                " https://v2.softphone.example/softphone-new-api/public_html/account/register", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The user may have left the code screen while the request ran.
                if (getContext() == null) {
                    return;
                }
                try {
                    int result = response.getInt("r");
                    if (result == 0) {
                        // Success reuses the wrong-code text view for a confirmation message,
                        // clears the PIN and starts a fresh 60-second countdown.
                        tvWrongCode.setText(getResources().getString(R.string.resend_code_done));
                        tvWrongCode.setVisibility(View.VISIBLE);
                        vCode.setValue("");
                        initCountDown();
                    } else {
                        // Any non-zero result gives the generic error, and the resend control
                        // stays clickable.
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
        });

        requestQueue.add(jsObjRequest);
    }
}
