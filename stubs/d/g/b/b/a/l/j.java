// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.a.l;

/** Native ad; a_2 is told when one has loaded. */
public class j {
    public interface a_2 {
        void a(j unifiedNativeAd);
    }
}
