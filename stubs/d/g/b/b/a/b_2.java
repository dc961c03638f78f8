// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.a;

import android.content.Context;

/** Ad loader. */
public class b_2 {
    public b_2(Context context, Object loader) {
    }

    /** Loads an ad: nothing is fetched and no listener is called. */
    public void a(c_2 request) {
    }
}
