// Stand-in for Google Mobile Ads (not served here), under the obfuscated name the app uses: never has an ad and fetches nothing.
package d.g.b.b.g.a;

import android.os.RemoteException;

/** Ad loader builder. */
public class b30 {
    public void a(va0 nativeAdListener) throws RemoteException {
    }

    public void a(w10 adListener) throws RemoteException {
    }

    public void a(e80 options) throws RemoteException {
    }

    public Object H0() throws RemoteException {
        return this;
    }
}
