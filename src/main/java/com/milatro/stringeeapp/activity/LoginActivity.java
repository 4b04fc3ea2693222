/*
 * Collects a display name after the phone step, then stores the user locally and chooses the next
 * screen. The phone number and auth token come in as intent extras. On a valid name, login() saves
 * a logged-in flag, creates the user row, reads it back and stores its id and token in
 * preferences. It then checks pending work in preferences. With no stored action it goes to
 * MainActivity to scan a QR code once camera permission is granted. With a pending call request it
 * goes to MainActivity to place that call. Otherwise it uses Utils.normalLogin.
 */
package com.milatro.stringeeapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.Constant;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.ProgressDialog;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.User;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity{
    private static final String TAG = "DialerLoginFrag";

    private ImageButton btnBack;
    private EditText etName;
    private TextView tvEmptyName;
    private Button btnNext;

    /**
     * Both are read once from the launching intent and passed unchanged to
     * DatabaseHandler.newUser.
     */
    private String phoneNumber, authToken;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        phoneNumber = getIntent().getStringExtra("phone");
        authToken = getIntent().getStringExtra("auth_token");
        progressDialog = ProgressDialog.getInstance();
        tvEmptyName = findViewById(R.id.tv_empty_name);
        etName = findViewById(R.id.et_name);
        btnBack = findViewById(R.id.btn_back);
        btnNext = findViewById(R.id.btn_next);
        // Focus goes to the name field and the keyboard opens so the user can type at once.
        etName.requestFocus();
        Utils.showSoftInputKeyboard(this);
        etName.addTextChangedListener(new TextWatcher() {
                @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit hides the empty-name error until the next failed submit.
            tvEmptyName.setVisibility(View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInputKeyboard(LoginActivity.this);
                finish();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog opens before the network check, so each early exit below
                // must dismiss it.
                progressDialog.show(getSupportFragmentManager(), getString(R.string.app_name));
                Utils.hideSoftInputKeyboard(LoginActivity.this);
                if (!Utils.isNetworkAvailable(LoginActivity.this)) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Utils.reportMessage(LoginActivity.this, getResources().getString(R.string.netword_required));
                    return;
                }
                String name = etName.getText().toString();
                if (name != null || !name.equals("")) {
                    // A name is rejected when Utils.formatName reduces it to empty text; the error
                    // label then stays visible until the next edit.
                    if (TextUtils.isEmpty(Utils.formatName(name))) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        tvEmptyName.setVisibility(View.VISIBLE);
                    } else {
                        tvEmptyName.setVisibility(View.INVISIBLE);
                        // Blocks repeated taps while login runs; every branch of login() makes the
                        // button clickable again.
                        btnNext.setClickable(false);
                        login();
                    }
                }
            }
        });
    }

    private void login() {

        // The dialog is closed at the start because the rest of the work here is local and
        // synchronous.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Utils.hideSoftInputKeyboard(LoginActivity.this);

        String name = etName.getText().toString();

        // The logged-in flag is written before the user row exists.
        PrefUtils.getInstance(this).putBoolean("com.milatro.milatro_app.logined", true);

        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        databaseHandler.newUser(name, phoneNumber, authToken);

        // The user is read back by phone number so the stored id is the one the database holds.
        User user = databaseHandler.getUser(phoneNumber);

        PrefUtils.getInstance(this).putString("com.milatro.milatro_app.user_id", user.getId());
        PrefUtils.getInstance(this).putString("com.milatro.milatro_app.auth_token", user.getAuthenToken());

        String action = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.action", "");

        // With no stored action (the usual case) the camera/QR branch runs.
        if (action == null || action.equals("")) {
            // check if we have permission CAMERA or not
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.CAMERA)) {
                // The button is re-enabled before the permission prompt; the answer arrives in
                // onRequestPermissionsResult.
                btnNext.setClickable(true);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Constant.REQUEST_PERMISSION_CAMERA);
            } else {
                btnNext.setClickable(true);
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setAction("scanned_qr_code");
                // NEW_TASK with CLEAR_TASK leaves MainActivity as the only activity, so Back
                // cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            btnNext.setClickable(true);
            boolean isRequireMake_a_call = PrefUtils.getInstance(this).getBoolean("com.milatro.milatro_app.require_call", false);
            if (isRequireMake_a_call){
                String hotline = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.hotline", "");
                String portalID = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.portal_id", "");
                String extension = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.extension", "");

                // The pending call values are cleared before launching, so a later login does not
                // place the same call again.
                PrefUtils.getInstance(this).putBoolean("com.milatro.milatro_app.require_call", false);
                PrefUtils.getInstance(this).putString("com.milatro.milatro_app.hotline", "");
                PrefUtils.getInstance(this).putString("com.milatro.milatro_app.portal_id", "");
                PrefUtils.getInstance(this).putString("com.milatro.milatro_app.extension", "");

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setAction("call");
                intent.putExtra("hotline", hotline);
                intent.putExtra("portal_id", portalID);
                intent.putExtra("extension", extension);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }else {
                // Reached when an action is stored but no call is pending.
                Utils.normalLogin(LoginActivity.this, this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request code is handled; other codes do nothing.
        switch (requestCode) {
            case Constant.REQUEST_PERMISSION_CAMERA:
                // An empty result array, which occurs when the prompt is cancelled, is treated the
                // same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.setAction("scanned_qr_code");
                    // Unlike the launches in login(), these intents add only NEW_TASK and do not
                    // clear the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    // On denial MainActivity still opens, but without the QR action, and a message
                    // asks for the permission.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Utils.reportMessage(LoginActivity.this, getResources().getString(R.string.get_qr_permisstion));
                }
        }
    }
}
