/*
 * Stand-in for Google Mobile Ads' AdView (ads come from Play services on the device). It is a
 * plain grey banner area; no ad is served.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x61, 0x61, 0x61));
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
