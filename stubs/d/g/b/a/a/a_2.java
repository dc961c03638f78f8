// Stand-in for the native ad templates (not served here): an empty view that never gets an ad.
package d.g.b.a.a;

import android.graphics.drawable.ColorDrawable;

/** Template style: q is the main background. */
public class a_2 {
    public ColorDrawable q;
}
