// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.a;

import android.content.Context;

/** Interstitial ad. */
public class h {
    public final h a_5 = this;

    public h(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Sets the ad listener. */
    public void a(a_2 listener) {
    }

    /** Loads an ad: nothing is fetched. */
    public void a(c_2 request) {
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void c() {
    }
}
