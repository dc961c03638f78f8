// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.g.a;

/** Ad loader builder. */
public class b30 {
    public void a(va0 nativeAdListener) {
    }

    public void a(w10 adListener) {
    }

    public void a(e80 options) {
    }

    public Object H0() {
        return this;
    }
}
