// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.g.a;

import d.g.b.b.a.a_2;

/** Wraps the ad listener. */
public class w10 {
    public w10(a_2 listener) {
    }
}
