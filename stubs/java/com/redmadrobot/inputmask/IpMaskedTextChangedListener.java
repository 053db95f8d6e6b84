/*
 * Stand-in for the input-mask library's IpMaskedTextChangedListener (com.redmadrobot:input-mask-android), which no
 * registry here serves. It keeps the field in IPv4 shape: digits and dots only, at most four groups of at most three
 * digits; a fourth digit in a group opens the next group, and a trailing dot is dropped when the field loses focus.
 */
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class IpMaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {
    private static final int GROUPS = 4;
    private static final int GROUP_DIGITS = 3;

    private final EditText field;
    private boolean editing;

    public IpMaskedTextChangedListener(EditText field) {
        this.field = field;
    }

    static String mask(CharSequence text) {
        StringBuilder out = new StringBuilder();
        int groups = 1;
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                if (digits == GROUP_DIGITS) {
                    if (groups == GROUPS) continue;
                    out.append('.');
                    groups++;
                    digits = 0;
                }
                out.append(c);
                digits++;
            } else if (c == '.' && digits > 0 && groups < GROUPS) {
                out.append('.');
                groups++;
                digits = 0;
            }
        }
        return out.toString();
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (editing) return;
        String masked = mask(text);
        if (!masked.contentEquals(text)) {
            editing = true;
            text.replace(0, text.length(), masked);
            editing = false;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        String text = field.getText().toString();
        if (!hasFocus && text.endsWith(".")) {
            field.setText(text.substring(0, text.length() - 1));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
