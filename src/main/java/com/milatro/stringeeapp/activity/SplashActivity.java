/*
 * Shows the splash layout for one second, then opens MainActivity when the stored login flag is
 * set and StartActivity when it is not. If the launch URI carries a portal parameter, the next
 * screen also gets action "call" and the portal, hotline and extension values as extras.
 */
package com.milatro.stringeeapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.PrefUtils;

public class SplashActivity extends Activity {

    private static final String TAG = "MilatroSplash";
    private String hotline;
    private String portalId;
    private String extension;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Uri data = getIntent().getData();
        // Without URI data all three fields stay null, which gives a plain start.
        if (data != null) {
            portalId = data.getQueryParameter("portal");
            // hotline and extension may be null even when portal is set; they are forwarded
            // unchanged.
            hotline = data.getQueryParameter("hotline");
            extension = data.getQueryParameter("extension");
        }

        // Created during onCreate on the main thread, so the runnable runs there after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PrefUtils.getInstance(SplashActivity.this).getBoolean("com.milatro.milatro_app.logined", false)) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    if (portalId == null) {
                        startActivity(intent);
                        finish();
                    } else {
                        // The "call" action marks a deep-link launch for the target activity.
                        intent.setAction("call");
                        intent.putExtra("hotline", hotline);
                        intent.putExtra("portal_id", portalId);
                        intent.putExtra("extension", extension);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(SplashActivity.this, StartActivity.class);
                    if (portalId == null) {
                        startActivity(intent);
                        finish();
                    } else {
                        intent.setAction("call");
                        intent.putExtra("hotline", hotline);
                        intent.putExtra("portal_id", portalId);
                        intent.putExtra("extension", extension);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }, 1000);
    }
}
