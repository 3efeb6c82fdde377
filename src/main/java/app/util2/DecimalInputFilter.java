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

        // The limit applies wherever the separator is, including index 0.
        if (decimalIndex >= 0) {
            // Edits that end at or before the separator never touch the decimals and are always
            // allowed.
            if (dend <= decimalIndex) return null;

            // This counts the decimals as they would be after the edit. With maxDecimals 2, typing
            // into "1.2" gives 2 and is allowed, while typing into "1.23" gives 3 and is blocked.
            int decimalSize = length - decimalIndex - 1
                    - (dend - Math.max(dstart, decimalIndex + 1)) + (end - start);
            if (decimalSize > maxDecimals) {
                return "";
            }
        }

        return null;
    }
}
