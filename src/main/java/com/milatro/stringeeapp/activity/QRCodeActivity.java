/*
 * Scans a QR code from the camera or from a picked image, reads portal details from its JSON text,
 * and trades the portal id with a server for call credentials that it stores before returning.
 * initView builds the camera view, onResume starts it and onPause stops it. Camera results arrive
 * in handleResult and gallery decodes in onSingleImageSelected, and both go to checkQRCode. That
 * method either shows the progress dialog and calls getPortal, or shows a wrong-code hint and
 * resumes the preview after two seconds. On success getPortal saves a Portal with its hotlines and
 * finishes with RESULT_OK and the portal id; other outcomes dismiss the dialog and restart the
 * camera.
 */
package com.milatro.stringeeapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.PrefUtils;
import com.milatro.stringeeapp.common.ProgressDialog;
import com.milatro.stringeeapp.common.Utils;
import com.milatro.stringeeapp.database.DatabaseHandler;
import com.milatro.stringeeapp.model.Hotline;
import com.milatro.stringeeapp.model.Portal;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.asksira.bsimagepicker.BSImagePicker;
import com.bumptech.glide.Glide;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the scanner's result handler and as the picker's selection, loader and cancel
 * listener, so both input paths arrive at this one instance.
 */
public class QRCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler,
        BSImagePicker.OnSingleImageSelectedListener, BSImagePicker.ImageLoaderDelegate,
        BSImagePicker.OnSelectImageCancelledListener {

    private static final String TAG = "MilatroQR";
    private ImageButton btnBack;
    private ImageButton btnImage;
    /**
     * Torch state starts false, so the first tap on the flash control turns the light on.
     */
    private boolean isFlash;
    private ImageView ivFlash;
    private ZXingScannerView zXingScannerView;
    private ProgressDialog progressDialog;
    /**
     * Overwritten from the QR JSON on every successful parse in checkQRCode.
     */
    private String portalId, portalName, domain;
    /**
     * Empty string when no user id is stored; copied into each Portal this screen saves.
     */
    private String userId;
    private View vFlash;
    private TextView tvFlash;
    private ViewGroup vQRCode;
    private TextView tvWrongQR;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code);
        initView();
        progressDialog = ProgressDialog.getInstance();
        userId = PrefUtils.getInstance(this).getString("com.milatro.milatro_app.user_id", "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // zXingScannerView is assigned inside the runnable posted from initView, which onCreate
        // queues before any pause or resume can post theirs.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zXingScannerView.stopCamera();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeQR();
    }

    private void initView() {
        vFlash = findViewById(R.id.v_flash);
        tvFlash = findViewById(R.id.tv_flash);
        tvWrongQR = findViewById(R.id.tv_wrong_qr);
        ivFlash = findViewById(R.id.iv_flash);
        btnBack = findViewById(R.id.btn_back);
        btnImage = findViewById(R.id.btn_image);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty intent tells the caller that no portal was added.
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
        vFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFlash = !isFlash;
                zXingScannerView.setFlash(isFlash);
                if (isFlash) {
                    tvFlash.setText(getString(R.string.close_flash));
                    ivFlash.setImageResource(R.drawable.ic_flash_off);
                } else {
                    tvFlash.setText(getString(R.string.open_flash));
                    ivFlash.setImageResource(R.drawable.ic_flash);
                }
            }
        });
        vQRCode = findViewById(R.id.v_qr_code);
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The anonymous subclass swaps the default overlay for QRCodeViewFinder, which
                // adds the prompt text above the frame.
                zXingScannerView = new ZXingScannerView(QRCodeActivity.this) {
                    @Override
                    public IViewFinder createViewFinderView(Context context) {
                        return new QRCodeViewFinder(context);
                    }
                };
                vQRCode.addView(zXingScannerView);
                zXingScannerView.setAutoFocus(true);
                // Decoded frames are delivered to handleResult on this activity.
                zXingScannerView.setResultHandler(QRCodeActivity.this);
                // The camera is started here and again by resumeQR in onResume.
                zXingScannerView.startCamera();
            }
        });
    }

    // Opens the bottom sheet image picker for a single image
    private void openGallery() {
        // Sizes are converted through dp2px, so 360 and 2 are layout units, not raw pixels.
        int peekHeight = com.asksira.bsimagepicker.Utils.dp2px(360);
        int gridSpacing = com.asksira.bsimagepicker.Utils.dp2px(2);
        Bundle bundle = new Bundle();
        bundle.putString("providerAuthority", "com.milatro.milatro_app.fileprovider");
        // The picker passes this tag back in its callbacks, where this class ignores it.
        bundle.putString("tag", "TAG");
        bundle.putBoolean("isMultiSelect", false);
        bundle.putBoolean("dismissOnSelect", true);
        bundle.putInt("maximumDisplayingImages", Integer.MAX_VALUE);
        bundle.putInt("minimumMultiSelectCount", 1);
        bundle.putInt("maximumMultiSelectCount", Integer.MAX_VALUE);
        bundle.putBoolean("showCameraTile", true);
        bundle.putBoolean("showGalleryTile", true);
        bundle.putInt("peekHeight", peekHeight);
        bundle.putInt("spanCount", 3);
        bundle.putInt("gridSpacing", gridSpacing);
        bundle.putInt("multiSelectBarBgColor", android.R.color.white);
        bundle.putInt("multiSelectTextColor", R.color.primary_text);
        bundle.putInt("multiSelectDoneTextColor", R.color.multiselect_done);
        bundle.putBoolean("showOverSelectMessage", true);
        bundle.putInt("overSelectTextColor", R.color.error_text);
        bundle.putBoolean("isOpenFrontCamera", false);
        BSImagePicker picker = new BSImagePicker();
        picker.setArguments(bundle);
        picker.show(getSupportFragmentManager(), "picker");
    }

    @Override
    public void handleResult(Result result) {
        // The scanner stops its preview after delivering a result, which is why every failure path
        // below calls resumeCameraPreview.
        checkQRCode(result);
    }

    @Override
    public void loadImage(Uri imageUri, ImageView ivImage) {
        // The picker asks the host to load each thumbnail; Glide loads the content URI straight
        // into the given view.
        Glide.with(this)
                .load(imageUri)
                .into(ivImage);
    }

    @Override
    public void onCancelled(boolean cancelled, String tag) {

    }

    @Override
    public void onSingleImageSelected(Uri uri, String tag) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            // decodeStream returns null for data that is not a decodable image; in that case the
            // method returns with no hint shown.
            Bitmap bMap = BitmapFactory.decodeStream(is);
            if (bMap == null) {
                return;
            }
            int width = bMap.getWidth();
            int height = bMap.getHeight();
            // One ARGB int per pixel, so a 4000 by 3000 photo needs 12,000,000 ints before
            // decoding starts.
            int[] pixels = new int[width * height];
            bMap.getPixels(pixels, 0, width, 0, 0, width, height);
            // Only the copied pixel array is used from here on, so the bitmap's memory is released
            // early.
            bMap.recycle();
            // RGBLuminanceSource turns the ARGB pixels into grey levels, and HybridBinarizer
            // thresholds them by local blocks so uneven lighting can still decode.
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();
            try {
                reader.setHints(null);
                // MultiFormatReader tries every supported barcode format, so the text may come
                // from a non-QR code; checkQRCode rejects anything that is not the expected JSON.
                Result result = reader.decodeWithState(bitmap);
                checkQRCode(result);
            } catch (NotFoundException e) {
                Log.d(TAG, "decode exception", e);
                tvWrongQR.setVisibility(View.VISIBLE);
                // Same recovery as in checkQRCode: after 2000 ms the camera preview resumes and
                // the hint is hidden.
                Utils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zXingScannerView.resumeCameraPreview(QRCodeActivity.this);
                        tvWrongQR.setVisibility(View.INVISIBLE);
                    }
                }, 2000);
            }
        } catch (FileNotFoundException e) {
            // A missing file only logs, so the user sees no message.
            Log.d(TAG, "can not open file" + uri.toString(), e);
        }
    }

    /**
     * Restarts the whole camera rather than just the preview; used on resume and after a failed
     * server reply.
     */
    private void resumeQR() {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zXingScannerView.startCamera();
            }
        });
    }

    private void checkQRCode(Result result) {
        // Network is checked before parsing, so a valid code scanned offline only shows the
        // network message.
        if (Utils.isNetworkAvailable(this)) {
            try {
                // Expects text such as
                // {"portal_id":"12","portal_name":"Sales","portal_domain":"sales"}, which leads to
                // getPortal("12","Sales","sales"). Non-JSON text, or a missing key, makes
                // getString throw and goes to the catch below.
                JSONObject jsonObject = new JSONObject(result.getText());
                portalId = jsonObject.getString("portal_id");
                portalName = jsonObject.getString("portal_name");
                domain = jsonObject.getString("portal_domain");
                if (portalId != null && portalName != null) {
                    // The dialog shown here is dismissed on every response path in getPortal.
                    progressDialog.show(getSupportFragmentManager(), getString(R.string.app_name));
                    // Clears a hint left over from an earlier failed scan.
                    tvWrongQR.setVisibility(View.INVISIBLE);
                    getPortal(portalId, portalName, domain);
                } else {
                    tvWrongQR.setVisibility(View.VISIBLE);
                    Utils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            zXingScannerView.resumeCameraPreview(QRCodeActivity.this);
                            tvWrongQR.setVisibility(View.INVISIBLE);
                        }
                    }, 2000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                tvWrongQR.setVisibility(View.VISIBLE);
                Utils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zXingScannerView.resumeCameraPreview(QRCodeActivity.this);
                        tvWrongQR.setVisibility(View.INVISIBLE);
                    }
                }, 2000);
            }
        } else {
            // This branch shows a message instead of the hint, yet the delayed runnable still
            // hides the hint and resumes the preview.
            Utils.reportMessage(this, getResources().getString(R.string.netword_required));
            Utils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zXingScannerView.resumeCameraPreview(QRCodeActivity.this);
                    tvWrongQR.setVisibility(View.INVISIBLE);
                }
            }, 2000);
        }
    }

    private void getPortal(final String id, final String name, final String domain) {
        // Builds a new request queue on every call, with a POST body of just {"portal_id": id}.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        Map<String, String> params = new HashMap();
        params.put("portal_id", id);
        JSONObject jsonObject = new JSONObject(params);
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, " https://softphone-api.example/account/login", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The server's r code picks the outcome: 0 saves and returns, -2 hands off to
                    // Utils.disconnect, and any other value is a generic error.
                    int r = response.getInt("r");
                    if (r == 0) {
                        JSONObject data = response.getJSONObject("data");
                        String callToken = data.getString("call_token");
                        String expireTime = data.getString("expire_time");
                        String projectId = data.getString("project_id");
                        ArrayList<Hotline> hotlineList;
                        hotlineList = new ArrayList<>();
                        JSONArray hotlineArr = data.getJSONArray("hotline");
                        // Each hotline is tagged with the scanned portal id, and its number is
                        // reformatted through Utils.formatHotline before it is stored.
                        for (int i = 0; i < hotlineArr.length(); i++) {
                            JSONObject hotlineObject = hotlineArr.getJSONObject(i);
                            Hotline hotline = new Hotline();
                            hotline.setPortalId(id);
                            hotline.setId(hotlineObject.getString("id"));
                            hotline.setNumber(Utils.formatHotline(hotlineObject.getString("number")));
                            hotline.setNickName(hotlineObject.getString("nickname"));
                            hotlineList.add(hotline);
                        }
                        Portal portal = new Portal();
                        portal.setId(id);
                        portal.setUserId(userId);
                        // The link is the domain read from the QR code with a fixed host suffix
                        // appended, so the domain "sales" is prefixed to that suffix.
                        portal.setLinkPortal(domain + ".portal.example");
                        portal.setName(name);
                        portal.setCallToken(callToken);
                        portal.setExpireTime(expireTime);
                        portal.setImageUrl("");
                        portal.setHotlines(hotlineList);
                        portal.setProjectId(projectId);
                        // The portal is written to the database before finishing, so the caller
                        // can load it by the id returned below.
                        savePortal(portal);
                        Intent intent = new Intent();
                        intent.putExtra("portal_id", id);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (r == -2) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The camera is not resumed on this path; control passes to
                        // Utils.disconnect.
                        Utils.disconnect(QRCodeActivity.this);
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Restarts the camera so the user can scan again after the error message.
                        resumeQR();
                        Utils.reportMessage(QRCodeActivity.this, getResources().getString(R.string.error_occured));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    resumeQR();
                    Utils.reportMessage(QRCodeActivity.this, getResources().getString(R.string.error_occured));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                resumeQR();
                Log.d(TAG, "onErrorResponse: " + error);
                Utils.reportMessage(QRCodeActivity.this, getResources().getString(R.string.error_occured));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read when the request is sent and falls back to an empty string
                // when none is stored.
                headers.put("X-MILATRO-AUTH", PrefUtils.getInstance(QRCodeActivity.this).getString("com.milatro.milatro_app.auth_token",
                        ""));
                return headers;
            }
        });

    }

    private void savePortal(final Portal portal) {
        // Opens a new DatabaseHandler for each save.
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        databaseHandler.insertPortal(portal);
    }

    /**
     * Scanner overlay with a square frame and a centred prompt drawn above the frame.
     */
    public static class QRCodeViewFinder extends ViewFinderView {
        /**
         * One Paint is set up in init and reused for every draw.
         */
        public final Paint paint = new Paint();

        public QRCodeViewFinder(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public QRCodeViewFinder(Context context) {
            super(context);
            init();
        }

        private void drawTradeMark(Canvas canvas) {
            // Places the text baseline one text height plus 10 px above the frame: a frame top of
            // 400 with text size 48 gives a baseline at 342.
            float tradeMarkTop = getFramingRect().top - paint.getTextSize() - 10;
            // This is only the x centre; Align.CENTER set in init centres the text on it.
            float tradeMarkLeft = canvas.getWidth() / 2;
            canvas.drawText(this.getResources().getString(R.string.set_qr_code), tradeMarkLeft, tradeMarkTop, paint);
        }

        private void init() {
            paint.setColor(getResources().getColor(R.color.white));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getResources().getDimension(R.dimen.text_size_18));
            setSquareViewFinder(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The parent draws the mask and frame first, so the prompt is painted on top of them.
            super.onDraw(canvas);
            drawTradeMark(canvas);
        }
    }
}
