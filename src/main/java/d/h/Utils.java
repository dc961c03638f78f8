/*
 * Two stateless helpers: one hides the soft keyboard, the other turns a byte count into a short
 * display string.
 */
package d.h;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

public class Utils {
    /** Hides the soft keyboard of the window that holds the token. */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
    }

    /** A byte count for display: 512 B, 1.5 KB, 2.0 MB, 1.1 GB. */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Finds the power of 1024 the count reaches: for 1536 the log ratio is about 1.06, so unit
        // is 1.
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // Locale.US keeps the decimal point a dot; unit - 1 picks the prefix letter, so unit 1
        // gives K and 1536 shows as 1.5 KB.
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
