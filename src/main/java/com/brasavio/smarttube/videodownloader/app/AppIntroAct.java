/*
 * Shows the help text in one padded TextView that fills the screen and holds nothing else.
 */
package com.brasavio.smarttube.videodownloader.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** Help: says how the app is used. */
public class AppIntroAct extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView help = new TextView(this);
        // Padding is in raw pixels, not dp, so it looks thinner on denser screens.
        help.setPadding(32, 32, 32, 32);
        help.setText(R.string.help);
        setContentView(help);
    }
}
