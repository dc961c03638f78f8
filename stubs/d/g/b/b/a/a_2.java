// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.a;

/** Ad listener: a() when an ad is closed, a(int) when one fails to load. */
public class a_2 {
    public void a() {
    }

    public void a(int errorCode) {
    }
}
