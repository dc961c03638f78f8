// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.a;

/** Ad request; a_2 is its builder. */
public class c_2 {
    public final c_2 a = this;

    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
