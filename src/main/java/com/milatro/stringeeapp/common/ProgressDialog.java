/*
 * Shows a borderless, untitled dialog with a spinner and a fixed message while work runs;
 * MakeCallUtil shows it before a portal lookup and dismisses it when the lookup ends. Every
 * instance is cancelable, so the back key or a tap outside also dismisses it and runs onDismiss.
 */
package com.milatro.stringeeapp.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milatro.stringeeapp.R;

import androidx.fragment.app.DialogFragment;

public class ProgressDialog extends DialogFragment {

	public ProgressBar progressBar;

	private TextView tvMessage;

	private static final String TAG = "ProgressDialogFragment";

	public static ProgressDialog getInstance() {
		ProgressDialog fragment = new ProgressDialog();
		fragment.setCancelable(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The transparent window leaves only the layout visible; the requestFeature call above
		// must run before content is attached, which onCreateView still allows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View rootView = inflater.inflate(R.layout.progress_dialog, container, false);

		progressBar = rootView.findViewById(R.id.pr_loading);
		tvMessage = rootView.findViewById(R.id.tv_message);
		tvMessage.setText(getString(R.string.executing));

		progressBar.setEnabled(true);
		progressBar.setVisibility(View.VISIBLE);

		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			// If the dialog is dismissed before its view exists, progressBar is null; the
			// exception is logged so super.onDismiss still runs.
			progressBar.setEnabled(false);
			progressBar.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			Log.e(TAG, "dismiss", e);
		}

		super.onDismiss(dialog);
	}
}
