// Stand-in for the native ad templates (not served here): an empty view that never gets an ad.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import d.g.b.a.a.a_2;
import d.g.b.b.a.l.j;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(a_2 styles) {
        setBackground(styles.q);
    }

    /**
     * Ignores the ad, unlike Google's template, which shows it.
     */
    public void setNativeAd(j nativeAd) {
    }
}
