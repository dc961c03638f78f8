// Stand-in for the rating dialog library (not served here), under the obfuscated names the app uses:
// a small working dialog with a star bar and a close button.
package c.a.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class a_2 {
    public final Context e;
    /** Where low ratings are meant to be sent. */
    public final String f;
    /** Title and text. */
    public String g, h;
    /** When set, a rating turns the prompt off ("disabled"). */
    public boolean c_4;
    /** Ratings from this many stars up go to m, lower ones to r. */
    public int k = 3;
    public b_2 l;
    public c_2 m;
    public f_2 r;
    /** Holds "numOfAccess" and "disabled". */
    public final SharedPreferences d;
    public Dialog i;

    public a_2(Context context, String email) {
        e = context;
        f = email;
        d = context.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
    }

    /** Builds the dialog in i; the caller shows it. */
    public void a() {
        LinearLayout layout = new LinearLayout(e);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(e);
        text.setText(h);
        RatingBar stars = new RatingBar(e);
        stars.setNumStars(5);
        stars.setStepSize(1);
        layout.addView(text);
        layout.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        i = new AlertDialog.Builder(e).setTitle(g).setView(layout)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (l != null) l.a();
                    }
                }).create();
        stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (!fromUser) return;
                i.dismiss();
                if (c_4) d.edit().putBoolean("disabled", true).apply();
                if (rating >= k) {
                    if (m != null) m.a((int) rating);
                } else if (r != null) {
                    r.a((int) rating);
                }
            }
        });
    }
}
