// Ad service stand-in: the banner, an empty View that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class h extends View {

    public h(Context context) {
        super(context);
    }

    public void setAdSize(f size) {
    }

    public void setAdUnitId(String id) {
    }

    public void b(e request) {
    }
}
