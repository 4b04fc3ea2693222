/*
 * Shows an in-call dial pad. Each key press sends its digit as DTMF on the call stored in
 * Common.milatroCallmap under the portal id from the arguments, then inserts the same digit into
 * the phone field. The system keyboard is suppressed, so on newer devices input comes from the pad
 * buttons. A text watcher mirrors the field into text, which setNumber builds on. The background
 * is opaque for audio calls and transparent for video calls.
 */
package com.milatro.stringeeapp.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.common.Common;

public class DialForCallFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "SoftphoneDialForCall";
    private EditText etPhone;
    private Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnSao, btnThang;
    private String portalId;
    /**
     * Mirrors the contents of etPhone; it is changed both by the text watcher and by setNumber.
     */
    private String text = "";
    /**
     * Defaults to true when no arguments are given, which selects the transparent background.
     */
    private boolean isVideoCall = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isVideoCall = getArguments().getBoolean("is_video_call");
            portalId = getArguments().getString("portal_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_dial_for_call, container, false);
        etPhone = view.findViewById(R.id.et_phone);
        btn0 = view.findViewById(R.id.btn_0);
        btn1 = view.findViewById(R.id.btn_1);
        btn2 = view.findViewById(R.id.btn_2);
        btn3 = view.findViewById(R.id.btn_3);
        btn4 = view.findViewById(R.id.btn_4);
        btn5 = view.findViewById(R.id.btn_5);
        btn6 = view.findViewById(R.id.btn_6);
        btn7 = view.findViewById(R.id.btn_7);
        btn8 = view.findViewById(R.id.btn_8);
        btn9 = view.findViewById(R.id.btn_9);
        btnSao = view.findViewById(R.id.btn_sao);
        btnThang = view.findViewById(R.id.btn_thang);
        btn0.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btnSao.setOnClickListener(this);
        btnThang.setOnClickListener(this);
        // Every key and the phone field share one Roboto Light typeface loaded from the app
        // assets.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        etPhone.setTypeface(typeface);
        btn0.setTypeface(typeface);
        btn1.setTypeface(typeface);
        btn2.setTypeface(typeface);
        btn3.setTypeface(typeface);
        btn4.setTypeface(typeface);
        btn5.setTypeface(typeface);
        btn6.setTypeface(typeface);
        btn7.setTypeface(typeface);
        btn8.setTypeface(typeface);
        btn9.setTypeface(typeface);
        btnSao.setTypeface(typeface);
        btnThang.setTypeface(typeface);
        // Audio calls get an opaque colorPrimaryDark background; video calls stay transparent.
        if (!isVideoCall) {
            view.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        // On API 21 and later, focusing the field never opens the system keyboard; older versions
        // only make the text selectable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etPhone.setShowSoftInputOnFocus(false);
        } else {
            etPhone.setTextIsSelectable(true);
        }
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also runs for the setText in setNumber, so text always equals the field
                // before the next key press.
                String newText = s.toString();
                text = newText;
            }
        });

        return view;
    }

    /**
     * Sends the DTMF tone first, then updates the display. Because of the watcher, text already
     * equals the field, so the append branch is normal. Example: the field shows "12" and 3 is
     * pressed, so cursorPos is 2, text becomes "123", and the cursor is placed at 3.
     */
    private void setNumber(String number) {
        sendDTMF(number);
        // This is the field length, not the real cursor position, so digits are never inserted
        // mid-string.
        int cursorPos = etPhone.getText().length();
        if (cursorPos < text.length()) {
            text = text.substring(0, cursorPos) + number + text.substring(cursorPos, text.length());
        } else {
            text += number;
        }
        etPhone.setText(text);
        etPhone.setSelection(cursorPos + 1);
    }

    /**
     * With no call stored for portalId, nothing is sent, but the digit is still shown. The
     * listener only logs the result, so a failed DTMF does not change the display.
     */
    private void sendDTMF(String digit) {
        MilatroCall call = Common.milatroCallmap.get(portalId);
        if (call != null) {
            call.sendDTMF(digit, new StatusListener() {
                @Override
                public void onError(MilatroError milatroError) {
                    super.onError(milatroError);
                    Log.d(TAG, "onError: " + milatroError.getMessage());
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "onSuccess: ");
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each pad button to its character: btn_sao sends "*" and btn_thang sends "#". Other
        // ids are ignored.
        switch (v.getId()) {
            case R.id.btn_0:
                setNumber("0");
                break;
            case R.id.btn_1:
                setNumber("1");
                break;
            case R.id.btn_2:
                setNumber("2");
                break;
            case R.id.btn_3:
                setNumber("3");
                break;
            case R.id.btn_4:
                setNumber("4");
                break;
            case R.id.btn_5:
                setNumber("5");
                break;
            case R.id.btn_6:
                setNumber("6");
                break;
            case R.id.btn_7:
                setNumber("7");
                break;
            case R.id.btn_8:
                setNumber("8");
                break;
            case R.id.btn_9:
                setNumber("9");
                break;
            case R.id.btn_sao:
                setNumber("*");
                break;
            case R.id.btn_thang:
                setNumber("#");
                break;
        }
    }
}
