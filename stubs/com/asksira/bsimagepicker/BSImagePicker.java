/*
 * Stand-in for siralam's BSImagePicker, written for this project: instead of its own bottom
 * sheet of thumbnails it opens the system's image picker, in single-select mode; the picked
 * image, or a cancel, goes to the hosting activity's listener with the "tag" argument.
 */
package com.asksira.bsimagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

public class BSImagePicker extends DialogFragment {
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String tag = getArguments().getString("tag");
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            ((OnSingleImageSelectedListener) getActivity()).onSingleImageSelected(data.getData(), tag);
        } else {
            ((OnSelectImageCancelledListener) getActivity()).onCancelled(false, tag);
        }
        dismiss();
    }

    public interface OnSingleImageSelectedListener {
        void onSingleImageSelected(Uri uri, String tag);
    }

    /**
     * Loads a thumbnail; the stand-in shows no thumbnails of its own, so it never asks.
     */
    public interface ImageLoaderDelegate {
        void loadImage(Uri imageUri, ImageView ivImage);
    }

    public interface OnSelectImageCancelledListener {
        void onCancelled(boolean isMultiSelecting, String tag);
    }
}
