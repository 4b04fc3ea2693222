/*
 * Shows a warning screen whose OK button restarts the app at StartActivity in a fresh task,
 * discarding every activity stacked before it.
 */
package com.milatro.stringeeapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milatro.stringeeapp.R;

import androidx.appcompat.app.AppCompatActivity;

public class AlertActivity extends AppCompatActivity {

    public TextView tvWarning;
    public Button btnOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        // A tap outside the window does not close this screen.
        setFinishOnTouchOutside(false);
        tvWarning = findViewById(R.id.tv_Warning);
        btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlertActivity.this, StartActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the current task, so StartActivity
                // becomes its only activity and this alert goes with the rest without calling
                // finish.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });
    }
}
