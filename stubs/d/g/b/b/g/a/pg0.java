// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.g.a;

/** Mediation adapter. */
public class pg0 {
}
