/*
 * Stand-in for the goodiebag Pinview, written for this project: one numeric field of the
 * library's default length, 4 digits, instead of a box per digit. Typing the last digit tells
 * the listener; setValue does not.
 */
package com.goodiebag.pinview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The PIN length is fixed at four here, whereas the library reads it from its pinLength layout
 * attribute; the listener's fromUser flag is always true.
 */
public class Pinview extends EditText {
    private static final int PIN_LENGTH = 4;

    private PinViewEventListener listener;
    private boolean settingValue;

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingValue && listener != null && s.length() == PIN_LENGTH) {
                    listener.onDataEntered(Pinview.this, true);
                }
            }
        });
    }

    public void setPinViewEventListener(PinViewEventListener listener) {
        this.listener = listener;
    }

    public String getValue() {
        return getText().toString();
    }

    public void setValue(String value) {
        settingValue = true;
        setText(value);
        settingValue = false;
    }

    public interface PinViewEventListener {
        void onDataEntered(Pinview pinview, boolean fromUser);
    }
}
