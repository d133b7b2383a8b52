/*
 * Stand-in for Google Mobile Ads' AdRequest; no ad is requested from anywhere.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
