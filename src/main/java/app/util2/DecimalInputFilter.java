package app.util2;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits the digits after the first '.' or ',' to maxDecimals. Returning null accepts the input
 * unchanged, and "" rejects it.
 */
public class DecimalInputFilter implements InputFilter {

    private final int maxDecimals;

    public DecimalInputFilter(int maxDecimals) {
        this.maxDecimals = maxDecimals;
    }

    @Override
    public CharSequence filter(CharSequence source,            // new char  sequence entered by the user
                               int start,
                               int end,
                               Spanned dest,                   // text displayed and the new input text not applied
                               int dstart,
                               int dend) {

        int length = dest.length();
        int decimalIndex = -1;

        for (int i = 0; i < length; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                decimalIndex = i;
                break;
            }
        }

        // A separator at index 0 is treated as absent, so no limit applies.
        if (decimalIndex > 0) {
            // Edits that end at or before the separator never touch the decimals and are always
            // allowed.
            if (dend <= decimalIndex) return null;

            // This count includes the separator. With maxDecimals 2, "1.2" gives 2 and is allowed,
            // while "1.23" gives 3 and blocks further input.
            int decimalSize = length - decimalIndex;
            if (decimalSize > maxDecimals) {
                return "";
            }
        }

        return null;
    }
}
