// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.g.a;

import d.g.b.b.a.l.j;

/** Wraps the native ad listener. */
public class va0 {
    public va0(j.a_2 listener) {
    }
}
