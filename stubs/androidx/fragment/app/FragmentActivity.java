/*
 * Stand-in for androidx.fragment's FragmentActivity, written for this project: a framework
 * Activity whose fragments are run by the framework FragmentManager.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {

    /**
     * Fragments are not brought back after the activity is recreated (the framework could not
     * rebuild a FragmentHost); the activity's onCreate adds them again as on a first start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:fragments");
        }
        super.onCreate(savedInstanceState);
    }

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
