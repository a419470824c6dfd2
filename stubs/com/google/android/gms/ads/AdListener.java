// Ad service stand-in: the interstitial's listener.
package com.google.android.gms.ads;

public interface AdListener {

    void onAdClosed();
}
