/*
 * Part of the stand-in for androidx.fragment, written for this project: the framework fragment
 * that carries one androidx Fragment. It is a framework DialogFragment so that a DialogFragment
 * gets the framework's dialog handling; for any other fragment it never shows a dialog.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentHost extends android.app.DialogFragment {
    final Fragment fragment;

    FragmentHost(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(fragment instanceof DialogFragment)) {
            setShowsDialog(false);
        }
        fragment.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return ((DialogFragment) fragment).onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return fragment.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        fragment.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fragment.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((DialogFragment) fragment).onDismiss(dialog);
    }

    void dismissed(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
