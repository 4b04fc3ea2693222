/*
 * Runs the sign-in entry screen: the user types a phone number or email, and a tap on the login
 * button sends it as a JSON POST to a register endpoint, with the chosen country's code added for
 * phone numbers. A reply whose field r is 0 slides in an AuthenticationFragment tagged
 * AUTHENTICATION that carries the same values, and the back key later removes it. While a request
 * runs, the login button is unclickable and a shared progress dialog is shown, and every outcome
 * of register undoes both. On launch the intent's action is saved to preferences, and for a call
 * action so are its hotline, extension and portal id.
 */
package com.milatro.stringeeapp.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hbb20.CountryCodePicker;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.ProgressDialog;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.fragment.AuthenticationFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Log tag for request failures and JSON parse errors.
     */
    private final String TAG = "MilatroLogin";
    private EditText etPhone;
    private TextView tvWrong;
    private CountryCodePicker ccp;
    private ProgressDialog progressDialog;
    private Button btnLogin;
    /**
     * Filled from the launching intent in onCreate only when its action is call, and also written
     * to preferences there.
     */
    private String hotline, extension, portalId, action;

    /**
     * Binds the phone field, error label, login button and country picker, and opens the keyboard
     * on the phone field. The watcher reads tvWrong only when the text changes, and tvWrong is
     * assigned below before that can happen.
     */
    private void initView() {
        etPhone = findViewById(R.id.et_phone);
        etPhone.requestFocus();
        etPhone.setEnabled(true);
        Utils.showSoftInputKeyboard(this);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the last validation message, so an old error never stays beside
                // new input.
                tvWrong.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tvWrong = findViewById(R.id.tv_wrong);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        ccp = findViewById(R.id.ccp);
    }

    /**
     * Checks the input and, if it passes, posts it to the register endpoint. Each branch,
     * including the asynchronous reply and error callbacks, dismisses the progress dialog and
     * makes the login button clickable again, undoing what onClick set up. A new exit path must do
     * the same, or the button stays unclickable.
     */
    private void register(final String phone) {
        // Empty input, such as a field of only spaces that onClick stripped to an empty string,
        // shows the empty-phone message and sends no request.
        if (TextUtils.isEmpty(phone)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            btnLogin.setClickable(true);
            tvWrong.setVisibility(View.VISIBLE);
            tvWrong.setText(getResources().getString(R.string.empty_phone));
        } else {
            // Without a network connection the request is skipped and a message is shown.
            if (!Utils.isNetworkAvailable(this)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                btnLogin.setClickable(true);
                Utils.reportMessage(StartActivity.this, getResources().getString(R.string.netword_required));
            } else {
                // checkEmailAndPhoneNumber returns null for input that is neither kind. When it
                // returns "phone", the country code is also sent as iso_code; otherwise only the
                // raw text goes as phone.
                if (Utils.checkEmailAndPhoneNumber(phone) != null) {
                    // A new Volley queue is created on every register call.
                    RequestQueue requestQueue = Volley.newRequestQueue(this);
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", phone);
                    if (Utils.checkEmailAndPhoneNumber(phone).equals("phone")) {
                        params.put("iso_code", ccp.getSelectedCountryNameCode());
                    }
                    JSONObject parameters = new JSONObject(params);
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, " https://api.softphone.example/public_html/account/register", parameters, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The reply may come after the screen's state was saved.
                            if (progressDialog != null) {
                                progressDialog.dismissAllowingStateLoss();
                            }
                            try {
                                // getInt throws JSONException when r is missing or not a number,
                                // which leads to the catch and the generic error message.
                                int r = response.getInt("r");
                                // Only an r of 0 is accepted. Any other value keeps the user on
                                // this screen with the wrong-type message.
                                if (r == 0) {
                                    // Fragment sign in
                                    Fragment fragment = new AuthenticationFragment();
                                    // The fragment gets the same phone value that was posted, plus
                                    // iso_code for phone input.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("phone", phone);
                                    if (Utils.checkEmailAndPhoneNumber(phone).equals("phone")) {
                                        bundle.putString("iso_code", ccp.getSelectedCountryNameCode());
                                    }
                                    fragment.setArguments(bundle);
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                                    // onBackPressed looks up this fragment by the AUTHENTICATION
                                    // tag to remove it. Adding rather than replacing keeps the
                                    // phone form underneath.
                                    transaction.add(R.id.v_fragment, fragment, "AUTHENTICATION");
                                    transaction.commitAllowingStateLoss();
                                    btnLogin.setClickable(true);
                                    etPhone.clearFocus();
                                } else {
                                    btnLogin.setClickable(true);
                                    Utils.reportMessage(StartActivity.this, getResources().getString(R.string.email_phone_wrong_type));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d(TAG, e.getMessage());
                                btnLogin.setClickable(true);
                                Utils.reportMessage(StartActivity.this, getResources().getString(R.string.error_occured));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network, timeout and HTTP errors arrive here. String.valueOf turns a
                            // null message into the text null before it is logged.
                            btnLogin.setClickable(true);
                            if (progressDialog != null) {
                                progressDialog.dismissAllowingStateLoss();
                            }
                            Log.d(TAG, String.valueOf(error.getMessage()));
                            Utils.reportMessage(StartActivity.this, getResources().getString(R.string.error_occured));
                        }
                    });
                    requestQueue.add(jsonObjectRequest);
                } else {
                    // Text that is neither a phone number nor an email shows the wrong-phone
                    // message inline.
                    btnLogin.setClickable(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    tvWrong.setVisibility(View.VISIBLE);
                    tvWrong.setText(getResources().getString(R.string.wrong_phone));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        initView();

        // An action is recorded only when the launch carries one. The action string is saved to
        // preferences under the action key.
        if (getIntent().getAction() != null) {
            action = getIntent().getAction();
            if (action != null) {
                PrefUtils.getInstance(StartActivity.this).putString("com.milatro.milatro_app.action", action);
            }
            // A call action also saves the hotline, portal id and extension extras to preferences,
            // plus a require_call flag set to true.
            if (action.equals("call")) {
                hotline = getIntent().getStringExtra("hotline");
                extension = getIntent().getStringExtra("extension");
                portalId = getIntent().getStringExtra("portal_id");
                PrefUtils.getInstance(StartActivity.this).putBoolean("com.milatro.milatro_app.require_call", true);
                PrefUtils.getInstance(StartActivity.this).putString("com.milatro.milatro_app.hotline", hotline);
                PrefUtils.getInstance(StartActivity.this).putString("com.milatro.milatro_app.portal_id", portalId);
                PrefUtils.getInstance(StartActivity.this).putString("com.milatro.milatro_app.extension", extension);
            }
        }


        // Supplies the dialog that onClick shows and register dismisses.
        progressDialog = ProgressDialog.getInstance();
    }

    /**
     * The back key never closes this activity here. It hides the keyboard and, only while the
     * AUTHENTICATION fragment is attached, removes that fragment with the same animations used to
     * add it.
     */
    @Override
    public void onBackPressed() {
        Utils.hideSoftInputKeyboard(this);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("AUTHENTICATION");
        if (fragment != null) {
            Utils.hideSoftInputKeyboard(this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
            transaction.remove(fragment);
            transaction.commit();
            // The fragment's static countDownTimer is cancelled through Utils.runOnUiThread once
            // the remove transaction has been committed.
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AuthenticationFragment.countDownTimer.cancel();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // All whitespace is removed before any check, so " 090 123 " is sent as "090123".
        if (v.getId() == R.id.btn_login) {
            String phone = etPhone.getText().toString().replaceAll("\\s+", "");

            // Input that fails Utils.checkLength shows the no_more_than_320 message and sends
            // nothing; the button stays clickable.
            if (!Utils.checkLength(phone)) {
                tvWrong.setText(getResources().getString(R.string.no_more_than_320));
                tvWrong.setVisibility(View.VISIBLE);
            } else {
                // The button is disabled before register so a second tap cannot start another
                // request; register enables it again on every outcome.
                btnLogin.setClickable(false);
                progressDialog.show(getSupportFragmentManager(), getString(R.string.app_name));
                register(phone);
            }
        }
    }

    /**
     * Only request code 0 is handled, and in both of its branches MainActivity opens in a new
     * task.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // A cancelled request arrives with an empty grantResults and is handled as a
                // denial: MainActivity opens without the scanned_qr_code action, and a permission
                // message is shown.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    intent.setAction("scanned_qr_code");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Utils.reportMessage(this, getResources().getString(R.string.get_qr_permisstion));
                }
            }
        }
    }
}
