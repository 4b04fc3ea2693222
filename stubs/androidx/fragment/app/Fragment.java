/*
 * Stand-in for androidx.fragment's Fragment, written for this project. The framework's fragment
 * machinery runs it: each Fragment has a FragmentHost (an android.app fragment) that the
 * framework FragmentManager adds, attaches and drives, and that passes the callbacks on here.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    final FragmentHost host = new FragmentHost(this);
    private Bundle arguments;
    private Fragment targetFragment;
    private int targetRequestCode;

    /**
     * The library throws IllegalStateException once the fragment is added and its state saved;
     * this stub never checks.
     */
    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Context getContext() {
        return host.getContext();
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public Resources getResources() {
        return host.getResources();
    }

    public String getString(int resId) {
        return host.getString(resId);
    }

    public FragmentManager getFragmentManager() {
        android.app.FragmentManager fragmentManager = host.getFragmentManager();
        return fragmentManager == null ? null : new FragmentManager(fragmentManager);
    }

    /**
     * The library rejects a target in another fragment manager or one forming a cycle; this stub
     * stores any.
     */
    public void setTargetFragment(Fragment fragment, int requestCode) {
        targetFragment = fragment;
        targetRequestCode = requestCode;
    }

    public Fragment getTargetFragment() {
        return targetFragment;
    }

    public int getTargetRequestCode() {
        return targetRequestCode;
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        host.requestPermissions(permissions, requestCode);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
