// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.g.a;

import android.content.Context;

/** Entry point to the ad loader builder. */
public class r20 {
    public static final r20 i = new r20();
    public final r20 b = this;

    public b30 a(Context context, String adUnitId, pg0 adapter) {
        return new b30();
    }
}
