/*
 * Stand-in for androidx.appcompat's AppCompatActivity, written for this project; the app uses
 * nothing of it beyond FragmentActivity.
 */
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
