package com.milatro.stringeeapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.milatro.MilatroClient;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.OutgoingVideoCallActivity;
import com.milatro.stringeeapp.activity.OutgoingCallActivity;
import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.model.Portal;

/**
 * Call-type picker for a hotline of a portal: voice opens OutgoingCallActivity, video opens
 * OutgoingVideoCallActivity, each given the "portal" and "hotline" arguments, once the portal's
 * client is connected.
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
                            intent = new Intent(getContext(), OutgoingVideoCallActivity.class);
                        }
                        intent.putExtra("portal", portal);
                        intent.putExtra("hotline", hotline);
                        startWhenConnected(getActivity(), portal, intent, 100);
                    }
                })
                .create();
    }

    /**
     * The call screen places the call through the portal's client, so that client is made the
     * current one and connected first, if it is not, and the screen starts once it is connected
     * (checked every 100 ms, tries times).
     */
    private static void startWhenConnected(final Context context, final Portal portal, final Intent intent, final int tries) {
        MilatroClient client = Common.milatroClientMap.get(portal.getId());
        if (client == null) {
            Utils.disconnectCurrentPortal(context, portal.getId());
            Utils.connectMilatro(context, portal.getCallToken(), portal.getId(), false);
        } else if (client.isConnected()) {
            context.startActivity(intent);
            return;
        }
        if (tries > 0) {
            Utils.postDelayed(() -> startWhenConnected(context, portal, intent, tries - 1), 100);
        } else {
            Utils.reportMessage(context, context.getString(R.string.error_occured));
        }
    }
}
