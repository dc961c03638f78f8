// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.d.p;

import android.util.Log;

/** Ads logging. */
public class e_2 {
    public static void b(String message, Throwable t) {
        Log.e("Ads", message, t);
    }

    public static void c(String message, Throwable t) {
        Log.w("Ads", message, t);
    }
}
