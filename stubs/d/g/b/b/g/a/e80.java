// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.g.a;

import d.g.b.b.a.l.c_2;

/** Wraps the native ad options. */
public class e80 {
    public e80(c_2 options) {
    }
}
