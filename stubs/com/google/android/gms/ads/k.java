// Ad service stand-in: the interstitial. It counts as loaded once requested, and closes at once when shown.
package com.google.android.gms.ads;

import android.content.Context;

public class k {

    private c_2 listener;
    private boolean loaded;

    public k(Context context) {
    }

    public void f(String id) {
    }

    public void d(c_2 listener) {
        this.listener = listener;
    }

    public void c(e request) {
        loaded = true;
    }

    public boolean b() {
        return loaded;
    }

    public void i() {
        listener.f();
    }
}
