/*
 * Lets the signed-in user rename themselves. The user id is read from preferences, the matching
 * User is loaded from the local database, and the name field and a letter avatar are filled from
 * it. Saving writes the new name to the database, reports success or failure, hides the keyboard
 * and closes the screen after 500 ms.
 */
package com.milatro.stringeeapp.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.User;

public class UpdateUserActivity extends AppCompatActivity {

    private ImageButton btnBack;
    private TextView tvUsername;
    private EditText etName;
    private Button btnUpdate;
    private DatabaseHandler db;
    private User user;
    private String userId;
    private ImageView ivLogo;

    /**
     * Needs loadUser to have run first, since every line reads user. The avatar is a bitmap drawn
     * from a character taken from the name and loaded through Glide.
     */
    private void initView() {
        tvUsername.setText(user.getName());
        Bitmap bitmap = Utils.createBitmapByCharacter(this, Utils.getCharacterOfContact(user.getName()), 0);
        Glide.with(this).load(bitmap).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(ivLogo);
        etName.setText(user.getName());
        etName.requestFocus(etName.getText().length());
        Utils.showSoftInputKeyboard(this);
    }

    private void loadUser() {
        // getUserById gets whatever id preferences hold, or the empty default when none is saved.
        userId = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.user_id", "");
        user = db.getUserById(userId);
    }

    private void updateUser() {
        // Any exception from the database write is caught and shown as the failure message. In
        // both cases the keyboard is hidden and the screen closes 500 ms later.
        try {
            db.updateUserName(userId, etName.getText().toString());
            Utils.reportMessage(UpdateUserActivity.this, getString(R.string.update_success));
        } catch (Exception e) {
            Utils.reportMessage(UpdateUserActivity.this, getString(R.string.update_fail));
        }
        Utils.hideSoftInputKeyboard(this);
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateUserActivity.this.finish();
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user);
        db = new DatabaseHandler(this);
        tvUsername = findViewById(R.id.tv_username);
        etName = findViewById(R.id.et_name);
        ivLogo = findViewById(R.id.iv_logo);
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInputKeyboard(UpdateUserActivity.this);
                finish();
            }
        });
        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUser();
            }
        });
        // Tapping the view with id v only dismisses the keyboard.
        findViewById(R.id.v).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInputKeyboard(UpdateUserActivity.this);
            }
        });
        // loadUser must run before initView, which reads the loaded user.
        loadUser();
        initView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.hideSoftInputKeyboard(this);
        finish();
    }
}
