// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.g.a;

import android.content.Context;

/** Mobile Ads initialisation. */
public class v40 {
    public static v40 a() {
        return new v40();
    }

    public void a(Context context, String appId) {
    }
}
