package com.milatro.stringeeapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.OutgoingCall2Activity;
import com.milatro.stringeeapp.activity.OutgoingCallActivity;
import com.milatro.stringeeapp.model.Portal;

/**
 * Call-type picker for a hotline of a portal: voice opens OutgoingCallActivity, video opens
 * OutgoingCall2Activity, each given the "portal" and "hotline" arguments.
 */
public class TypeCallFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Portal portal = (Portal) getArguments().getSerializable("portal");
        final String hotline = getArguments().getString("hotline");
        CharSequence[] callTypes = {getString(R.string.voice_call), getString(R.string.video_call)};
        return new AlertDialog.Builder(getContext())
                .setTitle(hotline)
                .setItems(callTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (which == 0) {
                            intent = new Intent(getContext(), OutgoingCallActivity.class);
                            intent.putExtra("video_call", false);
                        } else {
                            intent = new Intent(getContext(), OutgoingCall2Activity.class);
                        }
                        intent.putExtra("portal", portal);
                        intent.putExtra("hotline", hotline);
                        startActivity(intent);
                    }
                })
                .create();
    }
}
