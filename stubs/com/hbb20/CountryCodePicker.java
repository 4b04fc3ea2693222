/*
 * Stand-in for the hbb20 CountryCodePicker, written for this project: it offers no list to pick
 * from; the country is the one of the device's locale, as the library's locale detection gives,
 * and its ISO code is shown.
 */
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends TextView {
    private final String selectedCountryNameCode = Locale.getDefault().getCountry();

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(selectedCountryNameCode);
    }

    public String getSelectedCountryNameCode() {
        return selectedCountryNameCode;
    }
}
